/*
 * Looks up NotificationManagerCompat for the given context; the keep-alive service uses it to
 * check whether notifications are enabled after a restart.
 */
package cn.quatatix.flowmix.service

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * 通知辅助类
 */
class NotificationHelper(private val context: Context) {

    fun notificationManager(): NotificationManagerCompat = NotificationManagerCompat.from(context)
}
