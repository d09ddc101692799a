package ru.elmelix.tds.core

/**
 * Режим темы приложения — сохраняемое предпочтение пользователя.
 * [SYSTEM] следует теме устройства, остальные фиксируют светлую/тёмную
 * вне зависимости от устройства. Хранится как [storageValue];
 * [fromStorage] подменяет незнакомое/повреждённое значение
 * системным поведением.
 */
enum class ThemeMode(private val stored: String, val displayName: String) {
    SYSTEM("system", "как в кабинете"),
    LIGHT("light", "светлая"),
    DARK("dark", "тёмная");

    /**
     * These strings are what gets persisted. Renaming one makes saved preferences read back as
     * SYSTEM.
     */
    fun storageValue(): String = stored

    companion object {
        /** Ключ хранения предпочтения. */
        private const val STORAGE_KEY = "tds-theme-mode"

        fun storageKey(): String = STORAGE_KEY

        /**
         * Null or unknown input falls back to SYSTEM, so reading storage never throws.
         */
        fun fromStorage(raw: String?): ThemeMode =
            entries.firstOrNull { it.stored == raw } ?: SYSTEM
    }
}
