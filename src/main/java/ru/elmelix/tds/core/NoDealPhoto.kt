package ru.elmelix.tds.core

/**
 * A photo attached to a no-deal shipment — plain bytes plus a name,
 * carrier only. Holds the bytes as given.
 */
class NoDealPhoto(
    override val bytes: ByteArray,
    override val fileName: String = "photo.jpg",
    override val contentType: String = "image/jpeg",
) : UploadPhoto {

    /** A defensive copy of the photo bytes. */
    fun copyBytes(): ByteArray = bytes.copyOf()
}
