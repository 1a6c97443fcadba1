/*
 * Gives US English as the fixed default locale, also as a static member for Java callers.
 */
package com.pelnenix.bearing.client.model

import java.util.Locale

object Language {

    @JvmStatic
    val defaultLocale: Locale
        get() = Locale.US

}
