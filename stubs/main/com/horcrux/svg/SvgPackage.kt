// Stand-in for react-native-svg's React package; its native modules serve JavaScript's runtime, none of the app's calls.
package com.horcrux.svg

import unnamed.ReactPackage

class SvgPackage : ReactPackage
