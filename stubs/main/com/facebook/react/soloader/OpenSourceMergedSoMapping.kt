// Stand-in for React Native's OpenSourceMergedSoMapping: React Native's libraries merged into libreactnative.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping {
  private val merged = setOf("fabricjni", "jsi", "react_newarchdefaults", "reactnativejni", "turbomodulejsijni", "yoga")

  override fun mapLibName(libraryName: String): String = if (libraryName in merged) "reactnative" else libraryName
}
