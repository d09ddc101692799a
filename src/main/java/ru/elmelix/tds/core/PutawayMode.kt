package ru.elmelix.tds.core

/** Режим размещения: в ячейку или на упаковку. */
enum class PutawayMode { CELL, PACKING }
