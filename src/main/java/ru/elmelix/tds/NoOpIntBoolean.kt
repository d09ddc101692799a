package ru.elmelix.tds

/** Заглушка (Int, Boolean) -> Unit: ничего не делает. */
object NoOpIntBoolean : (Int, Boolean) -> Unit {
    /**
     * Both arguments are ignored; one shared instance serves every caller.
     */
    override fun invoke(i: Int, b: Boolean) {}
}
