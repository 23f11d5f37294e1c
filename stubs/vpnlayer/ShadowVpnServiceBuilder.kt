// Stand-in for the device's VPN layer, which Robolectric lacks: a shadow of VpnService.Builder that keeps what it was
// given, in order, and hands back a real descriptor (on a temporary file) from establish(), which can be detached.
package vpnlayer

import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    private val settings = ArrayList<String>()

    private fun keep(setting: String): VpnService.Builder = builder.also { settings += setting }

    /**
     * Accepts any address text unchecked, unlike the platform builder, which throws
     * IllegalArgumentException for an invalid address.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int) = keep("address $address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = keep("route $address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String) = keep("dns $address")

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
        return keep("disallowed $packageName")
    }

    @Implementation
    fun setMtu(mtu: Int) = keep("mtu $mtu")

    @Implementation
    fun setSession(session: String) = keep("session $session")

    @Implementation
    fun setHttpProxy(proxy: ProxyInfo) = keep("proxy ${proxy.host}:${proxy.port}")

    @Implementation
    fun allowBypass() = keep("allowBypass")

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Always returns a descriptor on a new temporary file, unlike the platform establish(),
        // which returns null when the app is not prepared and otherwise opens a tun interface.
        established = settings
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** What the last established VPN was given. */
        @Volatile var established: List<String> = emptyList()
    }
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var descriptor: ParcelFileDescriptor

    /** Hands the descriptor's number to its new owner; this object no longer guards it. */
    @Implementation
    fun detachFd(): Int = fd.also { ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField(descriptor, "mGuard"), "close") }
}
