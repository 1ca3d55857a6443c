/*
 * Queues a system download of a URL into the public Downloads folder, with a notification that
 * stays after completion and metered networks allowed. The file name is guessed from the URL,
 * Content-Disposition and MIME type. The enqueue id is returned, or Unit if any step throws, which
 * is why the result type is Any?.
 */
package com.zalmefen.playgameshow.bridge

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil

/** 下载入队；任何异常都吞掉，不影响 UI。 */
class DownloadTask(
    private val url: String,
    private val contentDisposition: String?,
    private val mimeType: String?,
    private val bridge: AppBridge,
) : () -> Any? {
    override fun invoke(): Any? {
        return try {
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val dm = bridge.activity.getSystemService(
                android.content.Context.DOWNLOAD_SERVICE,
            ) as DownloadManager
            dm.enqueue(
                DownloadManager.Request(Uri.parse(url))
                    .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                    )
                    .setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, filename,
                    )
                    .setAllowedOverMetered(true),
            )
        } catch (e: Exception) {
            Unit
        }
    }
}
