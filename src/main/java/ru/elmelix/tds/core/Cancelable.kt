package ru.elmelix.tds.core

interface Cancelable {
    fun cancel()
}
