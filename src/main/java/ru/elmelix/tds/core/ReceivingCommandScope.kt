package ru.elmelix.tds.core

/** Operator identity that owns receiving commands: the actor and the cabinet scope digest. */
data class ReceivingCommandScope(
    val actorId: Long,
    val cabinetScope: String,
)
