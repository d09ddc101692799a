/*
 * Wraps profile reads and writes in owner checks. The owner is sampled before and after each
 * operation, and a result counts only for a known owner that stayed the same throughout.
 */
package ru.elmelix.tds

/**
 * Чтение и запись профиля ярлыков, привязанные к текущему владельцу:
 * результат действителен, только если владелец не сменился во время операции.
 */
class ScopedHomeShortcuts(
    private val owner: () -> String?,
    private val read: (String) -> String?,
    private val write: (String, String?) -> Boolean,
) {
    fun current(): HomeShortcutPolicy.Bound? {
        val boundOwner = owner() ?: return null
        if (!HomeShortcutPolicy.knownOwner(boundOwner)) return null
        val profile = HomeShortcutPolicy.decode(runCatching { read(boundOwner) }.getOrNull())
            ?: return null
        val result = HomeShortcutPolicy.Bound(boundOwner, profile)
        // A read that raced with an owner switch is discarded instead of being returned for the
        // new owner.
        if (owner() != boundOwner) return null
        return result
    }

    fun save(expectedOwner: String, profile: HomeShortcutPolicy.Profile): Boolean {
        if (!HomeShortcutPolicy.knownOwner(expectedOwner) || owner() != expectedOwner) return false
        val encoded = HomeShortcutPolicy.encode(profile) ?: return false
        // A throwing write counts as false, and a write that succeeded still returns false if the
        // owner changed while it ran.
        return runCatching { write(expectedOwner, encoded) }.getOrDefault(false) && owner() == expectedOwner
    }
}
