/*
 * Shares an image from a URL with another app. It checks that any given target package is
 * installed, downloads the bytes through the bridge, writes them to a cache file and exposes that
 * file through a FileProvider content URI. It then launches a send intent on the UI thread and
 * reports one result per outcome to callbackId.
 */
package com.zalmefen.playgameshow.bridge

import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

/**
 * The caller chooses the thread that runs invoke. Download and file writing run on that thread,
 * and only the intent launch is posted to the UI thread.
 */
internal class ShareImageAction(
    private val targetPackage: String?,
    private val bridge: AppBridge,
    private val callbackId: String,
    private val url: String,
    private val chooserTitle: String,
) : () -> Unit {
    override fun invoke() {
        try {
            // A null or blank targetPackage skips this check, and the share later goes through a
            // chooser instead.
            if (!targetPackage.isNullOrBlank() && !bridge.isPackageInstalled(targetPackage)) {
                val name = when (targetPackage) {
                    "com.tencent.mm" -> "微信"
                    "com.tencent.mobileqq" -> "QQ"
                    else -> "应用"
                }
                bridge.emitNullable(callbackId, false, bridge.err("APP_NOT_INSTALLED", "未安装$name"))
                return
            }

            val bytesAndType = bridge.fetchBytes(url)
            if (bytesAndType == null) {
                bridge.emitNullable(callbackId, false, bridge.err("DOWNLOAD_FAILED", "图片下载失败"))
                return
            }
            val (bytes, mime) = bytesAndType
            // Any MIME containing "png" gives a .png name, and every other type gives .jpg.
            val ext = if (mime.contains("png")) "png" else "jpg"
            val file = File(bridge.activity.cacheDir, "share_${System.currentTimeMillis()}.$ext")
            file.writeBytes(bytes)

            val authority = "${bridge.activity.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(bridge.activity, authority, file)

            bridge.activity.runOnUiThread {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = mime
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                if (!targetPackage.isNullOrBlank()) {
                    send.setPackage(targetPackage)
                    // With an explicit package, read access on the URI is granted to that package
                    // directly, as well as through the intent flag.
                    bridge.activity.grantUriPermission(targetPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    bridge.activity.startActivity(send)
                } else {
                    bridge.activity.startActivity(Intent.createChooser(send, chooserTitle))
                }
            }
            // 分享界面在 UI 线程异步启动，此处不等待其结果即回传成功
            bridge.emitNullable(callbackId, true, JSONObject().put("shared", true))
        } catch (e: Exception) {
            // Covers failures from download, file write and URI lookup, and uses a fixed message
            // when the exception has none.
            bridge.emitNullable(callbackId, false, bridge.err("IO_ERROR", e.message ?: "分享失败"))
        }
    }
}
