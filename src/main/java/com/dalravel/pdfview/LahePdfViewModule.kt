package com.dalravel.pdfview

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Registers LahePdfView with the Expo runtime: its load error event, the uri prop that loads a
 * document, and the release of its document and worker when the view is destroyed.
 */
class LahePdfViewModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("LahePdfView")
    View(LahePdfView::class) {
      Events("onLoadError")
      Prop("uri") { view: LahePdfView, uri: String -> view.load(uri) }
      OnViewDestroys { view: LahePdfView -> view.release() }
    }
  }
}
