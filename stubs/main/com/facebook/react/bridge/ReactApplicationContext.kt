// Stand-in for React Native's ReactApplicationContext: the React context wrapping the Application.
package com.facebook.react.bridge

import android.content.Context

open class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext ?: context)
