/*
 * Bundles a notification's title, body and channel text as one value.
 */
package com.dalravel.notifications

internal data class NotificationCopy(
  val title: String,
  val body: String,
  val channel: String,
)
