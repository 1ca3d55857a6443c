/*
 * Handles a decision not to compress: it logs the reason, clears compressBusy, then replies
 * success with skipped and that reason, in the same shape as compressVideoTask's failure reply.
 */
package com.zalmefen.playgameshow.bridge

import android.util.Log
import org.json.JSONObject

/** 压缩跳过：解锁 busy，回 skipped+reason。 */
class VideoSkipAction(
    private val bridge: AppBridge,
    private val callbackId: String,
) : (String) -> Unit {
    override fun invoke(reason: String) {
            Log.i("AppBridge", "video compress skip: $reason")
            bridge.compressBusy.set(false)
            bridge.emit(
                callbackId, true,
                JSONObject().put("skipped", true).put("reason", reason),
            )
        }
}
