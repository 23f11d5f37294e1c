/*
 * Calls setRequestPromotedOngoing by reflection; where the method is missing, getMethod throws
 * NoSuchMethodException.
 */
package notification

import android.app.Notification

/**
 * API 36 的通知字段，设为默认值；SDK 35 中没有该方法，按名称调用。
 */
object NotificationApi36 {
    fun applyPromotion(builder: Notification.Builder) {
        builder.javaClass.getMethod("setRequestPromotedOngoing", Boolean::class.javaPrimitiveType).invoke(builder, false)
    }
}
