package ru.elmelix.tds.core

/** Фото для загрузки. */
interface UploadPhoto {
    /**
     * The whole photo is held in one array, so its size sets memory use.
     */
    val bytes: ByteArray
    val fileName: String
    val contentType: String
}
