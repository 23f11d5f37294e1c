/*
 * Runs the device VPN: when started it immediately shows an ongoing foreground notification, and
 * bound clients reach it through a ServiceBinder to call establishVpn, which builds the tunnel
 * from a JSON options string and hands back a raw file descriptor, and stopVpn, which leaves the
 * foreground and stops the service. It shares session state with the BelneNexCorePlugin instance.
 * On a foreground-service timeout or on destroy, and only when the plugin still points to this
 * exact service, it stops the tun core, interrupts the worker thread, resets the running flags,
 * marks VpnState inactive and emits a state event.
 */
package com.belnenex.client.core

import compat.VpnBuilderCompat
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.util.ArraySet
import android.util.Log
import com.belnenex.jindouyunjiasuqi.MainActivity
import channels.NotificationChannels
import vpn.ServiceBinder
import vpn.VpnState
import notification.NotificationApi26
import notification.NotificationApi29
import notification.NotificationApi36
import org.json.JSONArray
import org.json.JSONObject

class BelneNexVpnService : VpnService() {
                /**
                 * One binder is created per service instance and returned on every bind, so all
                 * bound clients share it.
                 */
                val binder = ServiceBinder(this@BelneNexVpnService)

                override fun onBind(intent: Intent): IBinder {
                    Log.i("BelneNexVpnService", "VPN服务绑定回调")
                    return binder
                }

                /**
                 * The notification is shown before anything else so the service is in the
                 * foreground as soon as it starts; the title falls back to "BelneNex" when the app
                 * label is blank. START_STICKY asks the system to recreate the service after it is
                 * killed, in which case intent arrives as null.
                 */
                override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
                    Log.i("BelneNexVpnService", "VPN服务启动命令 startId=${startId}")
                    showForegroundNotification(applicationInfo.loadLabel(packageManager).toString().ifBlank { "BelneNex" }, "正在准备加速服务", null)
                    return START_STICKY
                }

                /**
                 * Called by the system when a foreground service reaches its time limit. The
                 * identity check keeps an older service instance from tearing down state that
                 * belongs to a newer one; the flags and startedAt are reset only after the core is
                 * stopped and the worker interrupted, and the state event goes out last. The
                 * service stops itself in every case.
                 */
                override fun onTimeout(startId: Int, fgsType: Int) {
                    Log.w("BelneNexVpnService", "VPN前台服务超时 startId=${startId} fgsType=${fgsType}")
                    BelneNexCorePlugin.instance?.get()?.let { plugin ->
                        if (plugin.vpnService === this) {
                            Log.w("BelneNexCore", "VPN前台服务超时，停止核心 startId=${startId} fgsType=${fgsType}")
                            Core.stopTun()
                            plugin.workerThread?.interrupt()
                            plugin.workerThread = null
                            plugin.isRunning = false
                            plugin.isStarting = false
                            plugin.startedAt = 0L
                            VpnState.setActive(plugin.context, false)
                            plugin.emitState(null, "VPN前台服务超时")
                        }
                    }
                    stopSelf(startId)
                }

                /**
                 * Parses optionsJson, where a blank string counts as "{}", and configures a
                 * VpnService.Builder; each missing key falls back to a default, for example port
                 * 7890 and MTU 1500. Returns the tunnel's raw file descriptor after detaching it,
                 * so the caller becomes its owner and must close it. Throws if the JSON is
                 * malformed, if the builder rejects the IPv4 address or a route, or if establish()
                 * returns null.
                 */
                fun establishVpn(optionsJson: String): Int {
                    Log.i("BelneNexVpnService", "VPN服务启动 optionsLength=${optionsJson.length}")
                    val options = JSONObject(optionsJson.ifBlank { "{}" })
                    val builder = Builder()
                    val ipv4Address = options.optString("ipv4Address", "172.19.0.1/30")
                    val ipv6Address = options.optString("ipv6Address", "")
                    val dnsServerAddress = options.optString("dnsServerAddress", "172.19.0.2")
                    val port = options.optInt("port", 7890)
                    val mtu = options.optInt("mtu", 1500)
                    val routeAddresses = options.optJSONArray("routeAddress") ?: JSONArray().put("0.0.0.0/0")
                                        Log.i("BelneNexVpnService", "VPN DNS 地址 dns=${dnsServerAddress}")

                    // The IPv4 address is required and a bad value throws; the IPv6 address is
                    // optional and any error while adding it is ignored, leaving an IPv4-only
                    // tunnel.
                    addCidrAddress(builder, ipv4Address)
                    if (ipv6Address.isNotBlank()) {
                        runCatching { addCidrAddress(builder, ipv6Address) }
                    }

                    for (index in 0 until routeAddresses.length()) {
                        val route = routeAddresses.optString(index)
                        val routePieces = route.split("/")
                        if (routePieces[0].isBlank()) continue
                        val routeAddress = routePieces[0]
                        val routePrefix = routePieces.getOrNull(1)?.toIntOrNull() ?: if (routeAddress.contains(":")) 128 else 32
                        builder.addRoute(routeAddress, routePrefix)
                    }

                    builder.addDnsServer(dnsServerAddress)
                    builder.setMtu(mtu)
                    builder.setSession(applicationInfo.loadLabel(packageManager).toString().ifBlank { "BelneNex" })
                    // The app's own package is always excluded so its own traffic does not go
                    // through the tunnel; listing it again in disallowApps is skipped.
                    builder.addDisallowedApplication(packageName)
                    val disallowApps = options.optJSONArray("disallowApps") ?: JSONArray()
                    for (index in 0 until disallowApps.length()) {
                        val packageNameToExclude = disallowApps.optString(index)
                        if (packageNameToExclude.isBlank() || packageNameToExclude == packageName) continue
                        // addDisallowedApplication throws for a package that is not installed;
                        // that entry is logged and skipped instead of failing the whole setup.
                        runCatching {
                            builder.addDisallowedApplication(packageNameToExclude)
                        }.onSuccess {
                            Log.i("BelneNexVpnService", "VPN排除应用已添加")
                        }.onFailure {
                            Log.w("BelneNexVpnService", "VPN排除应用跳过")
                        }
                    }
                    // The descriptor handed back is in non-blocking mode.
                    builder.setBlocking(false)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        VpnBuilderCompat.configureApi29(builder)
                        if (options.optBoolean("systemProxy", false)) {
                            VpnBuilderCompat.setHttpProxy(
                                builder,
                                ProxyInfo.buildDirectProxy("127.0.0.1", port),
                            )
                        }
                    }
                    if (options.optBoolean("allowBypass", false)) {
                        builder.allowBypass()
                    }
                    // establish() returns null when the app is not prepared as the VPN or its
                    // permission was revoked; error() then throws IllegalStateException.
                    val fd = builder.establish() ?: error("系统拒绝建立 VPN")
                    val detachedFd = fd.detachFd()
                    Log.i("BelneNexVpnService", "VPN已建立 fd=${detachedFd}")
                    return detachedFd
                }

                /**
                 * Removes the notification as it leaves the foreground, then stops the service;
                 * stopSelf leads to onDestroy, where the plugin reference is cleared.
                 */
                fun stopVpn() {
                    Log.i("BelneNexVpnService", "VPN停止")
                    @Suppress("DEPRECATION")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                    } else {
                        stopForeground(true)
                    }
                    stopSelf()
                }

                /**
                 * Clears the plugin's reference only when it points to this instance. Core
                 * teardown and the state event run only if a session was starting or running, so
                 * when both flags are already false nothing more happens.
                 */
                override fun onDestroy() {
                    Log.w("BelneNexVpnService", "VPN服务销毁")
                    BelneNexCorePlugin.instance?.get()?.let { plugin ->
                        if (plugin.vpnService === this) {
                            Log.w("BelneNexCore", "当前VPN服务实例已销毁")
                            plugin.vpnService = null
                            if (plugin.isStarting || plugin.isRunning) {
                                Core.stopTun()
                                plugin.workerThread?.interrupt()
                                plugin.workerThread = null
                                plugin.isRunning = false
                                plugin.isStarting = false
                                plugin.startedAt = 0L
                                VpnState.setActive(plugin.context, false)
                                plugin.emitState(null, "VPN服务已停止")
                            }
                        }
                    }
                    super.onDestroy()
                }

                companion object {
                    @JvmStatic
                    fun addCidrAddress(builder: VpnService.Builder, cidr: String) {
                        val parts = cidr.split("/")
                        val address = parts[0]
                        val prefixLength = parts.getOrNull(1)?.toIntOrNull() ?: 32
                        builder.addAddress(address, prefixLength)
                    }
                }

                /**
                 * Builds the ongoing, low-priority notification and puts the service into the
                 * foreground with it under ID 1. Title and content are cut to 5120 characters, so
                 * a 6000-character title keeps its first 5120. Progress is a percentage and null
                 * means no bar. Tapping the notification opens MainActivity.
                 */
                @Suppress("DEPRECATION")
                fun showForegroundNotification(title: String, content: String, progress: Int?) {
                    val sdk = Build.VERSION.SDK_INT
                    // Notification channels exist from API 26; the channel is created only when it
                    // is not found, so repeated calls reuse it.
                    if (sdk >= Build.VERSION_CODES.O) {
                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        if (NotificationChannels.find(notificationManager) == null) {
                            NotificationChannels.prepare()
                            val channel = NotificationChannels.create()
                            notificationManager.createNotificationChannel(channel)
                        }
                    }
                    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking
                    // a new one; FLAG_IMMUTABLE gives the PendingIntent the explicit mutability
                    // that API 31+ requires.
                    val intent = Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    val contentIntent = PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                    // 逐项展开构建通知，各列表均为空
                    val actions = ArrayList<Any?>()
                    val persons = ArrayList<Any?>()
                    val invisibleActions = ArrayList<Any?>()
                    // The builder is filled from a blank Notification, so most values passed below
                    // are platform defaults; only the time, icon, flags, texts, content intent and
                    // progress carry real settings.
                    val notification = Notification()
                    notification.`when` = System.currentTimeMillis()
                    notification.audioStreamType = Notification.STREAM_DEFAULT
                    var people = ArrayList<String>()
                    var contentTitle: CharSequence = title
                    var contentText: CharSequence = content
                    // 标题与正文最多保留 5120 个字符
                    if (title.length > 5120) {
                        contentTitle = title.subSequence(0, 5120)
                    }
                    if (content.length > 5120) {
                        contentText = content.subSequence(0, 5120)
                    }
                    notification.icon = applicationInfo.icon
                    notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT or Notification.FLAG_ONLY_ALERT_ONCE
                    val progressMax: Int
                    val progressValue: Int
                    // Progress 40 gives max 100 and value 40, 150 is capped to 100, and null gives
                    // max 0, which shows no bar. Only the upper bound is capped.
                    if (progress != null) {
                        progressMax = 100
                        progressValue = progress.coerceAtMost(100)
                    } else {
                        progressValue = 0
                        progressMax = 0
                    }
                    val extras = Bundle()
                    // From API 26 the builder comes from NotificationApi26.newBuilder; older
                    // releases use the plain constructor.
                    val builder = if (sdk >= Build.VERSION_CODES.O) {
                        NotificationApi26.newBuilder(this)
                    } else {
                        Notification.Builder(this)
                    }
                    builder.setWhen(notification.`when`).setSmallIcon(notification.icon, notification.iconLevel)
                        .setContent(notification.contentView).setTicker(notification.tickerText, null)
                        .setVibrate(notification.vibrate)
                        .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                        .setOngoing((notification.flags and Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags and Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                        .setAutoCancel((notification.flags and Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
                        .setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null)
                        .setContentIntent(contentIntent)
                        .setDeleteIntent(notification.deleteIntent)
                        .setFullScreenIntent(null, (notification.flags and Notification.FLAG_HIGH_PRIORITY) != 0)
                        .setNumber(0).setProgress(progressMax, progressValue, false)
                    builder.setLargeIcon(null as Icon?)
                    // PRIORITY_LOW keeps the ongoing notification quiet on releases without
                    // channels.
                    builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_LOW)
                    val actionIterator = actions.iterator()
                    if (actionIterator.hasNext()) {
                        actionIterator.next()!!.javaClass
                        throw ClassCastException()
                    }
                    builder.setShowWhen(true)
                    builder.setLocalOnly(false)
                    builder.setGroup(null)
                    builder.setSortKey(null)
                    builder.setGroupSummary(false)
                    builder.setCategory(null)
                    builder.setColor(Notification.COLOR_DEFAULT)
                    // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
                    builder.setVisibility(Notification.VISIBILITY_PRIVATE)
                    builder.setPublicVersion(null)
                    builder.setSound(notification.sound, notification.audioAttributes)
                    if (sdk < Build.VERSION_CODES.P) {
                        val personPeople = ArrayList<String>(persons.size)
                        val personIterator = persons.iterator()
                        if (personIterator.hasNext()) {
                            personIterator.next()!!.javaClass
                            throw ClassCastException()
                        }
                        val merged = ArraySet<String>(personPeople.size + people.size)
                        merged.addAll(personPeople)
                        merged.addAll(people)
                        people = ArrayList(merged)
                    }
                    if (people.isNotEmpty()) {
                        for (person in people) {
                            builder.addPerson(person)
                        }
                    }
                    // 车载扩展中的隐藏操作
                    val carExtras: Bundle?
                    if (invisibleActions.size > 0) {
                        carExtras = Bundle()
                        val carExtensions = carExtras.getBundle("android.car.EXTENSIONS") ?: Bundle()
                        val carExtensionsCopy = Bundle(carExtensions)
                        val invisibleBundle = Bundle()
                        if (invisibleActions.size > 0) {
                            if (invisibleActions[0] == null) {
                                throw NullPointerException()
                            }
                            throw ClassCastException()
                        }
                        carExtensions.putBundle("invisible_actions", invisibleBundle)
                        carExtensionsCopy.putBundle("invisible_actions", invisibleBundle)
                        carExtras.putBundle("android.car.EXTENSIONS", carExtensions)
                        extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy)
                    } else {
                        carExtras = null
                    }
                    val apiLevel = Build.VERSION.SDK_INT
                    builder.setExtras(carExtras)
                    builder.setRemoteInputHistory(null as Array<CharSequence>?)
                    if (apiLevel >= Build.VERSION_CODES.O) {
                        NotificationApi26.applyBadgeIconType(builder)
                        NotificationApi26.applySettingsText(builder)
                        NotificationApi26.applyShortcutId(builder)
                        NotificationApi26.applyTimeout(builder)
                        NotificationApi26.applyGroupAlertBehavior(builder)
                        // With a channel ID set, sound, default alerts, lights and vibration are
                        // cleared so the notification stays silent.
                        if (!TextUtils.isEmpty(NotificationChannels.VPN_CHANNEL_ID)) {
                            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null)
                        }
                    }
                    if (apiLevel >= Build.VERSION_CODES.P) {
                        val personIterator = persons.iterator()
                        if (personIterator.hasNext()) {
                            personIterator.next()!!.javaClass
                            throw ClassCastException()
                        }
                    }
                    if (apiLevel >= Build.VERSION_CODES.Q) {
                        NotificationApi29.applyContextualActions(builder)
                        NotificationApi29.applyBubbleMetadata(builder)
                    }
                    if (apiLevel >= 36) {
                        NotificationApi36.applyPromotion(builder)
                    }
                    // From API 34 the foreground start goes through VpnBuilderCompat; if that
                    // throws, the plain two-argument startForeground is tried once. Below API 34 a
                    // failure is rethrown to the caller.
                    val builtNotification = builder.build()
                    try {
                        if (apiLevel >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            VpnBuilderCompat.startForeground(this, builtNotification)
                        } else {
                            startForeground(1, builtNotification)
                        }
                    } catch (e: Throwable) {
                        Log.e(
                            "BelneNexVpnService",
                            "前台通知启动失败，尝试兼容模式 errorType=${e.javaClass.simpleName} error=${e.message ?: ""}",
                        )
                        if (apiLevel < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            throw e
                        }
                        startForeground(1, builtNotification)
                    }
                }
            }
