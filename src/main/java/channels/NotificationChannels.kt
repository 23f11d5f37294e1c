/*
 * Holds the low-importance channel for the VPN notification; prepare must run before create, which
 * hands back that same prepared instance.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * 加速服务的通知渠道。
 */
object NotificationChannels {
    const val VPN_CHANNEL_ID = "belnenex_vpn"
    private lateinit var channel: NotificationChannel

    /**
     * Null until a channel with this ID is registered.
     */
    fun find(manager: NotificationManager): NotificationChannel? = manager.getNotificationChannel(VPN_CHANNEL_ID)

    fun prepare() {
        channel = NotificationChannel(VPN_CHANNEL_ID, "加速服务", NotificationManager.IMPORTANCE_LOW)
    }

    fun create(): NotificationChannel = channel
}
