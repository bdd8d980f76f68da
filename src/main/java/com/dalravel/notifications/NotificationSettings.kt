/*
 * Holds four notification toggles and converts them to and from a string-keyed map. fromMap uses
 * the constructor defaults for missing keys, so only liveConnection starts off. toMap writes the
 * same keys, so a round trip keeps every value.
 */
package com.dalravel.notifications

data class NotificationSettings(
  val liveConnection: Boolean = false,
  val messages: Boolean = true,
  val scheduledTasks: Boolean = true,
  val needsAttention: Boolean = true,
) {
  companion object {
    fun fromMap(value: Map<String, Boolean>): NotificationSettings =
      NotificationSettings(
        liveConnection = value["liveConnection"] ?: false,
        messages = value["messages"] ?: true,
        scheduledTasks = value["scheduledTasks"] ?: true,
        needsAttention = value["needsAttention"] ?: true,
      )
  }

  fun toMap(): Map<String, Boolean> =
    mapOf(
      "liveConnection" to liveConnection,
      "messages" to messages,
      "scheduledTasks" to scheduledTasks,
      "needsAttention" to needsAttention,
    )
}
