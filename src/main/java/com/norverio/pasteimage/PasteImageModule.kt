/*
 * Registers the PasteImage native view, which can send onPasteImages events to JavaScript.
 */
package com.norverio.pasteimage

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PasteImageModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PasteImage")

    View(PasteImageView::class) {
      Events("onPasteImages")
    }
  }
}
