/*
 * Functional interface, so a lambda can act as a cancel handle.
 */
package ru.elmelix.tds.core

fun interface Cancelable {
    fun cancel()
}
