package vpn

import android.os.Binder
import com.belnenex.client.core.BelneNexVpnService

/**
 * 绑定 VPN 服务时返回的 Binder，把服务实例交给绑定方。
 */
class ServiceBinder(val service: BelneNexVpnService) : Binder()
