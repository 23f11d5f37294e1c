// Stand-in for Tauri's Android plugin library, which no registry here serves: the members this app's plugin calls,
// with the host's part (listeners, invoke results) reported to the code that hosts the plugin.
package app.tauri.plugin

import android.app.Activity
import android.webkit.WebView
import org.json.JSONObject

open class Plugin(val activity: Activity) {
    private val listeners = ArrayList<Pair<String, (JSObject) -> Unit>>()

    open fun load(webView: WebView) {}

    fun addListener(event: String, listener: (JSObject) -> Unit) {
        listeners += event to listener
    }

    /**
     * Calls the Kotlin listeners added here, at once on the caller's thread, unlike Tauri, which
     * delivers the event to JavaScript listeners through the webview.
     */
    fun trigger(event: String, data: JSObject) {
        for ((name, listener) in listeners) if (name == event) listener(data)
    }
}

class Invoke(private val args: JSObject, private val callback: (data: JSObject?, error: String?) -> Unit) {
    fun getArgs() = args

    fun resolve(data: JSObject) = callback(data, null)

    fun reject(message: String) = callback(null, message)
}

class JSObject : JSONObject() {
    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }

    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}
