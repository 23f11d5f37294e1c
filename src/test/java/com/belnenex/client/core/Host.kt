/*
 * Builds the activity, a created but unstarted service, a WebView and the loaded plugin, then
 * wires the service's binder so the plugin's bindService reaches it. call() drives one command and
 * pumps the main looper until its Invoke answers.
 */
package com.belnenex.client.core

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.belnenex.jindouyunjiasuqi.MainActivity
import com.belnenex.jindouyunjiasuqi.RustWebView
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The host's part, for the tests and the start example: Android's (the activity, the service, VPN consent, binding)
 * and Tauri's runtime's (the plugin created with the activity and loaded, a state listener, invokes).
 */
class Host(private val report: (String) -> Unit = {}) {
    // setup runs the activity to resumed, so MainActivity's font load is started too.
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val service: BelneNexVpnService = Robolectric.buildService(BelneNexVpnService::class.java).create().get()
    val webView = RustWebView(activity)
    val plugin = BelneNexCorePlugin(activity)
    // Thread-safe because the plugin's worker thread emits events too.
    val states = CopyOnWriteArrayList<JSObject>()

    init {
        val intent = Intent(activity, BelneNexVpnService::class.java)
        // Binding this intent now returns this service's own binder, delivered when the main
        // looper runs.
        shadowOf(activity.application).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(activity, BelneNexVpnService::class.java), service.onBind(intent),
        )
        plugin.load(webView)
        plugin.addListener("state") {
            states += it
            report("state event: $it")
        }
    }

    fun giveConsent() = ShadowVpnService.setPrepareResult(null)

    fun call(command: (Invoke) -> Unit, args: JSObject = JSObject()): Pair<JSObject?, String?> {
        val answers = LinkedBlockingQueue<Pair<JSObject?, String?>>()
        command(Invoke(args) { data, error -> answers += data to error })
        // Up to 500 rounds of idling the main looper and waiting 10 ms, about 5 s in all, since
        // the binding callback and DispatchTask answers run on that looper.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.poll(10, TimeUnit.MILLISECONDS)?.let {
                report("answer: ${it.first ?: "rejected: ${it.second}"}")
                return it
            }
        }
        throw AssertionError("no answer")
    }

    // "{}" is a config the core accepts; options are passed through to establishVpn.
    fun startVpn(options: String = "") = call(plugin::startVpn, JSObject().put("options", options).put("config", "{}"))
}
