/*
 * Answers a WebView permission request by granting only the capture resources that were both
 * requested and already held as Android permissions; for example, wanting audio and video while
 * only RECORD_AUDIO is held grants RESOURCE_AUDIO_CAPTURE alone, and holding neither denies.
 */
package com.zalmefen.playgameshow.bridge

import android.Manifest
import android.util.Log
import android.webkit.PermissionRequest

/** 按已授的系统权限 grant 对应资源，全无则 deny，均在 UI 线程执行。 */
class PermissionGrantAction(
    private val wantAudio: Boolean,
    private val bridge: AppBridge,
    private val wantVideo: Boolean,
    private val request: PermissionRequest,
) : () -> Unit {
    override fun invoke() {
        // The list is built on the calling thread, and only the grant or deny call is posted to
        // the UI thread.
        val grant = ArrayList<String>()
        if (wantAudio && bridge.grantedOf(Manifest.permission.RECORD_AUDIO)) {
            grant.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        }
        if (wantVideo && bridge.grantedOf(Manifest.permission.CAMERA)) {
            grant.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        }
        bridge.activity.runOnUiThread {
            try {
                if (grant.isEmpty()) request.deny()
                else request.grant(grant.toTypedArray())
            } catch (e: Exception) {
                Log.w("AppBridge", "onPermissionRequest grant failed", e)
                // Falls back to deny so the request is still answered when grant throws; a failure
                // here is ignored.
                try { request.deny() } catch (_: Exception) { }
            }
        }
    }
}
