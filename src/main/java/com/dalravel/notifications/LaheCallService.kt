/*
 * Keeps a microphone-type foreground service and a partial wake lock running, and tells one caller
 * once whether both started. start stores the caller's callback in pendingStart and launches the
 * service. onStartCommand checks permission, posts the ongoing notification, takes the wake lock
 * and passes the outcome to report, which consumes the callback. onDestroy releases the lock and
 * removes the notification.
 */
package com.dalravel.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

class LaheCallService : Service() {
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Checked again here as well as in start: without RECORD_AUDIO the service reports failure and
    // stops before it reaches the foreground.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      report(false)
      stopSelf()
      return START_NOT_STICKY
    }

    val copy = localizedContext(this, NotificationStorage(this).locale)
    // A missing or blank title extra falls back to the localized default title.
    val title = intent?.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() }
      ?: copy.getString(R.string.lahe_call_title)

    createChannel(copy)
    try {
      startForegroundCompat(copy, title)
    } catch (_: Exception) {
      report(false)
      stopSelf()
      return START_NOT_STICKY
    }
    acquireWakeLock()
    // Success means the foreground start went through and the wake lock is actually held.
    report(wakeLock?.isHeld == true)
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    wakeLock?.takeIf { it.isHeld }?.release()
    wakeLock = null
    @Suppress("DEPRECATION")
    stopForeground(true)
    super.onDestroy()
  }

  private fun startForegroundCompat(copy: Context, title: String) {
    val notification = builder()
      .setSmallIcon(R.drawable.ic_lahe_notification)
      .setContentTitle(title)
      .setContentText(copy.getString(R.string.lahe_call_text))
      .setContentIntent(openApp())
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_CALL)
      .build()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
      )
      return
    }

    @Suppress("DEPRECATION")
    startForeground(NOTIFICATION_ID, notification)
  }

  @Suppress("DEPRECATION")
  private fun builder(): Notification.Builder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID)
    else Notification.Builder(this)

  private fun acquireWakeLock() {
    // Skipping while held keeps the existing lock reachable, so onDestroy can still release it.
    if (wakeLock?.isHeld == true) return
    wakeLock =
      (getSystemService(POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
        .apply {
          // Not reference counted, so the single release in onDestroy frees it however often
          // acquire ran.
          setReferenceCounted(false)
          acquire()
        }
  }

  private fun report(started: Boolean) {
    // Clear the pending callback before invoking so it fires at most once.
    val callback = pendingStart
    pendingStart = null
    callback?.invoke(started)
  }

  private fun openApp(): PendingIntent {
    val intent =
      packageManager.getLaunchIntentForPackage(packageName)
        ?: Intent(Intent.ACTION_VIEW, Uri.parse("rakazo://"))
    // Brings an existing activity to the front instead of stacking a new copy.
    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    return PendingIntent.getActivity(
      this,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun createChannel(copy: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Low importance keeps the ongoing notification silent, and creating the same channel id again
    // does no harm.
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(CHANNEL_ID, copy.getString(R.string.lahe_call_channel), NotificationManager.IMPORTANCE_LOW)
    )
  }

  companion object {
    private const val CHANNEL_ID = "lahe_call"
    private const val NOTIFICATION_ID = 1102
    private const val EXTRA_TITLE = "com.dalravel.notifications.CALL_TITLE"
    private const val WAKE_LOCK_TAG = "rakazo:call"
    /**
     * Holds at most one caller's callback: start sets it and report or stop clears it, so a second
     * start replaces a result that has not been reported yet.
     */
    private var pendingStart: ((Boolean) -> Unit)? = null

    fun start(context: Context, title: String, onResult: (Boolean) -> Unit) {
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        onResult(false)
        return
      }

      pendingStart = onResult
      val intent = Intent(context, LaheCallService::class.java).putExtra(EXTRA_TITLE, title)
      val started =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
            true
          }
          .getOrDefault(false)

      // If the service could not be started, the stored callback is cleared and the caller gets
      // false directly.
      if (!started) {
        pendingStart = null
        onResult(false)
      }
    }

    fun stop(context: Context) {
      // Clearing first drops any result that has not been reported yet.
      pendingStart = null
      context.stopService(Intent(context, LaheCallService::class.java))
    }
  }
}
