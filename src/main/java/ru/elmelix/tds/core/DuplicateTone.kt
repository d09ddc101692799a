/*
 * Three tones for the screen; DuplicateScreen treats only ERROR as needing action.
 */
package ru.elmelix.tds.core

enum class DuplicateTone { OK, WARN, ERROR }
