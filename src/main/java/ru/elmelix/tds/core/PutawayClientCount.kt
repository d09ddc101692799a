package ru.elmelix.tds.core

/** Клиент в сводке ячейки. */
data class PutawayClientCount(val name: String, val count: Int)
