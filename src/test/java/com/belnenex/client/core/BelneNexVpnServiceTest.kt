/*
 * Robolectric tests of BelneNexVpnService: binding, the foreground notification, how establishVpn
 * turns JSON options into builder settings, and stopping. ShadowVpnServiceBuilder records each
 * setting in call order, so the expected lists fix both the values and their order.
 */
package com.belnenex.client.core

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import com.belnenex.jindouyunjiasuqi.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vpn.ServiceBinder
import vpnlayer.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class BelneNexVpnServiceTest {
    /**
     * setupService runs create, so each test starts with a created service.
     */
    private val service = Robolectric.setupService(BelneNexVpnService::class.java)

    @Test
    fun bindHandsOutTheService() {
        assertSame(service, (service.onBind(Intent()) as ServiceBinder).service)
    }

    @Test
    fun startCommandShowsTheForegroundNotification() {
        // Null intent, flags 0 and start ID 1; START_STICKY asks the system to restart the service
        // after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("belnenex_vpn", notification.channelId)
        assertEquals("BelneNex加速", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("正在准备加速服务", notification.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun establishVpnAppliesTheOptionsAndSkipsBlankRoutesAndMissingApps() {
        // Only the browser is installed, so the missing app is left out instead of failing the
        // whole call.
        shadowOf(service.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.browser" })
        val options = """{"ipv4Address":"10.0.0.2/24","ipv6Address":"fd00::2/64","routeAddress":["1.0.0.0/8","/8"],
            "dnsServerAddress":"10.0.0.53","mtu":9000,"port":1080,"systemProxy":true,"allowBypass":true,
            "disallowApps":["org.example.browser","org.example.missing"]}"""
        // A valid descriptor number is expected.
        assertTrue(service.establishVpn(options) >= 0)
        // "/8" has no address and is skipped; the app's own package is excluded first; port 1080
        // with systemProxy gives a proxy at 127.0.0.1.
        assertEquals(
            listOf(
                "address 10.0.0.2/24", "address fd00::2/64", "route 1.0.0.0/8", "dns 10.0.0.53", "mtu 9000",
                "session BelneNex加速", "disallowed com.belnenex.jindouyunjiasuqi", "disallowed org.example.browser",
                "proxy 127.0.0.1:1080", "allowBypass",
            ),
            ShadowVpnServiceBuilder.established,
        )
    }

    @Test
    fun establishVpnWithBlankOptionsUsesTheDefaults() {
        // An empty string is accepted as no options.
        service.establishVpn("")
        // Defaults: IPv4 only, a /30 address, one route for all traffic and MTU 1500, with no
        // proxy or bypass.
        assertEquals(
            listOf(
                "address 172.19.0.1/30", "route 0.0.0.0/0", "dns 172.19.0.2", "mtu 1500",
                "session BelneNex加速", "disallowed com.belnenex.jindouyunjiasuqi",
            ),
            ShadowVpnServiceBuilder.established,
        )
    }

    @Test
    fun stopVpnRemovesTheNotificationAndStops() {
        service.onStartCommand(null, 0, 1)
        service.stopVpn()
        // The foreground is stopped with the notification removed, then the service stops itself.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
