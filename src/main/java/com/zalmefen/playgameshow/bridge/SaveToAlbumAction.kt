/*
 * Fetches the bytes and MIME type at a URL, writes them into the album, and reports through
 * emitNullable, whose callback id may be null. A failed fetch, a failed insert and a thrown
 * exception each map to their own error code.
 */
package com.zalmefen.playgameshow.bridge

import org.json.JSONObject

/** 存相册：拉取字节并写入相册，结果经 emitNullable 回传。 */
class SaveToAlbumAction(
    private val bridge: AppBridge,
    private val url: String,
    private val callbackId: String?,
) : () -> Unit {
    override fun invoke() {
            try {
                val bytesAndType = bridge.fetchBytes(url)
                // A null fetch result means the download failed, and returning here skips the
                // album insert.
                if (bytesAndType == null) {
                    bridge.emitNullable(callbackId, false,
                        bridge.err("DOWNLOAD_FAILED", "图片下载失败"))
                    return
                }
                val (data, mime) = bytesAndType
                // The insert result decides both the success flag and the payload: saved true, or
                // SAVE_FAILED.
                val ok = bridge.insertToAlbum(data, mime)
                bridge.emitNullable(callbackId, ok,
                    if (ok) JSONObject().put("saved", true)
                    else bridge.err("SAVE_FAILED", "写入相册失败"))
            } catch (e: Exception) {
                bridge.emitNullable(callbackId, false,
                    bridge.err("IO_ERROR", e.message ?: "保存失败"))
            }
        }
}
