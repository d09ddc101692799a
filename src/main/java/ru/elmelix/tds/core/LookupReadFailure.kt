/*
 * Lists the five failure kinds that LookupRead.failure can report.
 */
package ru.elmelix.tds.core

enum class LookupReadFailure {
    NO_ACCESS, NOT_FOUND, UNSUPPORTED, UNAVAILABLE, INVALID_SELECTION
}
