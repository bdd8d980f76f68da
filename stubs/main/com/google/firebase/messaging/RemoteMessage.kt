/*
 * Stand-in for Firebase's RemoteMessage (Firebase Cloud Messaging can't be had here): a push's
 * data map.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
