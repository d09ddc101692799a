/*
 * Action whose sole effect is calling the toRealLogin callback.
 */
package ru.elmelix.tds

class VerifyToRealLogin(private val toRealLogin: () -> Unit) : () -> Unit {
    override fun invoke() {
        toRealLogin()
    }
}
