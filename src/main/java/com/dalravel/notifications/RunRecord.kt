/*
 * Holds one run as immutable data: its ids, its bot and optional group, the thread, status,
 * prompt, trigger and notification flag.
 */
package com.dalravel.notifications

data class RunRecord(
    val runId: String,
    val spaceId: String,
    val botId: String,
    val botName: String,
    val groupId: String?,
    val groupName: String?,
    val threadId: String,
    val status: String,
    val prompt: String,
    val trigger: String,
    val notificationsEnabled: Boolean,
)
