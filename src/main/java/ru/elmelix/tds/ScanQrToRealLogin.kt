/*
 * Action that just invokes the supplied toRealLogin callback.
 */
package ru.elmelix.tds

class ScanQrToRealLogin(private val toRealLogin: () -> Unit) : () -> Unit {
    override fun invoke() {
        toRealLogin()
    }
}
