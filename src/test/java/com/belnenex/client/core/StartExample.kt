/*
 * Walks the app end to end, printing each step: the WebView load, consent, a VPN start with IPv6
 * and a system proxy, the foreground notification, the log copy, two geo data updates and the
 * stop.
 */
package com.belnenex.client.core

import android.app.Notification
import android.os.Looper
import app.tauri.plugin.JSObject
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import vpnlayer.ShadowVpnServiceBuilder

/** The README's start: the app under Robolectric, with the host's part done as Android and Tauri's runtime do it. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // Sends Android Log output to standard out.
        ShadowLog.stream = System.out
        // Prints every state event and command answer.
        val host = Host(::println)
        thread { host.webView.loadUrlMainThread("http://tauri.localhost/", mapOf("Accept-Language" to "zh-CN")) }.join()
        shadowOf(Looper.getMainLooper()).idle()
        println("webview loaded: ${shadowOf(host.webView).lastLoadedUrl} ${shadowOf(host.webView).lastAdditionalHttpHeaders}")
        host.giveConsent()
        host.startVpn("""{"ipv6Address":"fdfe:dcba:9876::1/126","systemProxy":true}""")
        println("VPN established with: ${ShadowVpnServiceBuilder.established}")
        // Robolectric only records startForegroundService, so the recorded intent is passed to
        // onStartCommand by hand.
        host.service.onStartCommand(shadowOf(host.activity.application).nextStartedService, 0, 1)
        val extras = shadowOf(host.service).lastForegroundNotification.extras
        println("notification: ${extras.getString(Notification.EXTRA_TITLE)} | ${extras.getString(Notification.EXTRA_TEXT)}")
        host.call(host.plugin::copyAppLog)
        host.call(host.plugin::updateGeoData, JSObject().put("target", "geosite"))
        // moon is not a known target, so this call is answered with a rejection.
        host.call(host.plugin::updateGeoData, JSObject().put("target", "moon"))
        host.call(host.plugin::stopVpn)
    }
}
