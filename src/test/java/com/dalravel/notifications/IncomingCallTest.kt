/*
 * Checks the incoming call flow end to end: a push rings a call while the app is in the
 * background, and the call is then answered or declined from the full-screen call screen or the
 * notification's actions. Results are checked through the pending answers from IncomingCalls,
 * whether a call still exists, and the call ids LaheServer received as declined. Storage starts
 * with the server's endpoint and a token matching the one LaheServer was built with, so decline
 * requests can reach it. The last two tests call IncomingCalls directly to cover the cases that
 * make no request and the expiry parsing.
 */
package com.dalravel.notifications

import android.app.Notification
import android.app.PendingIntent
import android.view.ViewGroup
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val host = Host()
  private val server = LaheServer("abc")
  private val storage = NotificationStorage(host.app).apply { token = "abc"; endpoint = server.endpoint }

  /**
   * Closes the server after each test, since every test builds its own.
   */
  @After
  fun close() = server.close()

  /**
   * The process is moved to the background before the push. single then requires exactly one
   * notification under the call id's hashCode.
   */
  private fun ring(id: String): Notification {
    host.background()
    host.push(host.call(id, "Ada").put("kind", "incoming_call"))
    return host.notifications.activeNotifications.single { it.id == id.hashCode() }.notification
  }

  /**
   * Child 1 of the call screen's root is Decline and child 2 is Answer.
   */
  private fun button(screen: android.app.Activity, index: Int) =
    (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(index)

  @Test
  fun answerFromTheScreenLeavesThePendingAnswerAndOpensTheApp() {
    val screen = host.open(ring("c1").fullScreenIntent)
    button(screen, 2).performClick()
    assertTrue(screen.isFinishing)
    assertEquals("app.dalravel.MainActivity", shadowOf(host.app).nextStartedActivity.component!!.className)
    // take returns the answers left for the app; single requires exactly one.
    assertEquals("answer", IncomingCalls.take(host.app).single()["action"])
    assertFalse(IncomingCalls.exists(host.app, "c1"))
  }

  @Test
  fun answerFromTheNotificationOpensTheAppWithoutTheScreen() {
    val answer = ring("c1").extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
    assertTrue(host.open(answer).isFinishing)
    assertEquals("c1", IncomingCalls.take(host.app).single()["callId"])
  }

  @Test
  fun declineFromTheScreenOrTheNotificationReachesTheServer() {
    val screen = host.open(ring("c1").fullScreenIntent)
    button(screen, 1).performClick()
    assertTrue(screen.isFinishing)
    // The two declines finish on another thread, so until waits for both ids to reach the server.
    ring("c2").extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
    host.idle()
    assertTrue(host.until { server.declined.toSet() == setOf("c1", "c2") })
    assertFalse(IncomingCalls.exists(host.app, "c2"))
  }

  @Test
  fun theScreenClosesWhenTheCallEndsAndAtOnceWhenStale() {
    val intent = ring("c1").fullScreenIntent
    val screen = host.open(intent)
    assertFalse(screen.isFinishing)
    IncomingCalls.end(host.app, "c1")
    host.idle()
    assertTrue(screen.isFinishing)
    // Opening the same full-screen intent once the call has ended finishes the screen at once.
    assertTrue(host.open(intent).isFinishing)
  }

  @Test
  fun declineMakesNoRequestForAnExpiredCallABlankTokenOrABadEndpoint() {
    // The latch requires the callback to run within five seconds, even when no request is made.
    fun decline(call: JSONObject) {
      val done = CountDownLatch(1)
      IncomingCalls.decline(host.app, call) { done.countDown() }
      assertTrue(done.await(5, TimeUnit.SECONDS))
    }
    decline(host.call("expired", "Ada", seconds = -1))
    storage.token = ""
    decline(host.call("signed-out", "Ada"))
    storage.token = "abc"
    // lahe.test is a name over plain http, not a local IP literal, so
    // isAllowedNotificationEndpoint refuses it.
    storage.endpoint = "http://lahe.test"
    decline(host.call("public", "Ada"))
    assertEquals(emptyList<String>(), server.declined)
  }

  @Test
  fun expiryReadsOnlyUtcTimestampsWithMilliseconds() {
    // 1_700_000_000 seconds is 2023-11-14T22:13:20Z; the .123 adds 123 ms. Host.call writes the
    // same UTC pattern with milliseconds.
    assertEquals(1_700_000_000_123L, IncomingCalls.expiry(JSONObject().put("expiresAt", "2023-11-14T22:13:20.123Z")))
    // A missing fraction, a space separator without Z, and plain text all read as 0, as does a
    // missing key.
    for (value in listOf("2023-11-14T22:13:20Z", "2023-11-14 22:13:20.123", "soon")) {
      assertEquals(0L, IncomingCalls.expiry(JSONObject().put("expiresAt", value)))
    }
    assertEquals(0L, IncomingCalls.expiry(JSONObject()))
  }
}
