package ru.elmelix.tds.core

/** Port for reading the server status of a receiving command. */
fun interface ReceivingCommandStatusReader {
    fun readStatus(tenant: TenantAddress, token: String, command: ReceivingCommand): ReceivingCommandStatus
}
