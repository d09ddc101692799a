/*
 * Action that only forwards to the given toRealLogin callback.
 */
package ru.elmelix.tds

class RequestCodeToRealLogin(private val toRealLogin: () -> Unit) : () -> Unit {
    override fun invoke() {
        toRealLogin()
    }
}
