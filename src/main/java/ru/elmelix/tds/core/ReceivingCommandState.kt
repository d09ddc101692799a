package ru.elmelix.tds.core

/** State of a receiving command as confirmed by the server; stored by name. */
enum class ReceivingCommandState { PENDING, DONE, REJECTED, SUPERSEDED }
