/*
 * Loads the update manifest and downloads the APK into a file, resuming a partial file with an
 * HTTP Range request. A single HttpClient serves both calls and is released by close, so the
 * repository cannot be used after closing. download takes its start offset from the file length,
 * reconciles it with the server's status, streams the body to disk while reporting progress, and
 * returns the final byte count.
 */
package com.belmeza.messenger.update

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readAvailable
import kotlinx.serialization.json.Json
import java.io.File
import java.io.RandomAccessFile
import kotlin.io.use

class UpdateRepository : AutoCloseable {

    /**
     * The JSON configuration lets manifests carry fields that AppUpdate does not declare.
     */
    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                explicitNulls = false
            })
        }
    }

    /**
     * The status code is not checked here; the body is decoded straight into AppUpdate.
     */
    suspend fun fetch(): AppUpdate = client.get(UPDATE_MANIFEST_URL).body()

    suspend fun download(
        update: AppUpdate,
        destination: File,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): Long {
        destination.parentFile?.mkdirs()
        // A file on disk larger than the expected size is stale. For example, with apkSize
        // 10,000,000 and 12,000,000 bytes present, the file is deleted and the download restarts
        // at 0.
        var resumeOffset = if (destination.isFile) destination.length() else 0L
        if (update.apkSize > 0L && resumeOffset > update.apkSize) {
            destination.delete()
            resumeOffset = 0L
        }
        val response = client.get(update.apkUrl) {
            if (resumeOffset > 0L) header(HttpHeaders.Range, "bytes=$resumeOffset-")
        }
        // A 416 at an offset equal to the known size means the file is already complete, so it is
        // returned without being rewritten.
        if (response.status == HttpStatusCode.RequestedRangeNotSatisfiable &&
            update.apkSize > 0L &&
            resumeOffset == update.apkSize
        ) {
            return resumeOffset
        }
        if (!response.status.isSuccess()) {
            error("Update download failed: HTTP ${response.status.value}")
        }
        // A server that ignores Range replies with 200 and the full body, so the file is truncated
        // and progress restarts from zero.
        val appendingPartialResponse =
            resumeOffset > 0L && response.status == HttpStatusCode.PartialContent
        if (!appendingPartialResponse) resumeOffset = 0L
        val responseLength = response.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: 0L
        // With 4,000,000 bytes resumed and a Content-Length of 6,000,000, and no apkSize, the
        // total is 10,000,000.
        val totalBytes = update.apkSize.takeIf { it > 0L } ?: (resumeOffset + responseLength)
        val channel = response.bodyAsChannel()
        var receivedBytes = resumeOffset
        RandomAccessFile(destination, "rw").use { output ->
            if (appendingPartialResponse) output.seek(resumeOffset) else output.setLength(0)
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = channel.readAvailable(buffer)
                // A negative count marks the end of the stream.
                if (read < 0) break
                if (read == 0) continue
                output.write(buffer, 0, read)
                receivedBytes += read
                onProgress(receivedBytes, totalBytes)
            }
            // The data is synced to storage before the size is returned.
            output.fd.sync()
        }
        return receivedBytes
    }

    override fun close() {
        client.close()
    }

    private companion object {
        const val UPDATE_MANIFEST_URL = "https://downloads.example/android-update.json"
    }
}
