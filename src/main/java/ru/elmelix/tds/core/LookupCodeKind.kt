/*
 * Three fixed kinds, whose ordinals follow declaration order: CELL, BOX, PRODUCT.
 */
package ru.elmelix.tds.core

enum class LookupCodeKind { CELL, BOX, PRODUCT }
