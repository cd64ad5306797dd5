package com.dalrivo

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the site that this device's web server serves on the port given in the extra "port".
 */
class WebPreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_preview)

        val url = "http://localhost:${intent.getIntExtra("port", 8080)}/"
        findViewById<TextView>(R.id.urlText).text = url
        val webView = findViewById<WebView>(R.id.webView)
        // Links open inside the preview instead of an outside browser
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)

        findViewById<Button>(R.id.backButton).setOnClickListener { finish() }
    }
}
