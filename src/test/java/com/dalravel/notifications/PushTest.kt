/*
 * Feeds pushes through host.push and checks what SenderPush decides and posts. Incoming-call
 * pushes ring and end a call, message pushes become notifications keyed by
 * SenderPush.notificationId of their thread, and some pushes are dropped or handed to Expo. The
 * last test calls SenderPush.disposition directly with recording lambdas, to show which checks run
 * and in what order. The storage token starts as abc, so a session exists unless a test clears it.
 */
package com.dalravel.notifications

import android.app.Notification
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val host = Host()
  private val storage = NotificationStorage(host.app).apply { token = "abc" }

  /**
   * A message push's data as JSON; kind and threadId vary, and the other fields are fixed.
   */
  private fun message(kind: String = "message", thread: String = "t1") = JSONObject().put("kind", kind)
    .put("notificationTitle", "Ada").put("notificationBody", "Done").put("botId", "b1").put("threadId", thread).put("spaceId", "s1")

  /**
   * The notification posted for a thread, found by the id SenderPush derives from it, or null.
   */
  private fun posted(thread: String = "t1") =
    host.notifications.activeNotifications.firstOrNull { it.id == SenderPush.notificationId(thread) }?.notification

  @Test
  fun callPushesRingAndEnd() {
    host.background()
    host.push(host.call("c1", "Ada").put("kind", "incoming_call"))
    assertTrue(IncomingCalls.exists(host.app, "c1"))
    assertEquals("Ada", host.notifications.activeNotifications.single().notification.extras.getString(Notification.EXTRA_TITLE))

    // After the ended push, the same call id pushed again does not ring: an ended call is not
    // revived.
    host.push(host.call("c1", "Ada").put("kind", "incoming_call_ended"))
    host.push(host.call("c1", "Ada").put("kind", "incoming_call"))
    assertFalse(IncomingCalls.exists(host.app, "c1"))
    assertEquals(0, host.notifications.activeNotifications.size)
  }

  @Test
  fun aMessageIsPostedOnItsThreadWithItsDeepLinkAndSender() {
    // An 8x8 PNG in Base64 serves as the sender's avatar, which must end up as the large icon.
    val avatar = android.util.Base64.encodeToString(
      java.io.ByteArrayOutputStream().also {
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
      }.toByteArray(),
      android.util.Base64.DEFAULT,
    )
    // notificationBadge becomes the notification number, and groupId puts the group-thread deep
    // link on the content intent.
    host.push(message().put("groupId", "g1").put("notificationBadge", 2).put("sender", JSONObject().put("name", "Ada").put("avatar", avatar)))
    val notification = posted()!!
    assertEquals("lahe_messages", notification.channelId)
    assertEquals(2, notification.number)
    val link = shadowOf(notification.contentIntent).savedIntent
    assertEquals("rakazo://group-thread?groupId=g1&spaceId=s1&threadId=t1", link.data.toString())
    // The deep link resolves to the app's MainActivity.
    assertEquals("app.dalravel.MainActivity", host.app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
    assertEquals("b1", notification.extras.getString("rakazo.botId"))
    // The sender makes it a messaging-style notification that carries EXTRA_MESSAGES.
    assertTrue(notification.extras.containsKey(Notification.EXTRA_MESSAGES))
    assertTrue(notification.getLargeIcon() != null)

    host.background()
    host.push(message("failure", "t2"))
    // A failure kind goes to lahe_attention.
    assertEquals("lahe_attention", posted("t2")!!.channelId)
  }

  @Test
  fun pushesAreDroppedOrHandedToExpo() {
    // Three pushes that must post nothing: a completion, a message on the open thread t2, and one
    // sent after the token is cleared.
    host.push(message("completion"))
    LaheNotificationService.setOpenThread(host.app, "t2", "Open")
    host.push(message(thread = "t2"))
    LaheNotificationService.setOpenThread(host.app, null, null)
    storage.token = ""
    host.push(message(thread = "t3"))
    assertEquals(0, host.notifications.activeNotifications.size)

    // An empty notificationTitle passes the push on to Expo instead of posting it.
    val expo = host.push(message().put("notificationTitle", ""))
    assertEquals(1, expo.handedToExpo.size)
  }

  @Test
  fun dispositionChecksTheFieldsBeforeTheSessionThreadAndForeground() {
    val asked = mutableListOf<String>()
    // asked records each lambda as it is called, so the test sees which checks ran and in what
    // order.
    fun decide(data: JSONObject, session: Boolean = true, open: Boolean = false, front: Boolean = false) =
      SenderPush.disposition(data, { asked += "session"; session }, { asked += "open"; open }, { asked += "front"; front })

    // A missing botId or threadId hands the push to Expo before any lambda runs.
    assertEquals(PushDisposition.EXPO, decide(message().put("botId", "")))
    assertEquals(PushDisposition.EXPO, decide(message().put("threadId", "")))
    assertEquals(emptyList<String>(), asked)
    // No session or an open thread drops the push. A message in front still posts, a completion in
    // front is dropped, and a completion in the background posts.
    assertEquals(PushDisposition.DROP, decide(message(), session = false))
    assertEquals(PushDisposition.DROP, decide(message(), open = true))
    assertEquals(PushDisposition.POST, decide(message(), front = true))
    assertEquals(PushDisposition.DROP, decide(message("completion"), front = true))
    assertEquals(PushDisposition.POST, decide(message("completion")))
  }
}
