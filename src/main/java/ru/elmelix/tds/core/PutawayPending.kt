package ru.elmelix.tds.core

/** Что ожидается при размещении: коробка или ячейка. */
enum class PutawayPending { BOX, CELL }
