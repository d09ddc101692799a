package ru.elmelix.tds

import java.io.File

/** Результат скачивания файла. */
sealed class DownloadResult {
    /** Файл скачан. */
    data class Done(val file: File) : DownloadResult()

    /** Скачивание не удалось. */
    object Failed : DownloadResult()

    /** Нет сети. */
    object Offline : DownloadResult()
}
