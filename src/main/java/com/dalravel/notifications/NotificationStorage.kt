package com.dalravel.notifications

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The session and settings the module stores for the services, the push handlers and the call
 * screen. headers is the JSON object of extra request headers; each value is stored under its
 * property's name.
 */
class NotificationStorage(context: Context) {
    private val prefs = context.getSharedPreferences("rakazo.notifications", Context.MODE_PRIVATE)

    var endpoint by stored()
    var token by stored()
    var headers by stored()
    var spaceId by stored()
    var locale by stored()

    var settings: NotificationSettings
        get() = NotificationSettings.fromMap(
            NotificationSettings().toMap().keys.filter(prefs::contains).associateWith { prefs.getBoolean(it, false) },
        )
        set(value) = prefs.edit().apply { value.toMap().forEach { (key, on) -> putBoolean(key, on) } }.apply()

    private fun stored() = object : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            prefs.getString(property.name, null).orEmpty()

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) =
            prefs.edit().putString(property.name, value).apply()
    }
}
