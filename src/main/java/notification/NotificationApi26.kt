/*
 * One call per Notification.Builder field added in API 26, each returning the builder it was given
 * so the calls can be chained.
 */
package notification

import android.app.Notification
import android.content.Context
import channels.NotificationChannels

/**
 * API 26 的通知字段，均设为默认值。
 */
object NotificationApi26 {
    /**
     * Posts to the VPN channel, which must already exist on the notification manager or the
     * notification is not shown.
     */
    fun newBuilder(context: Context) = Notification.Builder(context, NotificationChannels.VPN_CHANNEL_ID)

    fun applyBadgeIconType(builder: Notification.Builder) = builder.setBadgeIconType(Notification.BADGE_ICON_NONE)

    fun applySettingsText(builder: Notification.Builder) = builder.setSettingsText(null)

    fun applyShortcutId(builder: Notification.Builder) = builder.setShortcutId(null)

    fun applyTimeout(builder: Notification.Builder) = builder.setTimeoutAfter(0)

    fun applyGroupAlertBehavior(builder: Notification.Builder) = builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL)
}
