/*
 * Replies to a pending pick with the chosen media as a data URL: a "video" pick sends only the
 * first URI, capped at 25 MB, and any other kind sends up to nine images through imageToDataUrl.
 * Each outcome goes through bridge.emit with the pending callback id, using VIDEO_TOO_LARGE,
 * DECODE_FAILED or IO_ERROR on failure.
 */
package com.zalmefen.playgameshow.bridge

import android.net.Uri
import android.util.Base64
import org.json.JSONObject

/** 选取回传：视频限 25MB 转 base64 dataURL；图片最多 9 张转 dataURL。 */
class PickResultAction(
    private val pending: AppBridge.PendingPick,
    private val bridge: AppBridge,
    private val uris: List<Uri>,
) : () -> Unit {
    override fun invoke() {
            try {
                // Any kind other than the exact string "video" takes the image branch.
                if (pending.kind == "video") {
                    // The limit passed is 26214400 bytes, and a null result is reported as too
                    // large; an empty URI list throws here and ends in the IO_ERROR branch.
                    val bytes = bridge.readBytesCapped(uris[0], 25 * 1024 * 1024)
                    if (bytes == null) {
                        bridge.emit(
                            pending.callbackId, false,
                            bridge.err("VIDEO_TOO_LARGE", "视频超过 25MB，请使用文件框上传"),
                        )
                    } else {
                        // The resolver's type, or video/mp4 when it has none, feeds both the mime
                        // field and the data URL prefix.
                        val mime = bridge.activity.contentResolver
                            .getType(uris[0]) ?: "video/mp4"
                        bridge.emit(
                            pending.callbackId, true,
                            JSONObject()
                                .put("type", "video")
                                .put("mime", mime)
                                .put("size", bytes.size)
                                .put("data", "data:$mime;base64,"
                                        + Base64.encodeToString(bytes, Base64.NO_WRAP)),
                        )
                    }
                } else {
                    // Example: twelve selected images become the first nine URIs; the rest are
                    // dropped without notice.
                    val dataUrl = bridge.imageToDataUrl(uris.take(9))
                    if (dataUrl == null) {
                        bridge.emit(
                            pending.callbackId, false,
                            bridge.err("DECODE_FAILED", "图片读取失败"),
                        )
                    } else {
                        bridge.emit(
                            pending.callbackId, true,
                            JSONObject()
                                .put("type", "image")
                                .put("mime", "image/jpeg")
                                .put("data", dataUrl),
                        )
                    }
                }
            } catch (e: Exception) {
                bridge.emit(
                    pending.callbackId, false,
                    bridge.err("IO_ERROR", e.message ?: "读取失败"),
                )
            }
        }
}
