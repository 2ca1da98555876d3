package com.norverio.appwebview.core

/**
 * Parsing of connectivity allowlist entries in origin form
 * (`https://api.example.com:8443`, optionally with a `*.` wildcard).
 * Everything in here is pure string logic.
 */
object AppWebOrigins {
    /** Lowercase DNS label: alnum with interior dashes, 1–63 chars, no edge dash. */
    private const val LABEL = "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"

    /**
     * `scheme://host[:port]` with an optional single leading `*.`
     * wildcard. Userinfo, paths, query/fragment and bare `*` are outside
     * the form and never match.
     */
    private val PATTERN =
        Regex("""^(https|wss)://(\*\.)?((?:$LABEL\.)+$LABEL)(?::([1-9][0-9]{0,4}))?/?$""")

    /**
     * One parsed entry. `host` excludes the `*.` prefix, which `wildcard` records instead.
     */
    data class Origin(
        val scheme: String,
        val host: String,
        val wildcard: Boolean,
        /** Explicit non-default port, or null (scheme default implied). */
        val port: Int?,
    ) {
        val text: String
            get() =
                scheme + "://" +
                    (if (wildcard) "*." else "") +
                    host +
                    (port?.let { ":$it" } ?: "")
    }

    /** Normalize one entry — trimmed and lowercased first. */
    fun origin(entry: String): String? = parse(entry)?.text

    /**
     * Normalized, de-duplicated origins of both lists (connect first, then
     * resources). Looks at no more than 256 raw entries and returns at most
     * 64 valid origins.
     */
    fun origins(connect: List<String>, resources: List<String>): List<String> =
        LinkedHashSet<String>().also { out ->
            for (entry in (connect + resources).take(256)) {
                origin(entry)?.let(out::add)
                // Duplicates and invalid entries do not grow the set, so this stops only at 64
                // distinct origins.
                if (out.size >= 64) return out.toList()
            }
        }.toList()

    /**
     * Parse one entry. Hosts with an all-numeric final label are rejected
     * (blocks `127.0.0.1`/`10.0.0.1`-style IP literals, even with a
     * wildcard prefix); an explicit port 443 is stripped.
     */
    fun parse(entry: String): Origin? {
        // Lowercased before matching because `LABEL` accepts only lowercase. The 300-char cap
        // bounds regex work.
        val trimmed = entry.trim().lowercase()
        if (trimmed.isEmpty() || trimmed.length > 300) return null
        val match = PATTERN.find(trimmed) ?: return null
        val scheme = match.groupValues[1]
        val host = match.groupValues[3]
        val portText = match.groupValues[4]
        if (host.substringAfterLast('.').all { it in '0'..'9' }) {
            return null
        }
        val port = when {
            portText.isEmpty() -> null
            else -> portText.toIntOrNull() ?: return null
        }
        // The pattern allows up to 99999, so 65536 and above are rejected here.
        if (port != null && port !in 1..65535) return null
        return Origin(
            scheme = scheme,
            host = host,
            wildcard = match.groupValues[2].isNotEmpty(),
            port = port.takeIf { it != 443 },
        )
    }
}
