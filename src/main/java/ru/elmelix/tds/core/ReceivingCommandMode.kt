package ru.elmelix.tds.core

/** Scan mode of a receiving command; [wire] is the value sent to and read from the server. */
enum class ReceivingCommandMode(val wire: String) {
    RECEIVING("receiving"),
    INVENTORY("inventory"),
}
