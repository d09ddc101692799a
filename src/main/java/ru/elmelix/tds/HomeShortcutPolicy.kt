/*
 * Builds, serializes and checks home shortcut profiles, each either a fixed preset or a custom
 * pick from the allowed actions. encode and decode both rebuild profiles through preset or custom,
 * so only normalized profiles are written or accepted.
 */
package ru.elmelix.tds

object HomeShortcutPolicy {

    val actions: List<String> = listOf(
        "inventory", "health", "packing", "kizDuplicate", "arrival",
        "receivingV2", "receiving", "putaway", "placementItems", "move",
        "fboShipping", "noDealShipment"
    )

    data class Profile(val kind: String, val actions: List<String>)
    data class Bound(val owner: String, val profile: Profile)

    fun primaryLabel(value: CharSequence): String = value.toString().lineSequence().firstOrNull().orEmpty()
    /**
     * The whole string must be exactly 64 lowercase hex characters.
     */
    fun knownOwner(owner: String?): Boolean = owner != null && owner.matches(Regex("[0-9a-f]{64}"))

    fun preset(kind: String): Profile? = when (kind) {
        "picking" -> Profile(kind, listOf("inventory", "health"))
        "packing" -> Profile(kind, listOf("packing", "kizDuplicate"))
        "receiving" -> Profile(kind, listOf("arrival", "receivingV2"))
        "all" -> Profile(kind, emptyList())
        else -> null
    }

    /**
     * Keeps allowed actions only, the first occurrence of each, at most two: [move, x, move,
     * health, arrival] gives [move, health].
     */
    fun custom(values: List<String>): Profile =
        Profile("custom", values.filter { it in actions }.distinct().take(2))

    // Serialized form: "v1|<kind>|<action>,<action>,..."
    fun encode(profile: Profile): String? {
        val safe = if (profile.kind == "custom") custom(profile.actions) else preset(profile.kind)
        return safe?.let { "v1|${it.kind}|${it.actions.joinToString(",")}" }
    }

    fun decode(raw: String?): Profile? {
        if (raw.isNullOrEmpty() || raw.length > 180) return null
        val parts = raw.split('|')
        if (parts.size != 3 || parts[0] != "v1") return null
        return if (parts[1] == "custom") {
            custom(parts[2].split(','))
        } else {
            val preset = preset(parts[1]) ?: return null
            // The preset's action list must match exactly and in order, so picking with
            // health,inventory is rejected.
            preset.takeIf { parts[2] == it.actions.joinToString(",") }
        }
    }

    /**
     * True only for a well-formed expected owner equal to the current one, an allowed action, and
     * a visible, enabled original control.
     */
    fun canInvoke(
        expectedOwner: String,
        currentOwner: String?,
        action: String,
        originalVisible: Boolean,
        originalEnabled: Boolean
    ): Boolean = knownOwner(expectedOwner) && expectedOwner == currentOwner &&
        action in actions && originalVisible && originalEnabled
}
