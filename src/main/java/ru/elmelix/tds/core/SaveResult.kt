package ru.elmelix.tds.core

/** Итог сохранения: признак успеха, код статуса и подробности. */
internal data class SaveResult(val ok: Boolean, val status: Int = 0, val detail: String = "")
