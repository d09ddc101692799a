/*
 * Immutable snapshot of problem and task lists with flags; every field has a default.
 */
package ru.elmelix.tds.core

data class HealthRegistry(
    val problems: List<HealthProblem> = emptyList(),
    val tasks: List<HealthTask> = emptyList(),
    val canResolve: Boolean = false,
    val complete: Boolean = false,
    val message: String = ""
)
