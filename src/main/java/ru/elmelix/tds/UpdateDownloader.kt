package ru.elmelix.tds

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import ru.elmelix.tds.core.ImageAddress
import ru.elmelix.tds.core.UpdateManifest

/**
 * Закачка APK с кабинета.
 *
 * Пишет во временный `.part`, и только полностью скачанный файл
 * переименовывается в окончательное имя. Обрыв сети не оставляет в цели
 * обрезанный APK.
 */
class UpdateDownloader(private val context: Context) {

    /**
     * Kept as a field so each redirect hop can close the previous connection and download can
     * close the last one once its stream has been read.
     */
    private var connection: HttpURLConnection? = null

    /**
     * Блокирующий.
     */
    fun download(url: String, manifest: UpdateManifest): DownloadResult {
        val dir = UpdateFileProvider.updateDir(context)
            ?: return DownloadResult.Failed
        if (!dir.isDirectory && !dir.mkdirs()) return DownloadResult.Failed
        val target = File(dir, manifest.file)
        val part = File(dir, manifest.file + ".part")
        // A leftover .part from an interrupted earlier run is removed before writing starts.
        part.delete()

        val result = transfer(url, part)
        // Disconnect only after transfer returns, because the stream being read belongs to this
        // connection.
        connection?.disconnect()
        connection = null
        if (result !is DownloadResult.Done) {
            part.delete()
            return result
        }
        // Предыдущий скачанный APK стираем только здесь, когда новый уже целиком
        // лёг на диск: иначе неудачная закачка забрала бы последнюю рабочую
        // версию вместе со своим частичным файлом.
        target.delete()
        if (!part.renameTo(target)) {
            part.delete()
            return DownloadResult.Failed
        }
        return DownloadResult.Done(target)
    }

    private fun transfer(url: String, part: File): DownloadResult {
        return try {
            val stream = openStream(url) ?: return DownloadResult.Failed
            FileOutputStream(part).use { output ->
                stream.use { input ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Потолок проверяется и по факту: сервер может не
                        // прислать размер или соврать о нём.
                        if (total > MAX_BYTES) return DownloadResult.Failed
                        output.write(buffer, 0, read)
                    }
                }
            }
            DownloadResult.Done(part)
        } catch (e: UnknownHostException) {
            // These three failures become Offline so the caller can tell a missing network from a
            // bad response.
            DownloadResult.Offline
        } catch (e: SocketTimeoutException) {
            DownloadResult.Offline
        } catch (e: ConnectException) {
            DownloadResult.Offline
        } catch (e: Exception) {
            DownloadResult.Failed
        }
    }

    /**
     * Открывает поток на скачивание. Редиректы проходятся вручную, чтобы
     * ограничить их число; каждый новый адрес строится относительно текущего.
     */
    private fun openStream(url: String): InputStream? {
        var current = url
        var hops = 0
        while (true) {
            val conn = URL(current).openConnection() as HttpURLConnection
            // Redirects are not followed automatically, so the hop limit below can be enforced.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Accept", UpdateFileProvider.APK_MIME)
            connection?.disconnect()
            connection = conn

            val code = conn.responseCode
            if (code !in REDIRECTS) {
                if (code !in 200..299) return null
                // contentLengthLong is -1 when the size is not sent, so only a declared oversize
                // length is rejected here.
                if (conn.contentLengthLong > MAX_BYTES) return null
                return conn.inputStream
            }
            // Post-increment: with MAX_REDIRECTS = 3, three redirects are followed and the fourth
            // redirect response gives null.
            if (hops++ >= MAX_REDIRECTS) return null
            val location = conn.getHeaderField("Location") ?: return null
            current = ImageAddress.resolve(location, current) ?: return null
        }
    }

    private companion object {
        val REDIRECTS = 300..399
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
        const val BUFFER_BYTES = 64 * 1024

        /**
         * Верхняя граница скачиваемого файла.
         */
        const val MAX_BYTES = 64L * 1024 * 1024
        const val MAX_REDIRECTS = 3
    }
}
