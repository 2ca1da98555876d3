package com.norverio.companion.core.e2e

import java.io.IOException

/** Thrown when an E2E dial fails; carries the [E2EDialFailure]. */
public class E2EDialException(public val failure: E2EDialFailure) : IOException("e2e dial failed: $failure")
