package com.norverio.companion.core.e2e

import java.io.IOException

/** What a failed attempt concluded. */
class E2ELinkException(
    val problem: E2EConnectionProblem,
) : IOException(problem.line("your computer"))
