/*
 * Posts one chat-message notification whose tap opens MainActivity on the chat tab. It first
 * passes a chain of gates, each ending the call with only a log line: the in-app switch,
 * POST_NOTIFICATIONS on API 33+, the system-wide switch, and on API 26+ the importance of the
 * channel. ensureNotificationChannel builds the channel whose id channelId derives from the sound
 * and vibration switches, and showNotification calls it itself when that channel is missing. Every
 * post uses notification id 2001 and request code 1001, so a new message replaces the one already
 * shown. Do-not-disturb is only logged and never blocks a post.
 */
package com.syrilia.chat.im

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.syrilia.chat.MainActivity
import com.syrilia.chat.NotificationSettingsManager
import com.syrilia.chat.R

/**
 * Keeps no state of its own between calls besides the context and settings manager, and the
 * switches are read again on every call, so a setting changed between posts takes effect on the
 * next one.
 */
class ImNotificationManager(private val ctx: Context) {
    private val settingsManager = NotificationSettingsManager.getInstance(ctx)
    /**
     * number goes to setNumber. A null or blank openPeerId or openGroupId adds no target extras,
     * so the tap opens only the chat tab.
     */
    fun showNotification(title: String, content: String, number: Int, openPeerId: String?, openGroupId: String?) {
    // ✅ 检查应用内通知开关
        if (!settingsManager.getNotificationEnabled()) {
            android.util.Log.d("ImNotification", "⚠️ 应用内通知已关闭，跳过通知")
            return
        }
        
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // ✅ Android 13 (API 33)+ 需要检查运行时权限
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            
            if (!hasPermission) {
                android.util.Log.w("ImNotification", "⚠️ Android ${android.os.Build.VERSION.SDK_INT}: 无POST_NOTIFICATIONS权限，无法显示通知")
                return
            }
        }
        
        // Runs after the permission gate, so on API 33+ a missing permission logs that reason and
        // not this one.
        val notificationsEnabled = nm.areNotificationsEnabled()
        android.util.Log.d("ImNotification", "系统通知总开关: ${if (notificationsEnabled) "开启" else "关闭"}")
        
        if (!notificationsEnabled) {
            android.util.Log.w("ImNotification", "⚠️ Android ${android.os.Build.VERSION.SDK_INT}: 系统通知已关闭，请在设置中开启通知")
            return
        }
        
        // ✅ 检查是否有勿扰模式开启（可能导致通知不显示）
        val currentFilter = nm.currentInterruptionFilter
        android.util.Log.d("ImNotification", "勿扰模式状态: $currentFilter (1=ALL, 2=PRIORITY, 3=NONE, 4=ALARMS)")
        // Only INTERRUPTION_FILTER_NONE draws a warning, and even then the post goes ahead; the
        // system decides what do-not-disturb hides.
        if (currentFilter == android.app.NotificationManager.INTERRUPTION_FILTER_NONE) {
            android.util.Log.w("ImNotification", "⚠️ 勿扰模式已开启（完全静音），通知可能不会显示")
        }
        
        // ✅ Android 8.0+ 需要检查通知渠道是否被禁用
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channelId = channelId()
            val channel = nm.getNotificationChannel(channelId)
            
            // A missing channel is recreated and the post goes ahead; a changed sound or vibration
            // switch names a new channel, created here. The importance check is not repeated on
            // the new channel.
            if (channel == null) {
                android.util.Log.e("ImNotification", "⚠️ 通知渠道不存在，尝试重新创建")
                ensureNotificationChannel()
                val newChannel = nm.getNotificationChannel(channelId)
                android.util.Log.d("ImNotification", "重新创建后渠道状态: ${newChannel?.importance}")
            } else {
                android.util.Log.d("ImNotification", "✅ 通知渠道存在，重要性级别: ${channel.importance}")
                // ✅ 详细检查渠道设置
                android.util.Log.d("ImNotification", "通知渠道详情:")
                android.util.Log.d("ImNotification", "  - name: ${channel.name}")
                android.util.Log.d("ImNotification", "  - importance: ${channel.importance} (4=HIGH)")
                android.util.Log.d("ImNotification", "  - sound: ${channel.sound}")
                android.util.Log.d("ImNotification", "  - vibration: ${channel.shouldVibrate()}")
                android.util.Log.d("ImNotification", "  - lights: ${channel.shouldShowLights()}")
                android.util.Log.d("ImNotification", "  - badge: ${channel.canShowBadge()}")
                android.util.Log.d("ImNotification", "  - canBypassDnd: ${channel.canBypassDnd()}")
                
                // ✅ 检查渠道是否被禁用
                if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
                    android.util.Log.w("ImNotification", "⚠️ 通知渠道已被禁用，请在设置中开启")
                    return
                }
            }
        }
        
        // Foreground means any running process whose name equals the package name with
        // IMPORTANCE_FOREGROUND. A null process list or any exception counts as background. The
        // result feeds only the log line below.
        val isAppInForeground = try {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val appProcesses = am.runningAppProcesses
            appProcesses?.any { it.processName == ctx.packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND } ?: false
        } catch (e: Exception) {
            false
        }
        
        android.util.Log.d("ImNotification", "✅ 准备发送通知: $title - $content")
        android.util.Log.d("ImNotification", "应用状态: ${if (isAppInForeground) "前台运行" else "后台运行"}")
        
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP reuses an
        // existing MainActivity by clearing activities above it.
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_tab", "chat")
            if (!openPeerId.isNullOrBlank()) {
                putExtra("chat_subtab", 0)
                putExtra("open_peer_id", openPeerId)
            }
            // Runs after the peer block, so when both ids are set chat_subtab ends as 2 while both
            // open_peer_id and open_group_id stay in the extras. With openPeerId "a" and
            // openGroupId "g": subtab 2, peer "a", group "g".
            if (!openGroupId.isNullOrBlank()) {
                putExtra("chat_subtab", 2)
                putExtra("open_group_id", openGroupId)
            }
        }
        
        // The fixed request code 1001 matches the same PendingIntent on every call, and
        // FLAG_UPDATE_CURRENT overwrites its extras, so the tap always follows the latest
        // message's target. FLAG_IMMUTABLE is required when targeting API 31+.
        val pi = PendingIntent.getActivity(
            ctx, 1001, 
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // ✅ Android 8.0+ 必须使用 NotificationChannel ID
        val b = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel id must match the one created in ensureNotificationChannel.
            Notification.Builder(ctx, channelId())
        } else {
            Notification.Builder(ctx)
        }
        
        // ✅ 加载应用图标作为large icon（注意：large icon可能比small icon大）
        val largeIconBitmap = try {
            // decodeResource returns null instead of throwing when the resource can't be decoded
            // to a bitmap; the catch handles other failures. Either way setLargeIcon then receives
            // null.
            val bitmap = BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_launcher_foreground)
            android.util.Log.d("ImNotification", "✅ 应用图标加载成功: ${bitmap?.width}x${bitmap?.height}")
            bitmap
        } catch (e: Exception) {
            android.util.Log.e("ImNotification", "❌ 应用图标加载失败: ${e.message}")
            null
        }
        
        b.setContentTitle(title)
         .setContentText(content)
         .setSmallIcon(R.drawable.ic_notification)
         .setLargeIcon(largeIconBitmap)  // ✅ 设置large icon（应用图标）
         .setAutoCancel(true)
         .setContentIntent(pi)
         .setNumber(number)
         .setWhen(System.currentTimeMillis()) // ✅ 设置显示时间
         .setShowWhen(true) // ✅ 显示时间
         .setOnlyAlertOnce(false) // ✅ 每次都提醒
         .setVisibility(Notification.VISIBILITY_PUBLIC) // ✅ 锁屏显示
         .setColor(0xFF2196F3.toInt()) // ✅ 设置颜色（小圆圈背景色）
        
        // ✅ 全屏意图复用内容意图，highPriority=false
        b.setFullScreenIntent(pi, false)
        
        // ✅ 根据通知设置配置声音和震动
        // Android 8.0+ 使用渠道控制声音和震动，这里只设置部分属性
        // 低于 Android 8.0 需要在这里设置
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_MAX)
            
            // Builds a DEFAULT_* bitmask; with sound on and vibration off it is DEFAULT_LIGHTS or
            // DEFAULT_SOUND, so the device default sound plays with no vibration.
            var defaults = Notification.DEFAULT_LIGHTS
            // ✅ 根据用户设置决定是否播放声音
            if (settingsManager.getSoundEnabled()) {
                defaults = defaults or Notification.DEFAULT_SOUND
            }
            // ✅ 根据用户设置决定是否震动
            if (settingsManager.getVibrationEnabled()) {
                defaults = defaults or Notification.DEFAULT_VIBRATE
            }
            b.setDefaults(defaults)
            if (settingsManager.getVibrationEnabled()) {
                // Set after setDefaults; the explicit pattern waits 0 ms, vibrates 300, pauses 200
                // and vibrates 300 again.
                b.setVibrate(longArrayOf(0, 300, 200, 300))
            }
        } else {
            // Android 8.0+ 必须在 NotificationChannel 中配置声音和震动
            // 这里设置优先级即可
            b.setPriority(Notification.PRIORITY_MAX)
            
            // ✅ 根据用户设置执行声音（虽然渠道已设置，但这里也考虑用户设置）
            if (!settingsManager.getSoundEnabled()) {
                // 如果用户关闭了声音，不设置声音
                b.setSound(null)
            } else {
                // 用户开启了声音，使用默认声音
                b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }
        }

        // ✅ 设置通知类别为 CATEGORY_MESSAGE
        b.setCategory(Notification.CATEGORY_MESSAGE)
        
        // ✅ 使用 MessagingStyle 展示消息
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // The sender and conversation title are both the notification title, and the style
            // holds a single message, so each post shows only the latest content, stamped with the
            // current time.
            val person = Person.Builder()
                .setName(title)
                .setImportant(true)
                .build()
            val messagingStyle = Notification.MessagingStyle(person)
                .setConversationTitle(title)
                .addMessage(content, System.currentTimeMillis(), person)
            b.setStyle(messagingStyle)
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Sets the same id the builder was created with, because channelId() reads the
            // switches again; it only differs if a switch changes during this call.
            b.setChannelId(channelId())
            // ✅ 设置通知徽标类型
            b.setBadgeIconType(Notification.BADGE_ICON_SMALL)
            b.setTimeoutAfter(0) // 不自动取消
        }

        val n = b.build()
        // An exception from notify is logged and swallowed, so the caller never learns the post
        // failed.
        try {
            nm.notify(2001, n)
            android.util.Log.d("ImNotification", "✅ 通知已发送 notify() 调用成功")
            
            // ✅ 验证通知是否真的显示在通知栏
            val activeNotifications = nm.getActiveNotifications()
            android.util.Log.d("ImNotification", "当前活跃通知数量: ${activeNotifications.size}")
            val ourNotification = activeNotifications.find { it.id == 2001 }
            if (ourNotification != null) {
                android.util.Log.d("ImNotification", "✅ 通知已在通知栏中显示")
                android.util.Log.d("ImNotification", "  - tag: ${ourNotification.tag}")
                android.util.Log.d("ImNotification", "  - key: ${ourNotification.key}")
            } else {
                android.util.Log.w("ImNotification", "⚠️ 通知未在通知栏中找到！可能被系统拦截")
            }
        } catch (e: Exception) {
            android.util.Log.e("ImNotification", "❌ 发送通知失败: ${e.message}", e)
        }
    }

    /**
     * From API 26 the channel, not the builder, decides sound and vibration, and an app cannot
     * change them on an existing channel, so each choice of the two switches has its own channel.
     */
    private fun channelId(): String =
        "im_msgs_v2" + (if (settingsManager.getSoundEnabled()) "" else "_silent") + (if (settingsManager.getVibrationEnabled()) "" else "_still")

    /**
     * Must run before the first post on API 26+, as a notification on a channel that doesn't exist
     * is not shown. Below API 26 it does nothing, since the builder itself carries sound and
     * vibration there.
     */
    fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = channelId()
            
            // ✅ 已有渠道时先删除，再重新创建
            val oldChannel = nm.getNotificationChannel(channelId)
            // Deletes an existing channel with the current id before creating it again, so a call
            // replaces a channel already present.
            if (oldChannel != null) {
                nm.deleteNotificationChannel(channelId)
                android.util.Log.d("ImNotification", "删除旧通知渠道，准备重新创建")
            }
            
            // IMPORTANCE_HIGH lets the notification make sound and appear as a heads-up; the user
            // can lower it later, which the gate in showNotification then checks.
            val channel = NotificationChannel(
                channelId, 
                "聊天消息", 
                NotificationManager.IMPORTANCE_HIGH  // ✅ 高优先级
            )
            channel.description = "即时消息通知 - 重要消息提醒"
            channel.setShowBadge(true)  // ✅ 显示角标
            // Follows the same vibration switch that chose the channel id, so the "_still" channel
            // is always created without vibration.
            channel.enableVibration(settingsManager.getVibrationEnabled())  // ✅ 按设置震动
            channel.enableLights(true)  // ✅ 启用灯光
            channel.lightColor = 0xFF0000FF.toInt()  // ✅ 设置灯光颜色
            // A pattern turns vibration on again, so none is set when the switch is off.
            channel.vibrationPattern = if (settingsManager.getVibrationEnabled()) longArrayOf(0, 300, 200, 300) else null  // ✅ 设置震动模式
            channel.setBypassDnd(false)  // 不绕过勿扰模式（遵循用户设置）
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC  // ✅ 锁屏可见
            
            // ✅ 设置通知声音
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)  // ✅ 即时通讯通知用途
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // A null uri makes the channel silent; this matches the "_silent" suffix of the id, so
            // channels that share an id always agree on sound.
            channel.setSound(if (settingsManager.getSoundEnabled()) soundUri else null, audioAttributes)
            
            // Creating a channel again with an id that already exists only updates its name and
            // description; the deletion above is what lets the other settings here apply.
            nm.createNotificationChannel(channel)
            android.util.Log.d("ImNotification", "✅ 通知渠道已创建/确认（高优先级）")
        }
    }
}
