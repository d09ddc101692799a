/*
 * Serves downloaded APK files to other apps as read-only content under the "<package>.update"
 * authority. Both openFile and query go through resolve, which checks the authority, the file name
 * and the canonical path before any file is returned. Any call that would change data throws.
 * updateDir reads the directory from the XML resource and places it under cacheDir.
 * UpdateDownloader writes into the same directory, so the downloader and this provider always
 * agree on where the APK lives.
 */
package ru.elmelix.tds

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.xmlpull.v1.XmlPullParser

/**
 * Отдаёт скачанный APK пакетному установщику.
 *
 * Каталог берётся из xml/update_file_paths.xml.
 */
class UpdateFileProvider : ContentProvider() {

    /**
     * Отдаёт скачанный APK файловым дескриптором только для чтения.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // A missing or rejected file is reported as FileNotFoundException instead of a descriptor;
        // the requested mode is ignored, so even a write mode gets read-only access.
        val file = resolve(uri) ?: throw FileNotFoundException("Нет такого файла обновления: $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Отдаёт имя файла и его размер.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val file = resolve(uri) ?: return null
        // With no projection, both standard columns are returned; a requested column that is not
        // known gets null, so the row width still matches the cursor.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns, 1)
        cursor.newRow().apply {
            for (column in columns) {
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> add(file.name)
                    // The size is read at query time, so it reflects the file on disk now, not at
                    // download time.
                    OpenableColumns.SIZE -> add(file.length())
                    else -> add(null)
                }
            }
        }
        return cursor
    }

    override fun getType(uri: Uri): String = APK_MIME

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("только чтение")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("только чтение")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("только чтение")

    /**
     * Файл по адресу отдачи — и только внутри каталога закачки: имя не может
     * выводить за его пределы, а канонический путь сверяется с каталогом.
     */
    private fun resolve(uri: Uri): File? {
        val context = context ?: return null
        if (uri.authority != authority(context)) return null
        val name = uri.lastPathSegment ?: return null
        // For example, "../x.apk", "a/b" and ".x.apk" are all refused before the disk is touched.
        if (name.isBlank() || '/' in name || ".." in name || name.startsWith('.')) return null
        val dir = updateDir(context) ?: return null
        val file = File(dir, name)
        if (!file.isFile) return null
        // The path is built from the canonical directory plus the name; a link that resolves
        // elsewhere gives a different canonical path and is refused.
        val inside = File(dir.canonicalFile, name).canonicalPath
        return if (file.canonicalPath == inside) file else null
    }

    companion object {
        const val APK_MIME = "application/vnd.android.package-archive"

        fun authority(context: Context) = "${context.packageName}.update"

        /** Каталог закачки из cache-path в xml/update_file_paths.xml. */
        fun updateDir(context: Context): File? {
            return try {
                val parser = context.resources.getXml(R.xml.update_file_paths)
                var event = parser.eventType
                var name: String? = null
                // The loop stops at the first cache-path that has a path attribute. A blank value
                // gives null at the end, with no fallback to a later element.
                while (event != XmlPullParser.END_DOCUMENT && name == null) {
                    if (event == XmlPullParser.START_TAG && parser.name == "cache-path") {
                        name = parser.getAttributeValue(null, "path")
                    }
                    event = parser.next()
                }
                name?.takeIf { it.isNotBlank() }?.let { File(context.cacheDir, it) }
            } catch (e: Exception) {
                // Any resource or parse error means there is no directory, and the download then
                // returns Failed.
                null
            }
        }
    }
}
