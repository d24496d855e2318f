package com.calletro.loader

import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.exception.APException
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads configuration files and keeps each one with its ETag, in memory and on disk: an unchanged
 * file is answered by the server with 304 and served from the cache, and a launch without network
 * still finds the last download.
 */
class LoaderCache {

    data class CachedFile(val value: String, val etag: String?)

    private val entries = ConcurrentHashMap<String, CachedFile>()
    private val client by lazy { OkHttpClient() }
    private val dir get() = File(AppContext.get().filesDir, "loader_cache")

    fun initialize() {
        dir.mkdirs()
    }

    /**
     * Downloads [url], revalidating the copy stored under [cacheKey]. When the server cannot be reached
     * the stored copy is returned; with none, or on an HTTP error, APConnectionException is thrown.
     */
    fun fetch(url: String, cacheKey: String): CachedFile {
        val cached = getCached(cacheKey)
        val request = Request.Builder().url(url)
            .apply { cached?.etag?.let { header("If-None-Match", it) } }
            .build()

        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            APLogger.warn(TAG, "Failed to download $url: ${e.message}")
            return cached ?: throw APException.APConnectionException("Failed to download $url", e)
        }

        response.use {
            if (it.code() == 304 && cached != null) return cached
            if (!it.isSuccessful) throw APException.APConnectionException("HTTP ${it.code()} for $url")

            return CachedFile(it.body()!!.string(), it.header("ETag")).also { file ->
                cache(cacheKey, file.value, file.etag)
            }
        }
    }

    fun getCached(cacheKey: String): CachedFile? =
        entries[cacheKey] ?: fileFor(cacheKey).takeIf { it.exists() }?.readText()?.let { text ->
            // The first line holds the etag, the rest the value.
            val newline = text.indexOf('\n')
            CachedFile(text.substring(newline + 1), text.substring(0, newline).ifEmpty { null })
        }?.also { entries[cacheKey] = it }

    fun cache(cacheKey: String, value: String, etag: String?) {
        entries[cacheKey] = CachedFile(value, etag)
        synchronized(this) {
            dir.mkdirs()
            fileFor(cacheKey).writeText("${etag.orEmpty()}\n$value")
        }
    }

    private fun fileFor(cacheKey: String) = File(dir, URLEncoder.encode(cacheKey, "UTF-8"))

    companion object {
        private const val TAG = "LoaderCache"

        val default = LoaderCache()
    }
}
