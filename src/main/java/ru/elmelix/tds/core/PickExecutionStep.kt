/*
 * One scan request: target line, quantity and an operation id.
 */
package ru.elmelix.tds.core

data class PickExecutionStep(val target: PickExecutionTarget, val qty: Int, val operationId: String)
