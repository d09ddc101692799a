package ru.elmelix.tds

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import ru.elmelix.tds.core.ImageAddress
import ru.elmelix.tds.core.ProductPhoto

/**
 * Фото товаров: грузятся вне UI-потока, по очереди пробуя [ProductPhoto.sources], и
 * кэшируются в памяти. Кэш принадлежит адресу и токену входа: [clear] его очищает.
 */
object ProductImages {
    /** Последний запрос каждой картинки (только UI-поток): поздний ответ чужому запросу не ставится. */
    private val requested = WeakHashMap<ImageView, String>()

    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Растёт при каждом [clear]: загрузки, начатые до очистки, в кэш не попадают. */
    private val generation = AtomicInteger()

    private val workers = Executors.newFixedThreadPool(3) { task ->
        Thread(task, "tds-product-images").apply { isDaemon = true }
    }

    fun load(
        activity: Activity,
        view: ImageView,
        rawUrl: String,
        baseUrl: String?,
        token: String?,
        size: String = ProductPhoto.SIZE_MD,
    ) {
        val sources = ProductPhoto.sources(rawUrl, size, baseUrl.orEmpty())
        val key = "$size|${sources.firstOrNull().orEmpty()}"
        requested[view] = key
        if (sources.isEmpty()) return
        cache.get(key)?.let {
            view.setImageBitmap(it)
            return
        }
        val started = generation.get()
        runCatching {
            workers.execute {
                val bitmap = sources.firstNotNullOfOrNull { fetch(it, baseUrl, token) } ?: return@execute
                if (generation.get() == started) cache.put(key, bitmap)
                activity.runOnUiThread {
                    if (!activity.isDestroyed && requested[view] == key) view.setImageBitmap(bitmap)
                }
            }
        }
    }

    fun clear() {
        generation.incrementAndGet()
        cache.evictAll()
    }

    /** Bearer уходит только на тот же https-хост, что и кабинет. */
    private fun fetch(source: String, baseUrl: String?, token: String?): Bitmap? {
        val url = ImageAddress.resolve(source, baseUrl) ?: return null
        val headers = if (!token.isNullOrBlank() && ImageAddress.mayAuthorize(url, baseUrl)) {
            mapOf("Authorization" to "Bearer $token")
        } else {
            emptyMap()
        }
        val result = runCatching { HttpUrlClient().getBinary(url, headers) }.getOrNull() ?: return null
        if (result.status !in 200..299 || result.bytes.isEmpty()) return null
        return runCatching { BitmapFactory.decodeByteArray(result.bytes, 0, result.bytes.size) }.getOrNull()
    }
}
