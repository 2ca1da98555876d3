/*
 * Declares a widget provider registered under the name "NeedsYouWidget".
 */
package com.norverio.companion

import unnamed.WidgetProviderBase

class NeedsYouWidgetProvider : WidgetProviderBase("NeedsYouWidget")
