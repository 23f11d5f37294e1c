/*
 * Sets two API 29 Notification.Builder fields, system contextual actions allowed and no bubble,
 * returning the builder.
 */
package notification

import android.app.Notification

/**
 * API 29 的通知字段，均设为默认值。
 */
object NotificationApi29 {
    fun applyContextualActions(builder: Notification.Builder) = builder.setAllowSystemGeneratedContextualActions(true)

    fun applyBubbleMetadata(builder: Notification.Builder) = builder.setBubbleMetadata(null)
}
