/*
 * Shows a local PDF as a vertical list of page images, with pinch, double-tap and horizontal-pan
 * zoom. load opens the document on a single worker thread, measures each page's height-to-width
 * ratio and hands the list to the main thread, where PageAdapter sizes each page and queues
 * renders on the same worker. Finished bitmaps go into an LRU cache keyed by page index. Zoom
 * scales the ListView itself, and sharpen re-renders visible pages at the zoomed width only once a
 * gesture ends. A generation counter and renderWidth let queued work recognise results that are no
 * longer wanted.
 */
package com.dalravel.pdfview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.LruCache
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.sqrt

private const val MAX_ZOOM = 4f
private const val DOUBLE_TAP_ZOOM = 2.5f

// Keeps a single page bitmap below ~64 MB (ARGB_8888).
private const val MAX_PIXELS = 16_000_000.0

class LahePdfView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  private val onLoadError by MapEventDispatcher()
  private val main = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Eight density-independent pixels, used both as the divider and as the top and bottom padding.
   */
  private val gap = (8 * resources.displayMetrics.density).toInt()
  private val pages = ListView(context).apply {
    divider = ColorDrawable(Color.TRANSPARENT)
    dividerHeight = gap
    clipToPadding = false
    setPadding(0, gap, 0, gap)
    // Scaling grows right and down from the top-left corner, which zoomTo and panTo assume in
    // their arithmetic.
    pivotX = 0f
    pivotY = 0f
  }
  /**
   * The budget is one eighth of the heap, but at least 8 MB. sizeOf returns byte counts, so the
   * budget is measured in bytes.
   */
  private val bitmaps = object : LruCache<Int, Bitmap>(
    (Runtime.getRuntime().maxMemory() / 8)
      .toInt()
      .coerceAtLeast(8 * 1024 * 1024)
  ) {
    override fun sizeOf(key: Int, value: Bitmap) = value.byteCount
  }
  /**
   * Height divided by width for each page, indexed like the list. It is replaced only on the main
   * thread.
   */
  private var aspect = emptyList<Float>()
  private var uri: String? = null
  @Volatile
  private var generation = 0
  private var descriptor: ParcelFileDescriptor? = null
  private var renderer: PdfRenderer? = null
  private var zoom = 1f
  /**
   * The zoom that current bitmaps were drawn for; it lags behind zoom during a gesture.
   */
  private var zoomBitmaps = 1f
  private var zoomAnimation: ValueAnimator? = null
  /**
   * Fraction of a pixel of vertical scroll not yet applied, carried between zoomTo calls.
   */
  private var zoomOffset = 0f
  private var pinching = false
  @Volatile
  private var renderWidth = 0
  private val pinch = ScaleGestureDetector(
    context,
    object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
      override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        stopZoomAnimation()
        pinching = true
        parent?.requestDisallowInterceptTouchEvent(true)
        return true
      }

      override fun onScale(detector: ScaleGestureDetector): Boolean {
        zoomTo(zoom * detector.scaleFactor, detector.focusX, detector.focusY)
        return true
      }

      override fun onScaleEnd(detector: ScaleGestureDetector) {
        pinching = false
        sharpen()
      }
    }
  )
  private val gestures = GestureDetector(
    context,
    object : GestureDetector.SimpleOnGestureListener() {
      override fun onDoubleTap(event: MotionEvent): Boolean {
        // For example, a tap at zoom 1 goes to 2.5, and a tap at 2.5 returns to 1. The 1.01
        // threshold tolerates float drift left by animation.
        animateZoom(if (zoom > 1.01f) 1f else DOUBLE_TAP_ZOOM, event.x, event.y)
        return true
      }

      override fun onScroll(
        start: MotionEvent?,
        current: MotionEvent,
        distanceX: Float,
        distanceY: Float
      ): Boolean {
        // At zoom 1 there is nothing to pan, so the list keeps vertical scrolling. distanceX is
        // the distance moved since the last event, so subtracting it makes the content follow the
        // finger.
        if (pinching || zoom <= 1f) return false
        parent?.requestDisallowInterceptTouchEvent(true)
        panTo(pages.translationX - distanceX)
        return true
      }
    }
  )

  init {
    addView(pages, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  override val shouldUseAndroidLayout = true

  override fun dispatchTouchEvent(e: MotionEvent): Boolean {
    // A new touch sequence never starts as a pinch.
    if (e.actionMasked == MotionEvent.ACTION_DOWN) pinching = false
    // Holds whether a pinch was already running before this event, so the list gets exactly one
    // cancel on the event where a pinch starts.
    val zooming = pinching
    pinch.onTouchEvent(e)
    gestures.onTouchEvent(e)
    // While pinching, the list only gets a cancel for the touches it already saw.
    if (pinching) {
      if (!zooming) {
        val cancel = MotionEvent.obtain(e)
        cancel.action = MotionEvent.ACTION_CANCEL
        super.dispatchTouchEvent(cancel)
        cancel.recycle()
      }
      return true
    }
    super.dispatchTouchEvent(e)
    return true
  }

  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    super.onSizeChanged(width, height, oldWidth, oldHeight)
    // A new size makes the scaled height and pan limits meaningless, so zoom starts over.
    resetZoom()
  }

  private fun resetZoom() {
    stopZoomAnimation()
    zoom = 1f
    zoomBitmaps = 1f
    pages.scaleX = 1f
    pages.scaleY = 1f
    pages.translationX = 0f
    // Posted to run after the current pass. fitListHeight does nothing while the list has no
    // layout params.
    post { fitListHeight() }
  }

  private fun zoomTo(nextValue: Float, focusX: Float, focusY: Float) {
    val next = nextValue.coerceIn(1f, MAX_ZOOM)
    if (next == zoom) return
    // Scroll whole pixels to keep the focus point in place; the fraction carries over.
    val offset = zoomOffset + ((focusY / zoom) - (focusY / next))
    // Example: focusY 600 going from zoom 1 to 2 gives 600 − 300 = 300, so the list scrolls 300
    // pixels and the row under the finger stays there.
    val pixels = offset.toInt()
    zoomOffset = offset - pixels
    if (pixels != 0) pages.scrollListBy(pixels)
    // Keeps the content under focusX fixed on screen. Example: focusX 100, translation 0, zoom 1→2
    // gives 100 − 200 = −100.
    val x = focusX - (focusX - pages.translationX) * next / zoom
    zoom = next
    pages.scaleX = next
    pages.scaleY = next
    fitListHeight()
    panTo(x)
  }

  /**
   * Layout height times zoom should equal the view height. For example, a 1000 px view at zoom 2
   * gets a 500 px list, which fills 1000 px once scaled.
   */
  private fun fitListHeight() {
    val params = pages.layoutParams ?: return
    // Scaled up, the list keeps only the height that still fits on screen.
    val nextHeight = if (zoom == 1f) LayoutParams.MATCH_PARENT
      else Math.round(height / zoom)
    if (params.height != nextHeight) {
      params.height = nextHeight
      pages.layoutParams = params
    }
  }

  private fun panTo(next: Float) {
    // The range is from width − width·zoom to 0. For example, width 1000 at zoom 2 allows −1000 to
    // 0, which keeps both edges reachable.
    pages.translationX = next.coerceIn(width - width * zoom, 0f)
  }

  private fun stopZoomAnimation() {
    val animation = zoomAnimation ?: return
    // Cleared before cancel, because cancel fires onAnimationEnd, and its identity check then
    // skips sharpen.
    zoomAnimation = null
    animation.cancel()
  }

  private fun animateZoom(target: Float, focusX: Float, focusY: Float) {
    stopZoomAnimation()
    val animator = ValueAnimator.ofFloat(zoom, target).apply {
      duration = 220
      addUpdateListener { zoomTo(it.animatedValue as Float, focusX, focusY) }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          // An animator that was replaced or cancelled ends here without sharpening.
          if (zoomAnimation !== animation) return
          zoomAnimation = null
          sharpen()
        }
      })
    }
    zoomAnimation = animator
    animator.start()
  }

  private fun sharpen() {
    if (zoomBitmaps == zoom) return
    zoomBitmaps = zoom
    // May empty the cache, since every cached bitmap belongs to the old width.
    val width = useRenderWidth(pages.width)
    for (i in 0 until pages.childCount) {
      val view = pages.getChildAt(i) as? ImageView ?: continue
      val index = view.tag as? Int ?: continue
      render(index, width, view)
    }
  }

  private fun useRenderWidth(layoutWidth: Int): Int {
    // Example: a 1080 px layout at zoom 2.5 renders at 2700 px.
    val width = (layoutWidth.coerceAtLeast(1) * zoomBitmaps).toInt()
    if (width != renderWidth) {
      bitmaps.evictAll()
      renderWidth = width
    }
    return width
  }

  /**
   * Caps the width so that width² × aspect stays at or below MAX_PIXELS. For example, an aspect of
   * 1.414 caps the width at about 3363.
   */
  private fun drawWidth(i: Int, width: Int) = minOf(
    width,
    sqrt(MAX_PIXELS / aspect[i]).toInt()
  ).coerceAtLeast(1)

  fun load(next: String) {
    // Repeating the current uri does nothing, even after a failed load.
    if (next == uri) return
    uri = next
    val current = ++generation
    pages.adapter = null
    bitmaps.evictAll()
    resetZoom()

    worker.execute {
      // Closes the previous document on the worker, after any renders already queued for it.
      closeDocument()
      val loaded = try {
        // Only the URI's path is used; a URI without one ends in a load error.
        val path = Uri.parse(next).path
          ?: throw IllegalArgumentException("Not a file")
        val document = PdfRenderer(
          ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY).also { descriptor = it }
        )
        renderer = document
        // The document stays open afterwards for rendering the pages.
        (0 until document.pageCount).map { index ->
          document.openPage(index).use { page ->
            page.height.toFloat() / page.width
          }
        }
      } catch (e: Exception) {
        // Any failure leaves no document open, and null reports the error below; a document with
        // zero pages also reports it.
        closeDocument()
        null
      }

      main.post {
        // A newer load or a release has happened since this one started.
        if (current != generation) return@post
        if (loaded.isNullOrEmpty()) {
          onLoadError(emptyMap())
        } else {
          aspect = loaded
          pages.adapter = PageAdapter()
        }
      }
    }
  }

  fun release() {
    generation++
    // Closed on the worker, after any render already queued there.
    worker.execute { closeDocument() }
    // After this, the worker accepts no new tasks.
    worker.shutdown()
    bitmaps.evictAll()
  }

  private fun closeDocument() {
    renderer?.close()
    renderer = null
    descriptor?.close()
    descriptor = null
  }

  private fun render(index: Int, width: Int, view: ImageView) {
    // Captured on the main thread and checked again on the worker, because the document,
    // generation or width may change while the task waits.
    val current = generation
    worker.execute {
      val document = renderer
      if (document == null || current != generation || width != renderWidth || index >= document.pageCount) return@execute
      val requestedWidth = drawWidth(index, width)
      val bitmap = runCatching {
        document.openPage(index).use { page ->
          val bitmap = Bitmap.createBitmap(
            requestedWidth,
            (requestedWidth * aspect[index]).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
          )
          // Pages are drawn on white; a new bitmap starts transparent.
          bitmap.eraseColor(Color.WHITE)
          page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
          bitmap
        }
      }.getOrElse { return@execute }

      main.post {
        // Checked again because a load, a release or a change of zoom may have happened while
        // drawing; a stale bitmap is not cached.
        if (current != generation || width != renderWidth) return@post
        bitmaps.put(index, bitmap)
        // The view may have been recycled for another page by now.
        if (view.tag == index) view.setImageBitmap(bitmap)
      }
    }
  }

  private inner class PageAdapter : BaseAdapter() {
    override fun getCount() = aspect.size
    override fun getItem(position: Int) = position
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
      val view = convertView as? ImageView ?: ImageView(context).apply {
        // The bitmap is stretched to the page's layout size, whatever its width.
        scaleType = ImageView.ScaleType.FIT_XY
        setBackgroundColor(Color.WHITE)
      }
      val width = parent.width.coerceAtLeast(1)
      val rendered = useRenderWidth(width)
      view.layoutParams = ViewGroup.LayoutParams(width, (width * aspect[index]).toInt().coerceAtLeast(1))
      // True only when this view already belongs to the same page.
      val recycled = (view.tag as? Int == index)
      val oldBitmap = view.drawable.takeIf { recycled }?.let { (it as? BitmapDrawable)?.bitmap }
      view.tag = index
      // The view already shows this page at the current resolution, so no work is needed.
      if (oldBitmap != null && oldBitmap.width == drawWidth(index, rendered)) return view

      // Never keep the previous document's bitmap on a newly exposed ImageView.
      val cached = bitmaps.get(index)
      // When the cache misses but the view holds an older bitmap of this page, that bitmap stays
      // visible until the new render arrives.
      if (cached != null || oldBitmap == null) view.setImageBitmap(cached)
      if (cached == null) this@LahePdfView.render(index, rendered, view)
      return view
    }
  }
}
