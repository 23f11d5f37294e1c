/*
 * WebView that can be told to load a URL from any thread.
 */
package com.belnenex.jindouyunjiasuqi

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import belnenex.tasks.DispatchTask

/**
 * Tauri 运行时为应用创建的 WebView。
 */
class RustWebView(context: Context) : WebView(context) {
    fun loadUrlMainThread(url: String, headers: Map<String, String>) {
        // The load runs later on the main looper, not on the calling thread.
        Handler(Looper.getMainLooper()).post(DispatchTask(this, url, headers, 1))
    }
}
