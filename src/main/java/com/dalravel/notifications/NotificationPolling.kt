/*
 * A run id is marked seen only after handle returns true, so failed handling is retried; a null
 * session space owns no history.
 */
package com.dalravel.notifications

fun handleUnseenCompletion(runId: String, seen: MutableSet<String>, handle: () -> Boolean) {
  if (seen.contains(runId)) {
    return
  }

  if (handle()) {
    seen.add(runId)
  }
}

fun ownsStoredHistory(storedSpaceId: String?, sessionSpaceId: String?): Boolean =
  sessionSpaceId != null && storedSpaceId == sessionSpaceId
