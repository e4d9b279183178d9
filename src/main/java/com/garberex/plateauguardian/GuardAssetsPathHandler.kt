package com.garberex.plateauguardian

import android.content.res.AssetManager
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader

/**
 * Serves the app's assets under public/ for the page's URLs, so https://appassets.guard/app.js is
 * read from assets/public/app.js. A path with no asset returns null and the WebView loads it itself.
 */
internal class GuardAssetsPathHandler(
    private val assets: AssetManager
) : WebViewAssetLoader.PathHandler {
    override fun handle(path: String): WebResourceResponse? {
        val stream = runCatching { assets.open("public/$path") }.getOrNull() ?: return null
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(path.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        return WebResourceResponse(mimeType, null, stream)
    }
}
