package ru.elmelix.tds.core

/** Port for sending a receiving command. */
interface ReceivingCommandSender {
    fun send(tenant: TenantAddress, token: String, command: ReceivingCommand): ReceivingCommandReply
}
