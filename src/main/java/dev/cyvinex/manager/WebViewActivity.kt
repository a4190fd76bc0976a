/*
 * Shows a web page inside the app: the activity reads a URL and title from its launching intent,
 * draws the title above a WebView pane on the themed background, and the pane loads the URL with
 * JavaScript and DOM storage enabled.
 */
package dev.cyvinex.manager

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import dev.cyvinex.manager.ui.ManagerColors
import dev.cyvinex.manager.ui.ManagerTheme

/**
 * Shows the extra "url" in WebViewPane under the extra "title".
 */
class WebViewActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings, so the header shows no text and the WebView gets an
        // empty URL rather than null.
        val url = intent.getStringExtra("url").orEmpty()
        val title = intent.getStringExtra("title").orEmpty()
        setContent {
            ManagerTheme {
                // systemBarsPadding keeps the title and page clear of the status and navigation
                // bars.
                Column(Modifier.fillMaxSize().background(ManagerColors.ink).systemBarsPadding()) {
                    Text(
                        title,
                        Modifier.padding(16.dp),
                        color = ManagerColors.paper,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    WebViewPane(url, Modifier.fillMaxSize())
                }
            }
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebViewPane(url: String, modifier: Modifier = Modifier) {
    // The factory builds the WebView and loads the URL once; update runs on later recompositions
    // with the current url.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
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
