/*
 * Tauri plugin whose commands start and stop the VPN, copy the core's log and update geo data,
 * answering through Invoke and "state" events. startVpn binds BelneNexVpnService and, once
 * connected, runs Core.startTun on a worker thread with the VPN descriptor; stop() undoes each
 * step and serves both stopVpn and the start failure path. The volatile flags are written from
 * worker and main threads and read by emitState. copyAppLog and updateGeoData work on a new thread
 * and post the result to the main thread through DispatchTask.
 */
package com.belnenex.client.core

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import belnenex.tasks.DispatchTask
import java.io.File
import java.io.Serializable
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import outcome.Failure
import vpn.ServiceBinder
import vpn.VpnState

/**
 * 前端调用的 Tauri 插件：启动与停止 VPN、复制应用日志、更新 Geo 数据。
 */
class BelneNexCorePlugin(activity: Activity) : Plugin(activity) {
    val context: Context = activity.applicationContext
    /**
     * Path handed to Core.setLogFile in load and read back by copyAppLog.
     */
    private val logFile = File(context.filesDir, "belnenex_core.log")
    private val mainHandler = Handler(Looper.getMainLooper())
    private var connection: ServiceConnection? = null

    @Volatile var vpnService: BelneNexVpnService? = null
    @Volatile var workerThread: Thread? = null
    @Volatile var isRunning = false
    @Volatile var isStarting = false
    @Volatile var startedAt = 0L

    override fun load(webView: WebView) {
        // Weak, so the companion's reference does not keep the plugin alive.
        instance = WeakReference(this)
        Core.setLogFile(logFile.path)
    }

    fun startVpn(invoke: Invoke) {
        // Null once the user has consented; otherwise the consent screen is shown and this call
        // rejected, so the caller must invoke startVpn again.
        val prepareIntent = VpnService.prepare(activity)
        if (prepareIntent != null) {
            activity.startActivity(prepareIntent)
            invoke.reject("需要先允许建立VPN连接")
            return
        }
        val args = invoke.getArgs()
        isStarting = true
        val intent = Intent(context, BelneNexVpnService::class.java)
        context.startForegroundService(intent)
        val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                val service = (binder as ServiceBinder).service
                vpnService = service
                // Created unstarted and stored in workerThread first, so stop() can find and
                // interrupt it while the body runs.
                val worker = thread(start = false, name = "BelneNexCore") {
                    try {
                        Core.startTun(service.establishVpn(args.optString("options")), args.optString("config"))
                        isStarting = false
                        isRunning = true
                        startedAt = System.currentTimeMillis()
                        VpnState.setActive(context, true)
                        emitState(null, "VPN已启动")
                        invoke.resolve(JSObject().put("ok", true))
                    } catch (e: Throwable) {
                        val error = describeThrowable(e)
                        Log.e("BelneNexCore", "VPN启动失败 error=$error")
                        // stop() undoes whatever did start (core, binding, service, flags, saved
                        // state) before the failure is emitted and rejected.
                        stop()
                        emitState(error, "VPN启动失败")
                        invoke.reject(error)
                    }
                }
                workerThread = worker
                worker.start()
            }

            // Only drops the reference; the flags and binding are left for stop().
            override fun onServiceDisconnected(name: ComponentName) {
                vpnService = null
            }
        }
        connection = serviceConnection
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun stopVpn(invoke: Invoke) {
        stop()
        emitState(null, "VPN已停止")
        invoke.resolve(JSObject().put("ok", true))
    }

    fun copyAppLog(invoke: Invoke) {
        thread {
            val result: Serializable = try {
                val text = logFile.readText()
                Triple(logFile.path, text, text.isBlank())
            } catch (e: Exception) {
                Failure(e)
            }
            // DispatchTask kind 2 answers on the main thread; BelneNexCorePluginTest expects a
            // blank log to resolve with empty true and leave the clipboard alone, and a read
            // failure to reject.
            mainHandler.post(DispatchTask(result, this, invoke, 2))
        }
    }

    fun updateGeoData(invoke: Invoke) {
        val target = invoke.getArgs().optString("target")
        // Core.updateGeoData runs off the main thread; its returned string and the target are
        // answered on the main thread.
        thread { mainHandler.post(DispatchTask(Core.updateGeoData(target), target, invoke, this)) }
    }

    fun emitState(error: String?, reason: String) {
        trigger("state", JSObject().apply {
            put("running", isRunning)
            put("starting", isStarting)
            put("startedAt", startedAt)
            put("reason", reason)
            put("error", error)
        })
    }

    private fun stop() {
        Core.stopTun()
        workerThread?.interrupt()
        workerThread = null
        // Kept in a local so the service can still be stopped after the field is cleared.
        val service = vpnService
        vpnService = null
        // connection is cleared after unbinding so a second stop() does not unbind again, which
        // would throw IllegalArgumentException.
        connection?.let { context.unbindService(it) }
        connection = null
        service?.stopVpn()
        isRunning = false
        isStarting = false
        startedAt = 0L
        VpnState.setActive(context, false)
    }

    companion object {
        @Volatile var instance: WeakReference<BelneNexCorePlugin>? = null

        /**
         * For example an IOException with message "no\n  route" gives "IOException: no route", and
         * a null message gives "IOException:".
         */
        fun describeThrowable(throwable: Throwable) = describeError("${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}")

        /**
         * Trims, then collapses each run of whitespace, newlines included, to one space.
         */
        fun describeError(error: String) = error.trim().replace(Regex("\\s+"), " ")
    }
}
