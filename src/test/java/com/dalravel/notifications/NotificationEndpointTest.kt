/*
 * Checks isAllowedNotificationEndpoint against fixed lists. https passes for any host, and http
 * passes only for loopback and private IPv4 ranges. Malformed URLs, other schemes, octets above
 * 255 and hostnames that merely contain a local address all fail.
 */
package com.dalravel.notifications

import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationEndpointTest {
  @Test
  fun httpsReachesAnyHostAndHttpOnlyTheLocalNetwork() {
    val allowed = listOf(
      "https://lahe.example.com", "https://8.8.8.8:443/api", "http://localhost:8081", "http://127.0.0.1:3000",
      "http://10.0.2.2", "http://172.20.1.5", "http://192.168.1.20:3000", "http://[::1]:3000",
    )
    val refused = listOf(
      "http://lahe.example.com", "http://8.8.8.8", "http://172.32.0.1", "http://192.169.0.1", "http://10.0.0.256",
      "ftp://10.0.0.1", "https://", "not a url", "", "http://127.0.0.1.nip.io",
    )
    assertEquals(allowed, allowed.filter(::isAllowedNotificationEndpoint))
    assertEquals(emptyList<String>(), refused.filter(::isAllowedNotificationEndpoint))
  }
}
