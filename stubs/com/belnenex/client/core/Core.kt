// Stand-in for the binding of the app's native core, which can't be had here: it keeps whether the tunnel runs,
// logs to the core's log file and knows which geo data it can update. No network.
package com.belnenex.client.core

import java.io.File
import org.json.JSONObject

object Core {
    private val geoTargets = setOf("geoip", "geosite", "mmdb")
    private var logFile: File? = null
    var isTunRunning = false
        private set

    fun setLogFile(path: String) {
        logFile = File(path)
    }

    fun startTun(fd: Int, config: String) {
        JSONObject(config)
        isTunRunning = true
        log("tun started fd=$fd")
    }

    fun stopTun() {
        if (isTunRunning) log("tun stopped")
        isTunRunning = false
    }

    fun updateGeoData(target: String): String {
        if (target !in geoTargets) return "unknown geo data target: $target"
        log("geo data updated target=$target")
        return ""
    }

    private fun log(line: String) {
        logFile?.appendText("$line\n")
    }
}
