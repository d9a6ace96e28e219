/*
 * Hosts the app in one WebView whose page comes from a virtual HTTPS origin: /assets/ from the
 * APK's assets, /photo/ and /data/ from Gallery's handlers, all answered in
 * shouldInterceptRequest. The page calls native code through the "Android" bridge, and native code
 * replies by running script through js.
 */
package pro.emptyprojects.globetrip

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject

// The app's start: the page from the assets in a WebView, with Gallery's bridge and handlers.
class MainActivity : Activity() {

    private lateinit var gallery: Gallery
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created first: the loader's handlers and the bridge are both taken from it.
        gallery = Gallery(this)
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/photo/", gallery.photoHandler)
            .addPathHandler("/data/", gallery.dataHandler)
            .build()
        web = WebView(this)
        web.setBackgroundColor(getColor(R.color.bg))
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            // Matched requests get the loader's response; for any other URL it returns null and
            // the WebView loads it itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                loader.shouldInterceptRequest(request.url)
        }
        web.addJavascriptInterface(gallery.Bridge(), "Android")
        setContentView(web)
        web.loadUrl("https://${WebViewAssetLoader.DEFAULT_DOMAIN}/assets/index.html")
    }

    // Gallery and Deep call this from worker threads.
    fun js(script: String) = runOnUiThread { web.evaluateJavascript(script, null) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == Gallery.PERMISSION_REQUEST)
            // Reads the permission state afresh instead of using grantResults; the guard makes the
            // call do nothing on a page without gtPermission.
            js("window.gtPermission && gtPermission(${JSONObject.quote(gallery.permissionState())})")
    }
}
