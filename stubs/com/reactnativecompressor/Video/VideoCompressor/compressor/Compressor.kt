// Stand-in for react-native-compressor's Compressor (see README). The real one re-encodes with the
// device's hardware codec and GL; this one re-encodes nothing: it copies the source's bytes to
// destination, reporting progress by bytes copied.
package com.reactnativecompressor.Video.VideoCompressor.compressor

import android.content.Context
import android.net.Uri
import com.reactnativecompressor.Video.VideoCompressor.CompressionProgressListener
import java.io.File

object Compressor {
    data class Result(val success: Boolean, val failureMessage: String?, val path: String? = null)

    @Suppress("UNUSED_PARAMETER")
    fun compressVideo(
        index: Int, context: Context, srcUri: Uri, destination: String, streamableFile: String?,
        width: Int, height: Int, bitrate: Int, frameRate: Int,
        disableAudio: Boolean, listener: CompressionProgressListener,
    ): Result {
        val resolver = context.contentResolver
        val total = runCatching { resolver.openAssetFileDescriptor(srcUri, "r")!!.use { it.length } }.getOrDefault(-1L)
        val input = runCatching { resolver.openInputStream(srcUri)!! }
            .getOrElse { return Result(false, "cannot read source: ${it.message}") }
        var copied = 0L
        input.use { src ->
            File(destination).outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = src.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    copied += n
                    if (total > 0) listener.onProgressChanged(index, copied * 100f / total)
                }
            }
        }
        listener.onProgressChanged(index, 100f)
        return Result(true, null, destination)
    }
}
