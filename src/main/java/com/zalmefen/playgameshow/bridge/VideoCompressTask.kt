/*
 * Runs one video compression with the profile's size, bitrate and frame rate, then reports twice:
 * a compress event for progress listeners and a callback reply. On success the token and output
 * file are stored on the bridge, and the reply carries a URL built from the token plus the file
 * size and profile values. On a failed result or any throwable the reply still has success true
 * but is marked skipped with a reason. The wake lock is released in a finally block, and
 * compressBusy is cleared at the end.
 */
package com.zalmefen.playgameshow.bridge

import android.net.Uri
import android.os.PowerManager
import android.util.Log
import com.reactnativecompressor.Video.VideoCompressionProfile
import com.reactnativecompressor.Video.VideoCompressor.compressor.Compressor
import java.io.File
import org.json.JSONObject

/**
 * 视频压缩任务：调用库 compressVideo，成功则记录 token 与产物文件。
 * 失败回 skipped，透传原视频。
 */
suspend fun compressVideoTask(
    bridge: AppBridge,
    uri: Uri,
    destination: String,
    profile: VideoCompressionProfile,
    token: String,
    sourceBytes: Long,
    callbackId: String,
    wakeLock: PowerManager.WakeLock?,
) {
        val result = try {
            Compressor.compressVideo(
                0, bridge.activity, uri, destination, null,
                profile.width, profile.height,
                profile.bitrate, profile.frameRate,
                false, bridge.compressListener(),
            )
        } catch (e: Throwable) {
            // 捕获 Throwable：原生库层的 Error 也一律转透传。
            Log.w("AppBridge", "native video compress crashed, passthrough", e)
            null
        } finally {
            // Release runs whether compression returned or threw, and runCatching stops a failing
            // release from replacing the compression result.
            runCatching { wakeLock?.release() }
        }
        // Success needs both the library's success flag and a non-blank output path; a successful
        // result with a blank path takes the skip branch.
        val ok = result?.takeIf { it.success && !it.path.isNullOrBlank() }
        if (ok != null) {
            // The non-null assertion is covered by the isNullOrBlank check above.
            val file = File(ok.path!!)
            // Token and file are stored before the done event and the reply are sent.
            bridge.compressToken = token
            bridge.compressTokenFile = file
            Log.i(
                "AppBridge",
                "video compress ok ${sourceBytes / 1024}KB → ${file.length() / 1024}KB",
            )
            bridge.pushCompressEvent("done", 100)
            bridge.emit(
                callbackId, true,
                JSONObject()
                    .put("url", "https://media-cache.example/$token.mp4")
                    .put("size", file.length())
                    .put("bitrate", profile.bitrate)
                    .put("width", profile.width)
                    .put("height", profile.height),
            )
        } else {
            Log.w("AppBridge", "video compress failed(${result?.failureMessage ?: "exception"}) → passthrough")
            bridge.pushCompressEvent("error", 0)
            // Sent with success true plus skipped, so the caller sees a skip rather than an error;
            // the reason is the library's failure message, or compress-failed when the call threw.
            bridge.emit(
                callbackId, true,
                JSONObject().put("skipped", true)
                    .put("reason", result?.failureMessage ?: "compress-failed"),
            )
        }
    // Cleared last, after the reply, on both the success and the skip path.
    bridge.compressBusy.set(false)
}
