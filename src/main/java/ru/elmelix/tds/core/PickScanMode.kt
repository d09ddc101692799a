package ru.elmelix.tds.core

// Локальный переключатель режима скана при подборе; значение хранится по ключу STORAGE_KEY,
// неизвестное или пустое значение даёт SINGLE.
enum class PickScanMode(
  private val stored: String,
  val displayName: String,
) {
  SINGLE("single", "Скан = 1 шт"),
  QTY("qty", "Скан + количество"),
  ;

  fun storageValue(): String = stored

  companion object {
    private const val STORAGE_KEY = "tds-pick-scan-mode"

    fun storageKey(): String = STORAGE_KEY

    /**
     * The match is exact, so null and values differing in case or spacing all give SINGLE.
     */
    fun fromStorage(raw: String?): PickScanMode = entries.find { it.stored == raw } ?: SINGLE
  }
}
