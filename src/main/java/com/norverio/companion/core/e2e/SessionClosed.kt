/*
 * Signals an ended e2e session as an IOException carrying its close code.
 */
package com.norverio.companion.core.e2e

import java.io.IOException

/**
 * The code is only kept and shown in the message text.
 */
public class SessionClosed(public val code: Int) : IOException("e2e session closed ($code)")
