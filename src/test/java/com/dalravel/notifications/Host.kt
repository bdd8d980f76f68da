package com.dalravel.notifications

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.os.Looper
import android.os.Process
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The host's part: what the Expo runtime, Firebase and Android do with this project's code. */
class Host {
  val app: Application = RuntimeEnvironment.getApplication()
  val notifications: NotificationManager = app.getSystemService(NotificationManager::class.java)
  private val running = mutableMapOf<String, ServiceController<Service>>()

  /** Loads a module as the Expo runtime does, with the application as its context. */
  fun load(module: Module, onEvent: (String) -> Unit = {}): ModuleDefinitionData {
    module.appContext = AppContext(app)
    module.onEvent = { name, _ -> onEvent(name) }
    return module.definition()
  }

  /** Destroys the services the code stopped and runs those it asked for, as Android would. */
  @Suppress("UNCHECKED_CAST")
  fun runServices(): Map<String, Service> {
    val shadow = shadowOf(app)
    generateSequence { shadow.nextStoppedService }.forEach { running.remove(it.component!!.shortClassName)?.destroy() }
    generateSequence { shadow.nextStartedService }.forEach { intent ->
      val name = intent.component!!.shortClassName
      running.getOrPut(name) {
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
      }.withIntent(intent).startCommand(0, 0)
    }
    idle()
    return running.mapValues { it.value.get() }
  }

  /** Delivers a push as Firebase does; the service keeps what it handed to Expo. */
  fun push(body: JSONObject) =
    Robolectric.buildService(LaheMessagingService::class.java).create().get()
      .apply { onMessageReceived(RemoteMessage(mapOf("body" to body.toString()))) }

  /** Opens the activity a notification's intent names, as Android does when it is tapped. */
  fun open(intent: PendingIntent) =
    Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(intent).savedIntent).setup().get()

  /** The user leaves the app: its process goes to the background. */
  fun background() = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
    listOf(RunningAppProcessInfo().apply { pid = Process.myPid(); importance = RunningAppProcessInfo.IMPORTANCE_CACHED }),
  )

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Waits up to ten seconds for work on other threads, running the main looper meanwhile. */
  fun until(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
      if (System.currentTimeMillis() > end) return false
      Thread.sleep(20)
      idle()
    }
    return true
  }

  /** An incoming call as the server describes it, expiring in the given number of seconds. */
  fun call(id: String, botName: String, seconds: Int = 60): JSONObject =
    JSONObject().put("callId", id).put("botName", botName).put(
      "expiresAt",
      SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(System.currentTimeMillis() + seconds * 1000L)),
    )

  /** A run as the server describes it. */
  fun run(
    id: String,
    status: String,
    botId: String = "bot-1",
    spaceId: String = "space-1",
    groupId: String? = null,
    trigger: String = "message",
    notificationsEnabled: Boolean = true,
  ) = RunRecord(id, spaceId, botId, "Ada", groupId, groupId?.let { "Team $it" }, "thread-$id", status, "Plan the trip", trigger, notificationsEnabled)

  /** A PDF with a page of each size in points, each page black in its lower left quarter. */
  fun pdf(vararg sizes: Pair<Float, Float>): File = File.createTempFile("lahe", ".pdf").apply {
    deleteOnExit()
    PDDocument().use { document ->
      for ((width, height) in sizes) {
        val page = PDPage(PDRectangle(width, height)).also(document::addPage)
        PDPageContentStream(document, page).use { it.addRect(0f, 0f, width / 2, height / 2); it.fill() }
      }
      document.save(this)
    }
  }

  /** Places a view in an activity's window, where Android lays it out. */
  fun show(view: View) = Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
}
