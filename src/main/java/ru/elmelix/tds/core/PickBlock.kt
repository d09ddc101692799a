package ru.elmelix.tds.core

/**
 * Почему пикер не может добрать следующую позицию.
 */
enum class PickBlock {
    NOTHING_SELECTED,

    GONE,

    DONE,
}
