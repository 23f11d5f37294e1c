/*
 * Packs one of four deferred actions into a Runnable: a constructor stores three untyped arguments
 * and a kind code, and run() casts them back according to that code. Kind 0 loads the emoji font
 * on a given executor, kind 1 loads a URL with headers into a RustWebView, kind 2 reports an
 * app-log copy result to a Tauri Invoke, and every other kind, including the 3 set by the
 * four-argument constructor, reports a Geo data update result. Callers must pass arguments in the
 * order each branch casts them, or run() fails with ClassCastException.
 */
package belnenex.tasks

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.belnenex.client.core.BelneNexCorePlugin
import com.belnenex.jindouyunjiasuqi.RustWebView
import emoji.EmojiSupport
import emoji.LoadCallback
import java.io.Serializable
import java.util.concurrent.ThreadPoolExecutor
import outcome.Failure
import results.Result

/**
 * 合并的回调任务，按 kind 执行对应的操作。
 */
class DispatchTask : Runnable {

    /**
     * Selects the branch in run(); any value other than 0, 1 and 2 takes the Geo update branch.
     */
    val kind: Int
    /**
     * first, second and third have no fixed type; each branch of run() casts them, so their
     * meaning depends on kind.
     */
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Fixes kind at 3 so run() takes the Geo update branch; first holds the error text, which is
     * blank on success.
     */
    constructor(error: String, target: String, invoke: Invoke, plugin: BelneNexCorePlugin) {
        kind = 3
        first = error
        second = target
        third = invoke
    }

    override fun run() {
                when (kind) {
                    0 -> {
                        val fontLoader = first as BackgroundFontLoader
                        val callback = second as LoadCallback
                        val executor = third as ThreadPoolExecutor
                        try {
                            // A null font config becomes an exception, so the catch below reports
                            // it through the same failure path as a failed load.
                            val provider = EmojiSupport.createFontConfig(fontLoader.context)
                                ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                            val fontMetadataLoader = provider.loader as FontMetadataLoader
                            // The executor is stored while holding the loader's own lock, before
                            // load() is called.
                            synchronized(fontMetadataLoader.lock) { fontMetadataLoader.executor = executor }
                            provider.loader.load(ExecutorLoadCallback(callback, executor))
                        }
                        catch (e: Throwable) {
                            // Any throwable from the font setup or load call goes to the callback,
                            // and the executor is shut down because no load will run on it.
                            callback.onFailed(e)
                            executor.shutdown()
                        }
                    }
                    1 -> {
                        val webView = first as RustWebView
                        val url = second as String
                        val headers = third as Map<String, String>
                        webView.loadUrl(url, headers)
                    }
                    2 -> {
                        val result = first as Serializable
                        val plugin = second as BelneNexCorePlugin
                        val invoke = third as Invoke
                        // A result that is not a Failure is read as a Triple of (path, log text,
                        // empty flag); the text goes to the clipboard only when the flag is false.
                        if (result !is Failure) {
                            val appLog = result as Triple<String, String, Boolean>
                            val path = appLog.first
                            val logText = appLog.second
                            val isEmpty = appLog.third
                    
                            if (!isEmpty) {
                                // 日志非空时复制到剪贴板
                                val clipboardManager = plugin.context.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clipData = ClipData.newPlainText("BelneNex logs", logText)
                                clipboardManager.setPrimaryClip(clipData)
                            }
                            // empty tells the caller whether anything was copied; the path is
                            // returned either way.
                            invoke.resolve(JSObject().put("ok", true).put("path", path).put("empty", isEmpty))
                        }
                        // If exceptionOf finds an exception in result, the invoke is rejected with
                        // the described error.
                        val error = Result.exceptionOf(result)
                        error?.let { invoke.reject("复制应用日志失败 ${BelneNexCorePlugin.describeThrowable(it)}") }
                    }
                    else -> {
                        val error = first as String
                        val target = second as String
                        val invoke = third as Invoke
                        // A blank error string, such as "" or "  ", counts as success.
                        if (error.isBlank()) {
                            Log.i("BelneNexCore", "核心Geo数据更新完成 target=$target")
                            invoke.resolve(JSObject().put("ok", true))
                        } else {
                            Log.e("BelneNexCore", "核心Geo数据更新失败 error=${BelneNexCorePlugin.describeError(error)}")
                            invoke.reject(error)
                        }
                    }
                }
            }
}
