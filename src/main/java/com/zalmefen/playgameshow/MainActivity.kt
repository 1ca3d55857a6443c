package com.zalmefen.playgameshow

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalmefen.playgameshow.bridge.AppBridge
import com.zalmefen.playgameshow.bridge.DownloadRunner
import com.zalmefen.playgameshow.bridge.DownloadTask
import com.zalmefen.playgameshow.bridge.PermissionGrantAction
import kotlin.concurrent.thread

/** 单页容器：WebView 加载 home_url，注入 AppBridge，并把宿主回调交给 bridge。 */
class MainActivity : Activity() {
    lateinit var bridge: AppBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        bridge = AppBridge(this, web)
        web.addJavascriptInterface(bridge, "AppBridge")
        web.webViewClient = object : WebViewClient() {
            // 压缩产物经 token 地址提供给页面，其余请求照常加载
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val file = bridge.compressTokenFile ?: return null
                if (request.url.toString() != "https://media-cache.example/${bridge.compressToken}.mp4") return null
                return WebResourceResponse("video/mp4", null, file.inputStream())
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                val wantAudio = PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources
                val wantVideo = PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources
                val needed = listOfNotNull(
                    Manifest.permission.RECORD_AUDIO.takeIf { wantAudio },
                    Manifest.permission.CAMERA.takeIf { wantVideo },
                )
                bridge.withPermissions(needed, PermissionGrantAction(wantAudio, bridge, wantVideo, request))
            }
        }
        web.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            thread(block = DownloadRunner(DownloadTask(url, contentDisposition, mimeType, bridge)))
        }
        setContentView(web)
        web.loadUrl(getString(R.string.home_url))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        bridge.onActivityResult(requestCode, resultCode, data)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        bridge.onRequestPermissionsResult(requestCode)
}
