/*
 * Checks the live notification service end to end against a LaheServer on loopback. Runs are put
 * on the server, the service polls listRuns, and the tests read back what Robolectric's
 * notification manager holds. One test drives the service through the module's resumeAfterMute and
 * stop. The next calls poll directly to see which finished runs are posted for each space and
 * thread. The last two check the copy chosen for each run and the seen-set helpers. Each test has
 * its own server, closed after it, and a NotificationStorage over the host's app context.
 */
package com.dalravel.notifications

import android.app.Notification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaheNotificationServiceTest {
  private val host = Host()
  /**
   * The server answers only requests that carry the bearer token "abc", so every session set in
   * these tests uses that token.
   */
  private val server = LaheServer("abc")
  private val storage = NotificationStorage(host.app)

  /**
   * Stops the HttpServer with no delay after every test.
   */
  @After
  fun close() = server.close()

  /**
   * Titles of the active notifications, leaving out the ongoing lahe_live one; given a channel,
   * only those on it. They come in the notification manager's order.
   */
  private fun titles(channel: String? = null) = host.notifications.activeNotifications.map { it.notification }
    .filter { it.channelId != "lahe_live" && (channel == null || it.channelId == channel) }
    .map { it.extras.getString(Notification.EXTRA_TITLE) }

  /**
   * Text of the one lahe_live notification. single throws if there is none or more than one, which
   * fails the test by itself.
   */
  private fun liveText() = host.notifications.activeNotifications.single { it.notification.channelId == "lahe_live" }
    .notification.extras.getString(Notification.EXTRA_TEXT)

  @Test
  fun whileOnItPollsCountsRunningRunsAndPostsFinishedOnesUntilStopped() {
    // Waits until the server has counted two more listRuns calls than now, so at least one poll
    // started wholly after the last change to the runs.
    fun settle() = server.polls.get().let { before -> assertTrue(host.until { server.polls.get() >= before + 2 }) }
    server.putRun(host.run("r1", "running"))
    server.putRun(host.run("r2", "running"))
    storage.settings = NotificationSettings(liveConnection = true)
    val module = host.load(LaheNotificationsModule())
    // The last argument names a bot whose finished runs stay quiet: r3, completed by bot-muted,
    // adds no title below.
    module.call("resumeAfterMute", server.endpoint, "abc", "space-1", "en", "{}", "bot-muted")
    host.runServices()
    settle()
    // Both running runs count in the live notification's text.
    assertEquals("2 runs in progress", liveText())

    server.putRun(host.run("r1", "completed"))
    server.putRun(host.run("r3", "completed", botId = "bot-muted"))
    settle()
    // Only r1 gives a title: r2 is still running and r3 belongs to the muted bot.
    assertEquals(listOf("Ada replied"), titles())
    assertEquals("1 run in progress", liveText())

    // stop(false) ends the service; the module test shows that stop(true) also clears the session.
    module.call("stop", false)
    host.runServices()
    val polls = server.polls.get()
    // Finding the poll count unchanged after 3.5 seconds shows that polling has stopped.
    Thread.sleep(3_500)
    assertEquals(polls, server.polls.get())
  }

  @Test
  fun eachFinishedRunIsPostedOncePerSpaceHistoryUnlessItsRunOrThreadKeepsItQuiet() {
    // Sets the session directly, so poll can run without the module.
    storage.apply { endpoint = server.endpoint; token = "abc"; spaceId = "space-1" }
    // Robolectric builds and creates the service, and the test then drives it by calling poll
    // itself.
    val service = Robolectric.buildService(LaheNotificationService::class.java).create().get()
    // r2 turns its own notifications off, and r3's thread is marked open during the first poll, so
    // only r1 is posted.
    listOf(host.run("r1", "completed"), host.run("r2", "completed", notificationsEnabled = false), host.run("r3", "completed"))
      .forEach(server::putRun)
    LaheNotificationService.setOpenThread(host.app, "thread-r3", "Open")
    service.poll()
    LaheNotificationService.setOpenThread(host.app, null, null)
    assertEquals(listOf("Ada replied"), titles())

    // After the shade is cleared, a second poll posts nothing, because runs already posted are
    // remembered.
    host.notifications.cancelAll()
    service.poll()
    assertEquals(emptyList<String>(), titles())

    // Switching to space-2 shows that space's own run r5, a failure, with the failure title.
    storage.spaceId = "space-2"
    server.putRun(host.run("r5", "failed", spaceId = "space-2"))
    service.poll()
    assertEquals(listOf("Ada couldn't finish"), titles())
    // Back in space-1, r1 and r3 are posted again. r3 was skipped before only because its thread
    // was open, and r1 shows that switching spaces dropped the old history.
    storage.spaceId = "space-1"
    host.notifications.cancelAll()
    service.poll()
    assertEquals(listOf("Ada replied", "Ada replied"), titles())

    host.notifications.cancelAll()
    service.poll()
    assertEquals(emptyList<String>(), titles())
    // clearSession drops the history too, so the same two runs are posted once more.
    LaheNotificationService.clearSession(host.app)
    service.poll()
    assertEquals(listOf("Ada replied", "Ada replied"), titles())
  }

  @Test
  fun aRunGetsItsCopyAndChannelUnlessItsSettingIsOff() {
    val on = NotificationSettings()
    // Renders a run's copy as title|channel, or null when the settings silence it.
    fun copy(run: RunRecord, settings: NotificationSettings = on) =
      LaheNotificationService.notificationCopy(run, settings, host.app)?.let { "${it.title}|${it.channel}" }

    assertEquals("Ada replied|lahe_messages", copy(host.run("r", "completed")))
    assertEquals("Ada replied in Team g|lahe_messages", copy(host.run("r", "completed", groupId = "g")))
    assertEquals("Ada finished a scheduled task|lahe_scheduled", copy(host.run("r", "completed", trigger = "scheduled")))
    // A scheduled run that needs input goes to lahe_attention, not lahe_scheduled: the attention
    // kinds win over the trigger.
    assertEquals("Ada needs your input|lahe_attention", copy(host.run("r", "needs_input", trigger = "scheduled")))
    assertEquals("Ada needs you to take over|lahe_attention", copy(host.run("r", "takeover")))
    // Each switch turned off silences only its own kind: messages, scheduled tasks, and failures
    // under needsAttention.
    assertNull(copy(host.run("r", "completed"), on.copy(messages = false)))
    assertNull(copy(host.run("r", "completed", trigger = "scheduled"), on.copy(scheduledTasks = false)))
    assertNull(copy(host.run("r", "failed"), on.copy(needsAttention = false)))
  }

  @Test
  fun aRunIsSeenOnlyOnceItsNotificationWasHandled() {
    val seen = mutableSetOf<String>()
    // A handler that returns false leaves the run unseen, so a later poll can try it again.
    handleUnseenCompletion("r1", seen) { false }
    assertEquals(emptySet<String>(), seen)
    var calls = 0
    // Once handled, the id is in the set, and the second call skips the handler.
    repeat(2) { handleUnseenCompletion("r1", seen) { calls++; true } }
    assertEquals(1, calls)
    // With either side null, the history is not owned, whichever side is null.
    assertEquals(false, ownsStoredHistory("s1", null))
    assertEquals(false, ownsStoredHistory(null, "s1"))
  }
}
