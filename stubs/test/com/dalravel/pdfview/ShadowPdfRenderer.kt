/*
 * Stand-in for Android's PdfRenderer, whose native code Robolectric lacks: Robolectric shadows of
 * PdfRenderer and PdfRenderer.Page, registered in robolectric.properties, that hand the work to
 * Apache PDFBox: the page count, each page's size in points, and the page's pixels drawn into the
 * bitmap at the bitmap's width.
 */
package com.dalravel.pdfview

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject
  private lateinit var real: PdfRenderer
  lateinit var document: PDDocument

  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    // A file that is not a PDF throws an IOException here, as the platform's renderer does.
    document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
  }

  @Implementation
  fun getPageCount() = document.numberOfPages

  @Implementation
  fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
    PdfRenderer.Page::class.java,
    ClassParameter.from(PdfRenderer::class.java, real),
    ClassParameter.from(Int::class.javaPrimitiveType, index),
  )

  @Implementation
  fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
  private lateinit var document: PDDocument
  private var index = 0

  @Implementation
  fun __constructor__(renderer: PdfRenderer, index: Int) {
    document = Shadow.extract<ShadowPdfRenderer>(renderer).document
    this.index = index
  }

  @Implementation
  fun getWidth() = document.getPage(index).mediaBox.width.toInt()

  @Implementation
  fun getHeight() = document.getPage(index).mediaBox.height.toInt()

  @Implementation
  fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
    val image = PDFRenderer(document).renderImage(index, bitmap.width.toFloat() / getWidth())
    val width = minOf(bitmap.width, image.width)
    val height = minOf(bitmap.height, image.height)
    val pixels = image.getRGB(0, 0, width, height, null, 0, width)
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
  }

  @Implementation
  fun close() {
  }
}
