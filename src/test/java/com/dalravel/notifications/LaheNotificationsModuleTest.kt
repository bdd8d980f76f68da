/*
 * Drives LaheNotificationsModule through the module definition the way JavaScript would: by
 * function name, with positional arguments. It checks what lands in NotificationStorage, in the
 * notification manager, among the started services and among the sent events. The tests cover
 * storing an incoming-call session, ringing and ending reported calls, and dropping expired ones.
 * They also cover settings that start or stop the live service, resume, stop and sign-out, the
 * microphone call service and the system settings screens. The callback handed to host.load
 * gathers the module's event names in events.
 */
package com.dalravel.notifications

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaheNotificationsModuleTest {
  private val host = Host()
  private val events = mutableListOf<String>()
  private val module = host.load(LaheNotificationsModule()) { events += it }
  private val storage = NotificationStorage(host.app)
  /**
   * Class name of the live service, as it appears among host.runServices keys.
   */
  private val live = "com.dalravel.notifications.LaheNotificationService"

  /**
   * incomingState resolves a map whose ringing entry lists the calls still ringing, each one a map
   * with a callId.
   */
  private fun ringing() = (module.call("incomingState").value as Map<*, *>)["ringing"] as List<*>

  /**
   * Builds a call payload with host.call and passes it as a string map, the shape
   * reportIncomingCall takes; incomingStateDropsExpiredCalls shows that seconds sets when the call
   * expires.
   */
  private fun report(id: String, seconds: Int = 60) {
    val call = host.call(id, "Ada", seconds)
    module.call("reportIncomingCall", call.keys().asSequence().associateWith(call::getString))
  }

  @Test
  fun configureIncomingSessionStoresTheSessionAndRefusesPublicHttp() {
    // The authorization header becomes the token without its Bearer prefix, and the space header
    // is left out, so only the remaining headers are stored as JSON.
    module.call("configureIncomingSession", "https://lahe.test", mapOf("authorization" to "Bearer abc", "X-Rakazo-Space-Id" to "s1", "x-client" to "app"))
    assertEquals(listOf("https://lahe.test", "abc", """{"x-client":"app"}"""), listOf(storage.endpoint, storage.token, storage.headers))
    // Header names match regardless of case, and a second call replaces the stored headers instead
    // of merging with them.
    module.call("configureIncomingSession", "https://lahe.test", mapOf("Authorization" to "Bearer xyz"))
    assertEquals(listOf("xyz", "{}"), listOf(storage.token, storage.headers))
    // Plain http to a public host is refused with IllegalArgumentException, and the stored
    // endpoint stays unchanged.
    assertThrows(IllegalArgumentException::class.java) { module.call("configureIncomingSession", "http://lahe.test", emptyMap<String, String>()) }
    assertEquals("https://lahe.test", storage.endpoint)
  }

  @Test
  fun aReportedCallRingsAndIsEndedOneByOneOrAllAtOnce() {
    storage.token = "abc"
    // Events are sent only while the module is observed; after stopObserving, reporting d sends
    // none.
    module.startObserving()
    report("a")
    host.idle()
    assertEquals(listOf("onIncomingCallChanged"), events)
    assertEquals("a", (ringing().single() as Map<*, *>)["callId"])
    // Each call's notification uses the hash of its call id as its id and has a full-screen
    // intent.
    val notification = host.notifications.activeNotifications.single { it.id == "a".hashCode() }.notification
    assertTrue(notification.fullScreenIntent != null)

    report("b")
    report("c")
    // endIncomingCall and finishAnswer each take one call off the ringing list; clearIncomingCalls
    // takes the rest and cancels every notification.
    module.call("endIncomingCall", "a")
    module.call("finishAnswer", "b", true)
    assertEquals(listOf("c"), ringing().map { (it as Map<*, *>)["callId"] })
    module.call("clearIncomingCalls")
    assertEquals(emptyList<Any>(), ringing())
    assertEquals(0, host.notifications.activeNotifications.size)

    host.idle()
    module.stopObserving()
    events.clear()
    report("d")
    host.idle()
    assertEquals(emptyList<String>(), events)
  }

  @Test
  fun incomingStateDropsExpiredCalls() {
    storage.token = "abc"
    // soon rings for one second, so after 1.1 seconds incomingState leaves it out, and exists
    // shows that its record was deleted too.
    report("soon", seconds = 1)
    report("later")
    Thread.sleep(1_100)
    assertEquals(listOf("later"), ringing().map { (it as Map<*, *>)["callId"] })
    assertFalse(IncomingCalls.exists(host.app, "soon"))
  }

  @Test
  fun settingsAreStoredAndStartOrStopTheLiveService() {
    // Settings missing from the map keep their defaults, as the comparison with
    // NotificationSettings shows.
    val on = mapOf("liveConnection" to true, "scheduledTasks" to false)
    module.call("setSettings", on, "https://lahe.test", "abc", "s1", "de", "{}")
    assertEquals(NotificationSettings(liveConnection = true, scheduledTasks = false).toMap(), module.call("getSettings").value)
    // host.runServices reports the running services keyed by class name; with liveConnection on
    // and a token, only the live service runs.
    assertEquals(setOf(live), host.runServices().keys)

    // An empty token stops the live service even with liveConnection on.
    module.call("setSettings", on, "https://lahe.test", "", "s1", "de", "{}")
    assertEquals(emptySet<String>(), host.runServices().keys)
    // http to a public address is refused outright.
    assertThrows(IllegalArgumentException::class.java) {
      module.call("setSettings", on, "http://8.8.8.8", "abc", "s1", "de", "{}")
    }
  }

  @Test
  fun resumeStartsTheServiceOnlyWhenAllowed() {
    // Default settings leave liveConnection off, so resume only stores the session.
    module.call("resume", "https://lahe.test", "abc", "s1", "en", "{}")
    assertEquals(emptySet<String>(), host.runServices().keys)
    assertEquals("abc", storage.token)

    storage.settings = NotificationSettings(liveConnection = true)
    module.call("resumeAfterMute", "https://lahe.test", "abc", "s1", "en", "{}", "bot-1")
    assertEquals(setOf(live), host.runServices().keys)

    // An http endpoint on a public host stops the service and keeps the earlier session, so the
    // token is still abc.
    module.call("resume", "http://lahe.test", "other", "s2", "en", "{}")
    assertEquals(emptySet<String>(), host.runServices().keys)
    assertEquals("abc", storage.token)
  }

  @Test
  fun stopEndsTheServiceAndSignOutClearsTheSession() {
    storage.settings = NotificationSettings(liveConnection = true)
    module.call("resume", "https://lahe.test", "abc", "s1", "en", """{"x-client":"app"}""")
    host.runServices()
    // stop(false) ends the service but keeps the session.
    module.call("stop", false)
    assertEquals(emptySet<String>(), host.runServices().keys)
    assertEquals("abc", storage.token)

    // stop(true) clears the token, headers and space but keeps the endpoint.
    module.call("stop", true)
    assertEquals(listOf("https://lahe.test", "", "", ""), listOf(storage.endpoint, storage.token, storage.headers, storage.spaceId))
  }

  @Test
  fun startCallResolvesWhenTheMicrophoneServiceRuns() {
    // Without RECORD_AUDIO, startCall resolves false at once.
    assertEquals(false, module.call("startCall", "Ada").value)

    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // With the permission, the promise stays open until the call service runs and then resolves
    // true; the service's foreground notification carries the given name.
    val started = module.call("startCall", "Ada")
    assertFalse(started.isResolved)
    val call = host.runServices().getValue("com.dalravel.notifications.LaheCallService")
    assertEquals(true, started.value)
    assertEquals("Ada", shadowOf(call).lastForegroundNotification.extras.getString("android.title"))

    module.call("stopCall")
    assertEquals(emptySet<String>(), host.runServices().keys)
  }

  @Test
  fun systemSettingsAndConstants() {
    assertEquals(true, module.constants["supportsSenderAvatars"])
    module.call("openSettings")
    // Each open call starts an activity, and nextStartedActivity takes them off in order.
    assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
    module.call("openPromotedSettings")
    assertEquals("android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS", shadowOf(host.app).nextStartedActivity.action)
    assertEquals(false, module.call("hasPromotedSettings").value)
    assertEquals(true, module.call("canPostPromotedNotifications").value)
    // hasPromotedSettings and canPostPromotedNotifications start nothing, so no activity is left.
    assertNull(shadowOf(host.app).nextStartedActivity)
  }
}
