/*
 * Routes a link by NavigationType.of: a PDF goes only to PdfOpenManager; any other url becomes an
 * activity intent from IntentBuilder.
 */
package com.pelnenix.bearing.client.navigation.access

import android.content.ActivityNotFoundException
import android.content.Context
import com.pelnenix.bearing.client.navigation.NavigationType
import com.pelnenix.bearing.client.navigation.PdfOpenManager

/** Opens any link: nx:// screens, PDFs (downloaded and shown), other pages in the browser. */
object NavigationHelper {
    @JvmStatic
    fun navigateToUrl(context: Context, url: String) {
        if (NavigationType.of(url) == NavigationType.PDF) {
            PdfOpenManager(context, url).open()
            return
        }
        try {
            context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url))
        } catch (e: ActivityNotFoundException) {
            // No activity can handle the intent, so the user sees the generic error toast instead
            // of a crash.
            AccessHandler.showGenericErrorToast()
        }
    }
}
