// Stand-in for react-native-worklets's React package; its native modules serve JavaScript's runtime, none of the app's calls.
package com.swmansion.worklets

import unnamed.ReactPackage

class WorkletsPackage : ReactPackage
