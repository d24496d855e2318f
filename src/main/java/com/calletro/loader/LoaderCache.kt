/*
 * Downloads configuration files and caches each one under a key, together with its ETag and source
 * URL. fetch reads the cached copy first, from memory or else from disk. It sends the ETag as
 * If-None-Match, then either reuses the copy on a 304 or stores the new body through cache. The
 * memory map sits in front of one disk file per key, and a disk read is copied into memory.
 * initialize only makes sure the folder exists; cache creates it again before each write.
 */
package com.calletro.loader

import com.calletro.di.component.ComponentProvider
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.exception.APException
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

    /**
     * The url is null for entries cached without one, and such entries are never used as a
     * fallback when the download fails.
     */
    data class CachedFile(val value: String, val etag: String?, val url: String? = null)

    private val entries = ConcurrentHashMap<String, CachedFile>()
    // The app's client, built for each download so that the dynamic interceptors added by then apply
    private val client get() = ComponentProvider.getInstance().network().newClientBuilder().build()
    /**
     * Resolved on each use from the current app context.
     */
    private val dir get() = File(AppContext.get().filesDir, "loader_cache")

    fun initialize() {
        dir.mkdirs()
    }

    /**
     * Downloads [url], revalidating the copy stored under [cacheKey]. When the server cannot be reached
     * the stored copy is returned if it came from [url]; with none, or on an HTTP error,
     * APConnectionException is thrown.
     */
    fun fetch(url: String, cacheKey: String): CachedFile {
        val cached = getCached(cacheKey)
        // The header is added only when the cached copy has an ETag.
        val request = Request.Builder().url(url)
            .apply { cached?.etag?.let { header("If-None-Match", it) } }
            .build()

        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            APLogger.warn(TAG, "Failed to download $url: ${e.message}")
            // The stored copy is a fallback only when it came from this same URL; otherwise the
            // IOException is wrapped in an APConnectionException.
            return cached?.takeIf { it.url == url } ?: throw APException.APConnectionException("Failed to download $url", e)
        }

        response.use {
            // A 304 with no cached copy falls through to the next check, and because 304 is not in
            // the 2xx range it throws.
            if (it.code() == 304 && cached != null) return cached
            if (!it.isSuccessful) throw APException.APConnectionException("HTTP ${it.code()} for $url")

            // The new body and ETag replace the cached copy in memory and on disk before being
            // returned; an absent ETag is stored as null.
            return CachedFile(it.body()!!.string(), it.header("ETag"), url).also { file ->
                cache(cacheKey, file.value, file.etag, url)
            }
        }
    }

    /**
     * Memory is checked first. A file read from disk is placed in memory, so later calls skip the
     * disk.
     */
    fun getCached(cacheKey: String): CachedFile? =
        entries[cacheKey] ?: fileFor(cacheKey).takeIf { it.exists() }?.readText()?.let { text ->
            // The first line holds the etag, the second the URL, the rest the value.
            val (etag, url, value) = text.split('\n', limit = 3)
            // Empty first or second lines become null, the reverse of how cache writes null as an
            // empty line.
            CachedFile(value, etag.ifEmpty { null }, url.ifEmpty { null })
        }?.also { entries[cacheKey] = it }

    fun cache(cacheKey: String, value: String, etag: String?, url: String? = null) {
        // Memory is updated before the file is written, so readers in this process see the new
        // value at once.
        entries[cacheKey] = CachedFile(value, etag, url)
        // The lock serialises file writes from concurrent callers of this instance.
        synchronized(this) {
            dir.mkdirs()
            // The etag line, then the URL line, then the value, which may itself span many lines
            // because getCached splits only twice.
            fileFor(cacheKey).writeText("${etag.orEmpty()}\n${url.orEmpty()}\n$value")
        }
    }

    /**
     * The key is URL-encoded so it stays a single file name; "a/b" becomes "a%2Fb".
     */
    private fun fileFor(cacheKey: String) = File(dir, URLEncoder.encode(cacheKey, "UTF-8"))

    companion object {
        private const val TAG = "LoaderCache"

        // Shared instance for callers that do not make their own.
        val default = LoaderCache()
    }
}
