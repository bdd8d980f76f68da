package com.dalravel.notifications

import java.net.InetAddress
import java.net.URI

/**
 * https:// may reach any host. http:// only reaches the local network: localhost, a loopback
 * address or a private range. Anything else, or a value that does not parse, is refused.
 */
fun isAllowedNotificationEndpoint(endpoint: String): Boolean {
    val uri = runCatching { URI(endpoint) }.getOrNull() ?: return false
    val host = uri.host?.removeSurrounding("[", "]")?.lowercase() ?: return false
    return when (uri.scheme?.lowercase()) {
        "https" -> true
        "http" -> host == "localhost" || isLocalAddress(host)
        else -> false
    }
}

private fun isLocalAddress(host: String): Boolean {
    // Only IP literals are read, so no name is ever looked up.
    if (':' in host) {
        val address = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return false
        return address.isLoopbackAddress || address.isSiteLocalAddress
    }
    val parts = host.split('.').map { part -> part.toIntOrNull()?.takeIf { it in 0..255 } ?: return false }
    if (parts.size != 4) return false
    val (a, b) = parts
    return a == 127 || a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168)
}
