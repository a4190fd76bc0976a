package dev.cyvinex.manager

import android.annotation.SuppressLint
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebViewPane(url: String, modifier: Modifier = Modifier) {
    // The factory builds the WebView once. The update block can run again on recomposition, hence
    // the URL comparison there.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Setting a WebViewClient keeps link navigation inside this view instead of
                // handing it to a browser.
                webViewClient = WebViewClient()
                webChromeClient = WebChromeClient()
                loadUrl(url)
            }
        },
        modifier = modifier,
        update = { view ->
            // Reload only when the requested URL differs from the one shown
            if (view.url != url) {
                view.loadUrl(url)
            }
        },
    )
}
