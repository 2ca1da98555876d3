// Stand-in for React Native's edge-to-edge switch (WindowUtil.kt): whether views draw edge to edge.
package com.facebook.react.views.view

@Volatile
var isEdgeToEdgeFeatureFlagOn: Boolean = false
  private set

fun setEdgeToEdgeFeatureFlagOn() {
  isEdgeToEdgeFeatureFlagOn = true
}
