/*
 * Turns compression progress into bridge "progress" events, skipping a repeat of the last sent
 * percent and any value within 200 ms of the previous push, while 100 bypasses the time check;
 * cancellation becomes a "cancelled" event with 0.
 */
package com.zalmefen.playgameshow.bridge

import android.os.SystemClock
import com.reactnativecompressor.Video.VideoCompressor.CompressionProgressListener

/**
 * 压缩进度监听：同值去重 + 200ms 节流，100 不受节流限制。
 */
class CompressProgressListener(
    private val bridge: AppBridge,
) : CompressionProgressListener {
    private var lastPushedPercent = -1
    private var lastPushAtMs = 0L

    override fun onProgressChanged(index: Int, percent: Float) {
        // Example: 37.9 truncates to 37, -3 becomes 0 and 140 becomes 100.
        val p = percent.toInt().coerceIn(0, 100)
        val now = SystemClock.elapsedRealtime()
        // This check runs before the 100 exemption, so a second 100 is still dropped.
        if (p == lastPushedPercent) return
        if (p >= 100 || now - lastPushAtMs >= 200) {
            lastPushedPercent = p
            lastPushAtMs = now
            bridge.pushCompressEvent("progress", p)
        }
    }

    override fun onProgressCancelled(index: Int) {
        bridge.pushCompressEvent("cancelled", 0)
    }
}
