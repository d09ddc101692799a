/*
 * Guards against stale reads: accepts holds only if no later begin or invalidate bumped the
 * sequence and the ticket's context equals current.
 */
package ru.elmelix.tds.core

class WarehouseLookupReadFence<C> {
    private var sequence = 0L

    fun begin(context: C): Ticket<C> {
        sequence += 1
        return Ticket(sequence, context)
    }

    fun invalidate() {
        sequence += 1
    }

    fun accepts(ticket: Ticket<C>, current: C): Boolean =
        ticket.sequence == sequence && ticket.context == current

    data class Ticket<C>(val sequence: Long, val context: C)
}
