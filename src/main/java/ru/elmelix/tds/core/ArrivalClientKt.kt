/*
 * Builds a multipart/form-data body in memory: one text part per field, then one file part per
 * photo under the shared field name, then a closing boundary. Text is UTF-8 encoded, and photo
 * bytes are written raw.
 */
@file:JvmName("ArrivalClientKt")

package ru.elmelix.tds.core

import java.io.ByteArrayOutputStream

fun multipartBody(
  boundary: String,
  fields: List<Pair<String, String>>,
  photos: List<UploadPhoto>,
  fileField: String = ArrivalClient.FILE_FIELD,
): ByteArray {
  val out = ByteArrayOutputStream()
  fun text(s: String) = out.write(s.toByteArray(Charsets.UTF_8))

  fields.forEach { (name, value) ->
    text("--$boundary\r\n")
    text("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
    text(value)
    text("\r\n")
  }
  photos.forEach { photo ->
    val fname = photo.fileName.replace("\"", "_").ifBlank { "photo.jpg" }
    text("--$boundary\r\n")
    text("Content-Disposition: form-data; name=\"$fileField\"; filename=\"$fname\"\r\n")
    text("Content-Type: ${photo.contentType}\r\n\r\n")
    out.write(photo.bytes)
    text("\r\n")
  }
  text("--$boundary--\r\n")
  return out.toByteArray()
}
