package ru.elmelix.tds.core

/**
 * Область скана приёмки: исполнитель, сделка и клиент.
 */
data class ReceivingScanScope(val actorId: Int, val dealId: Int, val clientId: Int)
