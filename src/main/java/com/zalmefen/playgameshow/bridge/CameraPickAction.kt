/*
 * Turns one captured photo into a JPEG data URL and sends a success or failure reply under the
 * pending pick's callback id through bridge.emit. imageToDataUrl does the reading; a null from it
 * becomes DECODE_FAILED, and any thrown exception becomes IO_ERROR with its message or a fallback
 * text.
 */
package com.zalmefen.playgameshow.bridge

import android.net.Uri
import org.json.JSONObject

/** 拍照回传：单张转 dataURL 回传，读取失败回错误码。 */
class CameraPickAction(
    private val bridge: AppBridge,
    private val uri: Uri,
    private val pending: AppBridge.PendingPick,
) : () -> Unit {
    override fun invoke() {
            try {
                // The single photo is wrapped in a one-element list because imageToDataUrl takes a
                // list of URIs.
                val dataUrl = bridge.imageToDataUrl(listOf(uri))
                if (dataUrl == null) {
                    bridge.emit(
                        pending.callbackId, false,
                        bridge.err("DECODE_FAILED", "照片读取失败"),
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
            } catch (e: Exception) {
                bridge.emit(
                    pending.callbackId, false,
                    bridge.err("IO_ERROR", e.message ?: "读取失败"),
                )
            }
        }
}
