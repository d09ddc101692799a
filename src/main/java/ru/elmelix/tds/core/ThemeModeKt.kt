@file:JvmName("ThemeModeKt")

package ru.elmelix.tds.core

/** Значение режима «следовать системе». */
const val THEME_FOLLOW_SYSTEM = "system"

/** Подпись кнопки cycle-переключателя. */
fun ThemeMode.buttonLabel(): String = "Тема: $displayName"

/** Следующий режим в цикле system → light → dark → system. */
fun ThemeMode.next(): ThemeMode = when (this) {
    // The when has no else branch, so a new constant fails to compile here until it is placed in
    // the cycle.
    ThemeMode.SYSTEM -> ThemeMode.LIGHT
    ThemeMode.LIGHT -> ThemeMode.DARK
    ThemeMode.DARK -> ThemeMode.SYSTEM
}

/**
 * Принудительное значение ночного режима:
 * `null` — следовать системе, иначе явное `true` / `false`.
 */
fun ThemeMode.nightModeOverride(): Boolean? = when (this) {
    // Null means no override, so effectiveNightMode falls back to the device value.
    ThemeMode.SYSTEM -> null
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/**
 * Итоговое значение ночной темы: сам [deviceNight] для режима
 * «следовать системе», явное `true`/`false` иначе.
 */
fun ThemeMode.effectiveNightMode(deviceNight: Boolean): Boolean =
    nightModeOverride() ?: deviceNight
