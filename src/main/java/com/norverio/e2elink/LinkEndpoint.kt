package com.norverio.e2elink

/**
 * The client-facing description of a live link: base URL plus the headers the
 * client sends.
 */
data class LinkEndpoint(
    val baseUrl: String,
    val headers: Map<String, String>,
) {
    /** The endpoint as a string-keyed map. */
    fun body(): Map<String, Any> = mapOf(
        "baseURL" to baseUrl,
        "headers" to headers,
    )
}
