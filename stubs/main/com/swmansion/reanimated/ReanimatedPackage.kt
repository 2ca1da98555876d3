// Stand-in for react-native-reanimated's React package; its native modules serve JavaScript's runtime, none of the app's calls.
package com.swmansion.reanimated

import unnamed.ReactPackage

class ReanimatedPackage : ReactPackage
