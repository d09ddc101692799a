package ru.elmelix.tds.core

class SharedPrinterSelection(
    private val preference: SharedPrinterPreference,
) {
    /** Returns the saved id only if the owner is still current both before and after loading it. */
    fun read(owner: String): String? =
        if (validOwner(owner) && preference.currentOwner() == owner) {
            preference.load(owner)?.takeIf(::validId)?.takeIf { preference.currentOwner() == owner }
        } else null

    /**
     * True only if the owner is still current both before and after a successful save.
     */
    fun select(owner: String, printerId: String): Boolean =
        validOwner(owner) && validId(printerId) && preference.currentOwner() == owner &&
            preference.save(owner, printerId) && preference.currentOwner() == owner

    companion object {
        /**
         * Exactly 64 lowercase hex characters. Uppercase is rejected.
         */
        fun validOwner(owner: String): Boolean = owner.matches(Regex("[0-9a-f]{64}"))

        /**
         * Allows 1 to 64 characters, not all whitespace, with no ASCII control characters.
         */
        fun validId(id: String): Boolean =
            id.isNotBlank() && id.length <= 64 && id.all { it >= ' ' && it != '\u007F' }
    }
}
