/*
 * Runs the module's calls from the JavaScript app, Firebase's pushes and Android's side in a
 * Robolectric runtime, printing each step as "label -> value" rather than asserting on it. Each
 * test builds on one Host, which loads modules, delivers pushes, opens activities and runs the
 * services the code asked for. The notifications test goes through calls, pushes and settings in
 * one order. The liveConnection test drives the live polling service against LaheServer's runs.
 * The pdfView test loads a three-page PDF into the view, taps it, then sends it a missing file.
 */
package com.dalravel.notifications

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import com.dalravel.pdfview.LahePdfViewModule
import expo.modules.kotlin.AppContext
import java.time.Duration
import android.widget.TextView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: the JavaScript app's calls, Firebase's pushes and Android's part, as the host makes
 * them, with what comes back printed. Started by the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val host = Host()

  private fun show(label: String, value: Any?) = println("$label -> $value")

  /**
   * Reads the title and text from the notification's extras, so the printout shows what the user
   * would see and which channel it went to.
   */
  private fun Notification.describe() =
    "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)} | channel=$channelId"

  /**
   * Null when nothing with that id is showing, so each "!!" below fails the test as soon as an
   * expected notification is missing.
   */
  private fun shown(id: Int) = host.notifications.activeNotifications.firstOrNull { it.id == id }?.notification

  @Test
  fun notifications() = LaheServer("token-1").use { server ->
    val events = mutableListOf<String>()
    val module = host.load(LaheNotificationsModule()) { events += it }
    show("module", "${module.name} ${module.constants}")

    // The token and space travel inside the header map, so the storage printout shows how the
    // module split them into token and headers.
    module.call("configureIncomingSession", server.endpoint, mapOf("Authorization" to "Bearer token-1", "x-rakazo-space-id" to "space-1", "x-client" to "example"))
    val storage = NotificationStorage(host.app)
    show("configureIncomingSession", "endpoint=${storage.endpoint} token=${storage.token} headers=${storage.headers}")
    // runCatching prints the exception a refused endpoint throws, or null when the call returns;
    // plain http to a public host is what isAllowedNotificationEndpoint turns down.
    show("configureIncomingSession(http://example.com)", runCatching { module.call("configureIncomingSession", "http://example.com", emptyMap<String, String>()) }.exceptionOrNull())

    // Observing starts before the first call is reported, so events collects what
    // reportIncomingCall emits.
    module.startObserving()
    val first = host.call("call-1", "Ada")
    // Turns the call's JSON into a string map, the shape a call from JavaScript arrives in.
    module.call("reportIncomingCall", first.keys().asSequence().associateWith(first::getString))
    // Runs the work posted to the main looper, so the events and the notification exist before
    // they are printed.
    host.idle()
    show("reportIncomingCall events", events)
    show("incomingState", module.call("incomingState").value)
    val ringing = shown("call-1".hashCode())!!
    show("call notification", "${ringing.describe()} fullScreen=${ringing.fullScreenIntent != null}")

    // The call screen's content holds one ViewGroup whose children are all TextViews; the cast at
    // 400 throws otherwise, and child 2 is treated as Answer.
    val screen = host.open(ringing.fullScreenIntent)
    val views = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    show("call screen", (0 until views.childCount).map { (views.getChildAt(it) as TextView).text })
    views.getChildAt(2).performClick()
    show("Answer opens", shadowOf(host.app).nextStartedActivity)
    // incomingState is read twice in a row, so the printout shows whether the first read changes
    // what the second returns.
    show("incomingState after Answer", module.call("incomingState").value)
    show("incomingState again", module.call("incomingState").value)

    // Marks the process as cached, so the pushes from here on arrive as they would with the app in
    // the background.
    host.background()
    host.push(host.call("call-2", "Grace").put("kind", "incoming_call"))
    val pushed = shown("call-2".hashCode())!!
    show("incoming_call push", pushed.describe())
    (pushed.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java))!!.send()
    // The decline request finishes on another thread, so until polls up to ten seconds before the
    // server's list is printed.
    host.until { server.declined.isNotEmpty() }
    show("Decline reaches the server", "declined=${server.declined} ringing=${module.call("incomingState").value}")

    // The same call id is rung, ended, then rung again, to show whether an ended call can ring
    // again.
    host.push(host.call("call-3", "Alan").put("kind", "incoming_call"))
    host.push(host.call("call-3", "Alan").put("kind", "incoming_call_ended"))
    host.push(host.call("call-3", "Alan").put("kind", "incoming_call"))
    show("incoming_call_ended, then the call again", module.call("incomingState").value)

    // Two calls ring at once: one is ended and the other answered, then a third rings before
    // everything is cleared; the notification count shows what clearing leaves behind.
    for (id in listOf("call-4", "call-5")) host.push(host.call(id, "Bot $id").put("kind", "incoming_call"))
    module.call("endIncomingCall", "call-4")
    show("endIncomingCall(call-4)", (module.call("incomingState").value as Map<*, *>)["ringing"])
    module.call("finishAnswer", "call-5", true)
    show("finishAnswer(call-5)", (module.call("incomingState").value as Map<*, *>)["ringing"])
    host.push(host.call("call-6", "Bot 6").put("kind", "incoming_call"))
    module.call("clearIncomingCalls")
    show("clearIncomingCalls", "${module.call("incomingState").value} notifications=${host.notifications.activeNotifications.size}")
    module.stopObserving()

    val settings = mapOf("liveConnection" to true, "messages" to true, "scheduledTasks" to false, "needsAttention" to true)
    // The arguments are the settings, endpoint, token, space, locale and the extra headers as a
    // JSON string.
    module.call("setSettings", settings, server.endpoint, "token-1", "space-1", "en", "{\"x-client\":\"example\"}")
    // runServices starts what setSettings asked for; live is null when no LaheNotificationService
    // is running, so the printout reads null instead of throwing.
    val live = host.runServices()["com.dalravel.notifications.LaheNotificationService"]
    // The foreground notification is the one onStartCommand hands to startForeground, built with a
    // running count of 0 before any poll.
    show("setSettings starts", "$live ${live?.let { shadowOf(it).lastForegroundNotification?.describe() }}")
    show("getSettings", module.call("getSettings").value)
    show("setSettings(http://example.com)", runCatching { module.call("setSettings", settings, "http://example.com", "t", "s", "en", "{}") }.exceptionOrNull())
    module.call("stop", false)
    // runServices destroys the stopped service first, so the keys show what stop(false) left
    // running, next to whether the token was kept.
    show("stop(false)", "running=${host.runServices().keys} token=${storage.token}")
    module.call("resume", server.endpoint, "token-1", "space-1", "en", "{}")
    show("resume", host.runServices().keys)
    module.call("resumeAfterMute", server.endpoint, "token-1", "space-1", "en", "{}", "bot-7")
    show("resumeAfterMute", host.runServices().keys)

    // Thread-1 is marked as open, so the first message push below shows whether a push for the
    // open thread is posted.
    module.call("setOpenThread", "thread-1", "Plans")
    fun message(thread: String) = JSONObject().put("kind", "message").put("notificationTitle", "Ada")
      .put("notificationBody", "Here is the plan").put("botId", "bot-1").put("threadId", thread).put("spaceId", "space-1")
      .put("notificationBadge", 3)
    // Counting before and after works no matter what is already showing from the steps above.
    val before = host.notifications.activeNotifications.size
    host.push(message("thread-1"))
    show("push for the open thread", "posted=${host.notifications.activeNotifications.size - before}")
    host.push(message("thread-2"))
    val posted = shown(SenderPush.notificationId("thread-2"))!!
    // The badge is read from Notification.number and the link from the content intent's data, both
    // taken from the push fields set at 443.
    show("push for another thread", "${posted.describe()} badge=${posted.number} link=${shadowOf(posted.contentIntent).savedIntent.data}")
    // A message without notificationTitle is printed through what the service handed to Expo.
    show("push without a title", host.push(JSONObject().put("kind", "message").put("botId", "bot-1")).handedToExpo.map { it.data })

    // The first call is made without RECORD_AUDIO and the second with it; isResolved is read
    // before runServices to show whether the promise waits for the service.
    val denied = module.call("startCall", "Ada")
    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val granted = module.call("startCall", "Ada")
    show("startCall", "without RECORD_AUDIO=${denied.value}; with it, resolved before the service runs=${granted.isResolved}")
    host.runServices()
    show("startCall resolves", "${granted.value} running=${host.runServices().keys}")
    module.call("stopCall")
    show("stopCall", host.runServices().keys)

    module.call("openSettings")
    show("openSettings", shadowOf(host.app).nextStartedActivity)
    // The let ignores the call's own result and prints the activity the call started.
    show("openPromotedSettings", module.call("openPromotedSettings").let { shadowOf(host.app).nextStartedActivity })
    show("hasPromotedSettings", module.call("hasPromotedSettings").value)
    show("canPostPromotedNotifications", module.call("canPostPromotedNotifications").value)

    module.call("stop", true)
    // The values are quoted, so an emptied token or space shows as '' rather than disappearing.
    show("stop(true)", "running=${host.runServices().keys} endpoint=${storage.endpoint} token='${storage.token}' space='${storage.spaceId}'")
  }

  @Test
  fun liveConnection() = LaheServer("token-1").use { server ->
    val module = host.load(LaheNotificationsModule())
    // Waits for two more polls rather than one: a poll already running when the state changed may
    // have read old data, but the second one began after it.
    fun settle() = server.polls.get().let { before -> host.until { server.polls.get() >= before + 2 } }
    fun posted() = host.notifications.activeNotifications.filter { it.notification.channelId != "lahe_live" }
      .map { "${it.notification.describe()} link=${shadowOf(it.notification.contentIntent).savedIntent.data}" }
    // single throws unless exactly one live notification is showing.
    fun liveText() = host.notifications.activeNotifications.single { it.notification.channelId == "lahe_live" }
      .notification.extras.getCharSequence(Notification.EXTRA_TEXT)

    // r1 and r2 are running in space-1, so the first poll counts 2; r9 is in space-2 and is kept
    // for the switch at 514.
    server.putRun(host.run("r1", "running"))
    server.putRun(host.run("r2", "running", groupId = "g1"))
    server.putRun(host.run("r9", "completed", spaceId = "space-2"))
    val all = mapOf("liveConnection" to true, "messages" to true, "scheduledTasks" to true, "needsAttention" to true)
    module.call("setSettings", all, server.endpoint, "token-1", "space-1", "en", "{}")
    host.runServices()
    settle()
    show("live notification", liveText())

    // Host.run names each run's thread "thread-" plus its id, so thread-r6 silences r6.
    // resumeAfterMute passes bot-muted for r7's bot, and onStartCommand stores it as mutedBotId.
    module.call("setOpenThread", "thread-r6", "Open thread")
    module.call("resumeAfterMute", server.endpoint, "token-1", "space-1", "en", "{}", "bot-muted")
    host.runServices()
    // r1 and r2 are put again as completed. r5 turns notifications off, r4 failed goes to
    // lahe_attention, r3 is scheduled, and r8 leaves the live count at 1.
    for (run in listOf(
      host.run("r1", "completed"), host.run("r2", "completed", groupId = "g1"),
      host.run("r3", "completed", trigger = "scheduled"), host.run("r4", "failed"),
      host.run("r5", "completed", notificationsEnabled = false), host.run("r6", "completed"),
      host.run("r7", "completed", botId = "bot-muted"), host.run("r8", "running"),
    )) server.putRun(run)
    settle()
    show("live notification", liveText())
    show("notifications (r5 off, r6 open thread, r7 muted bot: none)", posted().joinToString("\n  ", "\n  "))

    // Clearing the shade does not reset the seen set in rakazo.live_history, so the next polls
    // show whether finished runs get posted again.
    host.notifications.cancelAll()
    settle()
    show("later polls, after the shade was cleared", posted())

    // With needsAttention off, notificationCopy returns null for the takeover status and post
    // stops before building anything.
    module.call("setSettings", all + ("needsAttention" to false), server.endpoint, "token-1", "space-1", "en", "{}")
    host.runServices()
    server.putRun(host.run("r10", "takeover"))
    settle()
    show("takeover with needsAttention off", posted())

    // The stored history belongs to space-1, so ownsStoredHistory turns it down and the seen set
    // for space-2 starts empty.
    module.call("setSettings", all, server.endpoint, "token-1", "space-2", "en", "{}")
    host.runServices()
    settle()
    show("space-2 starts with a fresh history", posted())

    module.call("stop", false)
    host.runServices()
    val polls = server.polls.get()
    // Four seconds is longer than the three-second poll delay, so a poller that survived onDestroy
    // would add to the count. stopForeground(true) is why the live notification should be gone.
    Thread.sleep(4_000)
    show("stop ends the polling", "polls after stop=${server.polls.get() - polls} live=${host.notifications.activeNotifications.count { it.notification.channelId == "lahe_live" }}")
  }

  @Test
  fun pdfView() {
    // AppContext routes view events into events, so onLoadError can be seen at 556.
    val views = host.load(LahePdfViewModule()).view!!
    val events = mutableListOf<String>()
    val appContext = AppContext(host.app).apply { onViewEvent = { _, name, body -> events += "$name $body" } }
    val view = views.create(host.app, appContext) as ViewGroup
    // Placing the view in an activity lays it out, which gives the rows the width their sizes are
    // built from.
    host.show(view)
    val list = view.getChildAt(0) as ListView
    // A portrait page, a landscape page and a square page. Their own height/width ratios are
    // 842/595 ≈ 1.415, 595/842 ≈ 0.707 and 1.000, to set against the printed rows.
    val file = host.pdf(595f to 842f, 842f to 595f, 300f to 300f)
    views.setProp(view, "uri", "file://${file.path}")
    // Waits until the adapter is set and every row on screen has a bitmap, since pages are
    // rendered off the main thread.
    host.until { list.adapter != null && (0 until list.childCount).all { ((list.getChildAt(it) as ImageView).drawable as? BitmapDrawable)?.bitmap != null } }
    show("pages", list.adapter.count)
    for (index in 0 until list.adapter.count) {
      val row = list.adapter.getView(index, null, list).layoutParams
      show("page $index row", "${row.width}x${row.height} height/width=${"%.3f".format(row.height.toFloat() / row.width)}")
    }
    for (index in 0 until list.childCount) {
      val bitmap = ((list.getChildAt(index) as ImageView).drawable as BitmapDrawable).bitmap
      // The lower-left quarter of each page is filled black, with the PDF origin at the bottom
      // left. A pixel 2–3 px inside the lower-left corner samples that fill, and one inside the
      // upper-right corner samples the blank part.
      show("shown row $index bitmap", "${bitmap.width}x${bitmap.height} corner pixels: lower left=#%08x upper right=#%08x"
        .format(bitmap.getPixel(2, bitmap.height - 3), bitmap.getPixel(bitmap.width - 3, 2)))
    }
    val start = SystemClock.uptimeMillis()
    repeat(2) {
      // Two taps at (100,100), 150 ms apart, make a double tap; the rounds are 1000 ms apart, so
      // the second is a new gesture, and scaleX is printed after each.
      for ((at, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(start + it * 1000, start + it * 1000 + at, action, 100f, 100f, 0))
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
      show("double tap", "zoom=${list.scaleX}")
    }
    views.setProp(view, "uri", "file:///no/such.pdf")
    host.until { events.isNotEmpty() }
    show("missing file", events)
    // The same missing uri is set again, then 300 ms of sleep and a looper pass let any second
    // load report, so events shows whether it does.
    views.setProp(view, "uri", "file:///no/such.pdf")
    Thread.sleep(300)
    host.idle()
    show("same uri again", events)
    // Destroying the view goes through OnViewDestroys, which calls release on it.
    views.destroy(view)
  }
}
