package com.sellero.health

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

/**
 * Runs the service in the foreground of [type] under notification [id]: an ongoing notice, [title]
 * and [text], on a quiet channel of that title.
 */
internal fun Service.startForegroundNotice(id: Int, channel: String, icon: Int, title: String, text: String, type: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannel(channel, title, NotificationManager.IMPORTANCE_LOW)
        )
    }
    val notification = NotificationCompat.Builder(this, channel)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .build()
    ServiceCompat.startForeground(this, id, notification, type)
}
