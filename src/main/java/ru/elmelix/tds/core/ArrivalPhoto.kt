/*
 * A photo to upload with JPEG defaults; copyBytes returns an independent copy.
 */
package ru.elmelix.tds.core

class ArrivalPhoto(
  override val bytes: ByteArray,
  override val fileName: String = "photo.jpg",
  override val contentType: String = "image/jpeg",
) : UploadPhoto {
  fun copyBytes(): ByteArray = bytes.copyOf()
}
