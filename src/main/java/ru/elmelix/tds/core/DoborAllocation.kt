package ru.elmelix.tds.core

/** Сколько взять из какой карточки; container может быть пустым. */
data class DoborAllocation(val stockId: Int, val quantity: Int, val container: String = "")
