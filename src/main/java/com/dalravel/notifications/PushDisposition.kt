package com.dalravel.notifications

/** What SenderPush does with a push: hand it to Expo, swallow it, or post it itself. */
enum class PushDisposition {
    EXPO,
    DROP,
    POST,
}
