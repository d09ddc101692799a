/*
 * Carries an optional value and an optional failure, both null by default.
 */
package ru.elmelix.tds.core

data class LookupRead<T>(
    val value: T? = null,
    val failure: LookupReadFailure? = null
)
