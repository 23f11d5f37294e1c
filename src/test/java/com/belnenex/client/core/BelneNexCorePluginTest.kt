/*
 * Robolectric tests of BelneNexCorePlugin's commands through Host, which answers each Invoke and
 * records every "state" event. They cover the start with and without consent, the cleanup after a
 * core failure, stopping, copying the log, geo data updates, and the service's own timeout and
 * destruction paths.
 */
package com.belnenex.client.core

import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ServiceInfo
import app.tauri.plugin.JSObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BelneNexCorePluginTest {
    private val host = Host()
    private val plugin = host.plugin

    /**
     * Same preferences and key that VpnState writes; mode 0 is MODE_PRIVATE.
     */
    private fun vpnActive() = host.activity.getSharedPreferences("belnenex_vpn_state", 0).getBoolean("active", false)

    private fun assertStopped(reason: String) {
        // Nothing may be left running: not the core, the plugin flags or the saved state.
        assertFalse(Core.isTunRunning || plugin.isRunning || plugin.isStarting || vpnActive())
        assertNull(plugin.workerThread)
        assertEquals(0L, plugin.startedAt)
        // The last event must carry this reason and running=false.
        assertEquals(reason, host.states.last().getString("reason"))
        assertFalse(host.states.last().getBoolean("running"))
    }

    @Test
    fun startVpnAsksForConsentThenRunsTheCoreOnTheVpn() {
        // Without consent the call is rejected and the system consent activity is started.
        assertEquals("需要先允许建立VPN连接", host.startVpn().second)
        assertNotNull(shadowOf(host.activity).nextStartedActivity)
        // After consent the same call succeeds, and the bound service is the one Host maps.
        host.giveConsent()
        assertTrue(host.startVpn().first!!.getBoolean("ok"))
        assertSame(host.service, plugin.vpnService)
        assertTrue(Core.isTunRunning && plugin.isRunning && plugin.startedAt > 0 && vpnActive())
        assertTrue(host.states.last().getBoolean("running"))
    }

    @Test
    fun startVpnWithACoreThatFailsStopsWhatWasStarted() {
        host.giveConsent()
        // A config that is not JSON makes the core's start throw, so the error is the exception's
        // simple class name and message via describeThrowable.
        val error = host.call(plugin::startVpn, JSObject().put("config", "not json")).second!!
        assertTrue(error.startsWith("JSONException: "))
        assertStopped("VPN启动失败")
        assertEquals(error, host.states.last().getString("error"))
        // stop() told the service to stop itself.
        assertTrue(shadowOf(host.service).isStoppedBySelf)
    }

    @Test
    fun stopVpnStopsTheCoreAndTheService() {
        host.giveConsent()
        host.startVpn()
        assertTrue(host.call(plugin::stopVpn).first!!.getBoolean("ok"))
        assertStopped("VPN已停止")
        assertNull(plugin.vpnService)
        assertTrue(shadowOf(host.service).isStoppedBySelf)
        // Exactly the one connection bound by startVpn was unbound.
        assertEquals(1, shadowOf(host.activity.application).unboundServiceConnections.size)
    }

    @Test
    fun copyAppLogCopiesItsLinesButNotAnEmptyLog() {
        val log = File(host.activity.filesDir, "belnenex_core.log")
        val clipboard = host.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // No log exists yet, since nothing has started the core in this test.
        assertTrue(host.call(plugin::copyAppLog).second!!.startsWith("复制应用日志失败 FileNotFoundException: "))
        log.writeText("")
        // An empty log resolves with empty=true and puts nothing on the clipboard.
        assertTrue(host.call(plugin::copyAppLog).first!!.getBoolean("empty"))
        assertFalse(clipboard.hasPrimaryClip())
        log.writeText("tun started fd=3\n")
        val copied = host.call(plugin::copyAppLog).first!!
        assertEquals(log.path, copied.getString("path"))
        assertFalse(copied.getBoolean("empty"))
        // The text reaches the clipboard exactly, trailing newline included.
        assertEquals("tun started fd=3\n", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun updateGeoDataResolvesForKnownDataAndRejectsAnUnknownTarget() {
        assertTrue(host.call(plugin::updateGeoData, JSObject().put("target", "geoip")).first!!.getBoolean("ok"))
        // The rejection carries the core's message for an unknown target.
        assertEquals("unknown geo data target: moon", host.call(plugin::updateGeoData, JSObject().put("target", "moon")).second)
    }

    @Test
    fun serviceTimeoutAndDestructionStopTheCore() {
        host.giveConsent()
        host.startVpn()
        // Start ID 7 with the data-sync type; the service must stop the core, emit this reason and
        // stop itself with that ID.
        host.service.onTimeout(7, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertStopped("VPN前台服务超时")
        assertEquals(7, shadowOf(host.service).stopSelfId)
        // Starts again so onDestroy has a running VPN to tear down.
        host.startVpn()
        host.service.onDestroy()
        assertStopped("VPN服务已停止")
        assertNull(plugin.vpnService)
    }
}
