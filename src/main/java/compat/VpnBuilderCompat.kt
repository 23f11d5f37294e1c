/*
 * Thin wrappers for calls added in API 29 (setMetered, Builder.setHttpProxy and the typed
 * startForeground), so callers can guard them by version in one place.
 */
package compat

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.net.ProxyInfo
import android.net.VpnService

/**
 * 按系统版本调用的 VPN 与前台服务接口。
 */
object VpnBuilderCompat {
    fun configureApi29(builder: VpnService.Builder) {
        builder.setMetered(false)
    }

    fun setHttpProxy(builder: VpnService.Builder, proxy: ProxyInfo) {
        builder.setHttpProxy(proxy)
    }

    fun startForeground(service: Service, notification: Notification) {
        // Notification ID 1 with the data-sync foreground type.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
