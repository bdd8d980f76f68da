/*
 * Small working replacement for the product's notification server, which can't be had here: the
 * JDK's HttpServer on the loopback address, on a port chosen when it starts, serving only the
 * procedures the code calls. Each checks the bearer token the server was given and refuses any
 * other. declineIncomingCall keeps the declined call ids; listRuns answers with the runs of the
 * space named by the x-rakazo-space-id header, as the host added or changed them with putRun, and
 * counts the polls.
 */
package com.dalravel.notifications

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class LaheServer(private val token: String) : AutoCloseable {
  val declined = CopyOnWriteArrayList<String>()
  val polls = AtomicInteger()
  private val runs = ConcurrentHashMap<String, RunRecord>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val endpoint = "http://${server.address.address.hostAddress}:${server.address.port}"

  init {
    server.createContext("/rpc/notifications/") { exchange -> exchange.use { answer(it) } }
    server.start()
  }

  private fun answer(exchange: HttpExchange) {
    if (exchange.requestMethod != "POST" || exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
      return exchange.sendResponseHeaders(401, -1)
    }
    val input = JSONObject(exchange.requestBody.readBytes().decodeToString()).getJSONObject("json")
    val output: Any = when (exchange.requestURI.path.substringAfterLast('/')) {
      "declineIncomingCall" -> declined.add(input.getString("callId"))
      "listRuns" -> JSONArray().also { polls.incrementAndGet() }.apply {
        val space = exchange.requestHeaders.getFirst("x-rakazo-space-id")
        runs.values.filter { it.spaceId == space }.forEach { run ->
          put(JSONObject(RunRecord::class.java.declaredFields.associate { it.isAccessible = true; it.name to it.get(run) }))
        }
      }
      else -> return exchange.sendResponseHeaders(404, -1)
    }
    val body = JSONObject().put("json", output).toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, body.size.toLong())
    exchange.responseBody.write(body)
  }

  /** Adds the run, or changes the one with its runId. */
  fun putRun(run: RunRecord) {
    runs[run.runId] = run
  }

  override fun close() = server.stop(0)
}
