/*
 * Checks LahePdfView as the module's view definition creates and drives it. A uri prop loads a
 * PDF, its pages appear as rows of a ListView at their aspect ratios, and failures reach the host
 * as onLoadError view events. host.pdf gives a PDF file with pages of the given sizes. Loads
 * finish later, so the tests wait with host.until or settle. Further tests cover loads overtaken
 * by a newer load or by destroy, and the zoom and pan limits under made-up touch events.
 */
package com.dalravel.pdfview

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.ListView
import com.dalravel.notifications.Host
import expo.modules.kotlin.AppContext
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LahePdfViewTest {
  private val host = Host()
  private val events = mutableListOf<String>()
  /**
   * The module's view definition, which creates the view, sets its props and destroys it.
   */
  private val views = host.load(LahePdfViewModule()).view!!
  /**
   * Events the view sends reach onViewEvent, so events holds their names in order.
   */
  private val view = views.create(host.app, AppContext(host.app).apply { onViewEvent = { _, name, _ -> events += name } })
    .also(host::show) as LahePdfView
  /**
   * The view's first child is the ListView of pages.
   */
  private val list = view.getChildAt(0) as ListView
  private val pages = host.pdf(595f to 842f, 842f to 595f, 300f to 300f)

  private var destroyed = false

  @After
  fun release() {
    if (destroyed) return
    destroyed = true
    views.destroy(view)
    settle()
  }

  private fun load(file: File) = views.setProp(view, "uri", "file://${file.path}")

  private fun settle() {
    // Gives pending work 300 ms, then idles the host so whatever that work posted is run.
    Thread.sleep(300)
    host.idle()
  }

  @Test
  fun aPdfShowsItsPagesAtTheirAspectRatiosRendered() {
    load(pages)
    assertTrue(host.until { list.adapter?.count == 3 })
    // Each row's height over width equals its page's: 842/595 for the first page, 595/842 for the
    // landscape second and 1 for the square third.
    listOf(842f / 595, 595f / 842, 1f).forEachIndexed { index, aspect ->
      val row = list.adapter.getView(index, null, list).layoutParams
      assertEquals(aspect, row.height.toFloat() / row.width, 0.01f)
    }

    val first = list.getChildAt(0) as ImageView
    assertTrue(host.until { (first.drawable as? BitmapDrawable)?.bitmap != null })
    val bitmap = (first.drawable as BitmapDrawable).bitmap
    // Black near the bottom-left and white near the top-right show that page content was rendered,
    // not left blank.
    assertEquals(Color.BLACK, bitmap.getPixel(2, bitmap.height - 3))
    assertEquals(Color.WHITE, bitmap.getPixel(bitmap.width - 3, 2))
    // A good load sends no events.
    assertEquals(emptyList<String>(), events)
  }

  @Test
  fun aMissingOrBadFileSendsOneLoadErrorAndTheSameUriDoesNothing() {
    // A missing file and a file that is not a PDF each send one onLoadError, and setting the same
    // uri again sends nothing more.
    load(File("/no/such.pdf"))
    assertTrue(host.until { events.size == 1 })
    val bad = File.createTempFile("lahe", ".pdf").apply { writeText("not a pdf"); deleteOnExit() }
    load(bad)
    assertTrue(host.until { events.size == 2 })
    load(bad)
    settle()
    assertEquals(listOf("onLoadError", "onLoadError"), events)
  }

  @Test
  fun aLoadOvertakenByAnotherOrByDestroyIsDropped() {
    // The failing load is overtaken by pages, so its error is never sent.
    load(File("/no/such.pdf"))
    load(pages)
    assertTrue(host.until { list.adapter?.count == 3 })
    // The load started here is overtaken by release, so nothing is sent and the list ends with no
    // adapter.
    load(host.pdf(100f to 100f))
    release()
    assertEquals(emptyList<String>(), events)
    assertEquals(null, list.adapter)
  }

  @Test
  fun zoomStaysBetweenOneAndFourAndPanStaysOnThePage() {
    load(pages)
    assertTrue(host.until { list.adapter?.count == 3 })
    val start = SystemClock.uptimeMillis()
    // Sends one touch event with one pointer per x value, all at y 200.
    fun touch(at: Long, action: Int, vararg x: Float) = view.dispatchTouchEvent(
      MotionEvent.obtain(
        start, start + at, action, x.size,
        x.indices.map { MotionEvent.PointerProperties().apply { id = it } }.toTypedArray(),
        x.map { MotionEvent.PointerCoords().apply { this.x = it; y = 200f } }.toTypedArray(),
        0, 0, 1f, 1f, 0, 0, 0, 0,
      ),
    )
    // Two taps 150 ms apart, then 500 ms of main-looper time so that any animation finishes.
    fun doubleTap() {
      listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP, 150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)
        .forEach { (at, action) -> touch(at, action, 100f) }
      shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }
    doubleTap()
    // A double tap zooms to 2.5, and a second one zooms back to 1.
    assertEquals(2.5f, list.scaleX)
    doubleTap()
    assertEquals(1f, list.scaleX)

    touch(0, MotionEvent.ACTION_DOWN, 100f)
    touch(10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 300f)
    // The second finger moves ever farther, by squared steps up to 300 + 25·400 = 10300, so the
    // pinch would pass any limit; the scale stops at 4.
    for (step in 1..5) touch(10L + step * 10, MotionEvent.ACTION_MOVE, 100f, 300f + step * step * 400)
    assertEquals(4f, list.scaleX)
    touch(70, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 10300f)
    touch(80, MotionEvent.ACTION_UP, 100f)
    touch(400, MotionEvent.ACTION_DOWN, 300f)
    // A one-finger drag of 5·400 = 2000 px to the left stops where the page edge meets the view:
    // at scale 4, translationX is (1 − 4) times the width.
    for (step in 1..5) touch(400L + step * 10, MotionEvent.ACTION_MOVE, 300f - step * 400)
    assertEquals(view.width * -3f, list.translationX)
  }
}
