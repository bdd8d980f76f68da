package com.dalravel.notifications

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * A context whose resources resolve in the given locale (a language tag such as "de" or "pt-BR").
 * A blank locale gives the context as it is.
 */
fun localizedContext(context: Context, locale: String): Context {
    if (locale.isBlank()) return context
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(Locale.forLanguageTag(locale))
    return context.createConfigurationContext(configuration)
}
