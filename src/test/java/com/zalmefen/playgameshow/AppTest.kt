package com.zalmefen.playgameshow

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.*
import android.media.MediaMetadataRetriever.*
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import android.util.Base64
import android.view.ViewGroup
import android.webkit.*
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import com.reactnativecompressor.Video.VideoCompressionProfile
import com.zalmefen.playgameshow.bridge.*
import java.io.*
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AppTest.RecordingWebView::class])
class AppTest {
    /** Keeps every script the page is sent. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) { scripts += script }
    }

    class Request(private val res: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        override fun getOrigin() = Uri.EMPTY
        override fun getResources() = res
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { granted = emptyList() }
    }

    companion object { val scripts = CopyOnWriteArrayList<String>() }

    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    private lateinit var bridge: AppBridge
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before fun start() {
        scripts.clear()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // 路径即内容；/missing 返回 404
        server.createContext("/") { ex ->
            val body = ex.requestURI.path.toByteArray()
            ex.responseHeaders.add("Content-Type", if (ex.requestURI.path.endsWith(".png")) "image/png" else "image/jpeg")
            ex.sendResponseHeaders(if (ex.requestURI.path == "/missing") 404 else 200, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        activity = Robolectric.setupActivity(MainActivity::class.java)
        web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        bridge = shadowOf(web).getJavascriptInterface("AppBridge") as AppBridge
    }

    @After fun stop() = server.stop(0)

    private fun args(script: String) = JSONArray("[" + script.substringAfter("(").dropLast(1) + "]")

    /** Waits for the next script with this prefix and gives its arguments. */
    private fun await(prefix: String = "window.onAppBridgeResult("): JSONArray {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            scripts.firstOrNull { it.startsWith(prefix) }?.let { scripts.remove(it); return args(it) }
            Thread.sleep(10)
        }
        throw AssertionError("no $prefix")
    }

    private fun data() = await().getJSONObject(2)
    private fun code() = data().getString("code")
    private fun file(name: String, bytes: ByteArray) = Uri.fromFile(File(activity.cacheDir, name).apply { writeBytes(bytes) })
    private fun png() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    private fun answer(resultCode: Int, data: Intent?) =
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
    private fun permissionResult() = activity.onRequestPermissionsResult(
        shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())

    @Test fun startLoadsHomeWithBridge() {
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(activity.getString(R.string.home_url), shadowOf(web).lastLoadedUrl)
        bridge.emit("c1", true, bridge.err("E", "m"))
        assertEquals("""window.onAppBridgeResult("c1", true, {"code":"E","message":"m"})""", scripts.single())
    }

    @Test fun pickImagesGivesJpegDataUrl() {
        bridge.pick("p", "image")
        val clip = ClipData.newRawUri("", file("a.png", png())).apply { addItem(ClipData.Item(file("b.png", png()))) }
        answer(RESULT_OK, Intent().apply { clipData = clip })
        val jpeg = Base64.decode(data().getString("data").removePrefix("data:image/jpeg;base64,"), 0)
        assertEquals(4, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
    }

    @Test fun pickVideoGivesBase64() {
        bridge.pick("v", "video")
        answer(RESULT_OK, Intent().setData(file("v.mp4", byteArrayOf(1, 2, 3))))
        assertEquals("data:video/mp4;base64,AQID", data().getString("data"))
    }

    @Test fun takePhotoGivesDataUrl() {
        shadowOf(activity.application).grantPermissions(CAMERA)
        bridge.takePhoto("t")
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        activity.contentResolver.openOutputStream(out)!!.use { it.write(png()) }
        shadowOf(activity).receiveResult(intent, RESULT_OK, null)
        assertTrue(data().getString("data").startsWith("data:image/jpeg;base64,"))
    }

    @Test fun pickAndPhotoErrors() {
        bridge.pick("a", "image")
        answer(RESULT_OK, Intent().setData(file("bad.png", byteArrayOf(1))))
        assertEquals("DECODE_FAILED", code())
        bridge.pick("b", "video")
        answer(RESULT_OK, Intent().setData(file("big.mp4", ByteArray(25 * 1024 * 1024 + 1))))
        assertEquals("VIDEO_TOO_LARGE", code())
        bridge.pick("c", "image")
        answer(RESULT_CANCELED, null)
        assertEquals("CANCELLED", code())
        bridge.takePhoto("d")
        permissionResult()
        assertEquals("PERMISSION_DENIED", code())
    }

    @Test fun saveImagesToAlbum() {
        val resolver = shadowOf(activity.contentResolver)
        resolver.setNextDatabaseIdForInserts(1)
        for ((id, name) in listOf("/a.png", "/b.jpg").withIndex()) {
            val out = ByteArrayOutputStream()
            resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/${id + 1}"), out)
            bridge.saveImage(base + name, "s")
            assertTrue(data().getBoolean("saved"))
            assertEquals(name, out.toString())
        }
        assertEquals(listOf("image/png", "image/jpeg"),
            resolver.insertStatements.map { it.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE) })
    }

    @Test fun shareImageToTargetOrChooser() {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        bridge.shareImage("$base/a.png", "com.tencent.mm", "w")
        assertTrue(data().getBoolean("shared"))
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "com.tencent.mm", send.action to send.`package`)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("/a.png", activity.contentResolver.openInputStream(stream)!!.use { it.reader().readText() })
        bridge.shareImage("$base/a.png", null, "c")
        data()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun saveAndShareErrors() {
        bridge.saveImage("$base/missing", "s")
        assertEquals("DOWNLOAD_FAILED", code())
        bridge.shareImage("$base/missing", "", "s")
        assertEquals("DOWNLOAD_FAILED", code())
        bridge.shareImage("$base/a.png", "com.tencent.mm", "w")
        assertEquals("未安装微信", data().getString("message"))
    }

    @Test fun compressVideoServesResult() {
        val video = file("in.mp4", ByteArray(300_000) { it.toByte() })
        val source = DataSource.toDataSource(activity, video)
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "1080")
        bridge.compressVideo("z")
        answer(RESULT_OK, Intent().setData(video))
        val reply = data()
        assertEquals(1280 to 720, reply.getInt("width") to reply.getInt("height"))
        assertEquals(listOf("progress", "done"), scripts.map { args(it).getJSONObject(1).getString("type") })
        fun get(url: String) = shadowOf(web).webViewClient.shouldInterceptRequest(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertArrayEquals(File(video.path!!).readBytes(), get(reply.getString("url"))!!.data.readBytes())
        assertNull(get("https://media-cache.example/other.mp4"))
        val profile = VideoCompressionProfile(2, 2, 900_000, 30)
        runBlocking { compressVideoTask(bridge, video, File(activity.cacheDir, "o.mp4").path, profile, "t", 0, "y", null) }
        assertEquals(900_000, data().getInt("bitrate"))
    }

    @Test fun compressBusyNoMetadataAndThrottle() {
        bridge.compressVideo("a")
        bridge.compressVideo("b")
        assertEquals("BUSY", code())
        answer(RESULT_OK, Intent().setData(file("x.mp4", byteArrayOf(1))))
        assertEquals("no-metadata", data().getString("reason"))
        assertFalse(bridge.compressBusy.get())
        val listener = bridge.compressListener()
        for ((at, percent) in listOf(1000L to 10f, 1100L to 20f, 1150L to 100f, 1500L to 100f)) {
            SystemClock.setCurrentTimeMillis(at)
            listener.onProgressChanged(0, percent)
        }
        assertEquals(listOf(10, 100), scripts.map { args(it).getJSONObject(1).getInt("percent") })
    }

    @Test fun downloadIsEnqueued() {
        shadowOf(web).downloadListener.onDownloadStart(
            "$base/get?id=7", "ua", "attachment; filename=\"report.pdf\"", "application/pdf", 3)
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        repeat(100) { if (dm.requestCount == 0) Thread.sleep(10) }
        val request = shadowOf(dm.getRequest(0))
        assertEquals("$base/get?id=7", request.uri.toString())
        assertTrue(request.destination.toString().endsWith("/report.pdf"))
    }

    @Test fun pagePermissionGrantsHeldOnly() {
        shadowOf(activity.application).grantPermissions(CAMERA)
        val both = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        shadowOf(web).webChromeClient.onPermissionRequest(both)
        permissionResult()
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), both.granted)
        shadowOf(activity.application).denyPermissions(CAMERA)
        val video = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        shadowOf(web).webChromeClient.onPermissionRequest(video)
        permissionResult()
        assertEquals(emptyList<String>(), video.granted)
    }
}
