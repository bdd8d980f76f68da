package com.dalravel.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * The channels SenderPush and the live service post to, named in the stored locale. Creating an
 * existing channel again only renames it.
 */
fun createLaheChannels(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val copy = localizedContext(context, NotificationStorage(context).locale)
    context.getSystemService(NotificationManager::class.java).createNotificationChannels(
        listOf(
            NotificationChannel("lahe_live", copy.getString(R.string.lahe_channel_live), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("lahe_messages", copy.getString(R.string.lahe_channel_messages), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel("lahe_attention", copy.getString(R.string.lahe_channel_attention), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel("lahe_scheduled", copy.getString(R.string.lahe_channel_scheduled), NotificationManager.IMPORTANCE_DEFAULT),
        ),
    )
}
