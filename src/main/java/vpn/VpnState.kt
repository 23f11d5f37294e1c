/*
 * Saves the VPN on/off flag in private shared preferences; apply writes it asynchronously.
 */
package vpn

import android.content.Context

/**
 * 记录 VPN 是否开启，应用重启后仍然保留。
 */
object VpnState {
    fun setActive(context: Context, active: Boolean) {
        context.getSharedPreferences("belnenex_vpn_state", Context.MODE_PRIVATE).edit().putBoolean("active", active).apply()
    }
}
