package com.pelnenix.bearing.client.navigation.access

import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate

/** Access handling for the activity behind a context: the login dialog and the generic error toast. */
class AccessHandler private constructor(private val activity: FragmentActivity) {
    fun getActivity(): FragmentActivity? = activity

    /** Dialog asking to log in; after login the app opens [redirectUrl]. */
    fun getLoginDialog(redirectUrl: String): AccessDialogBuilder? = AccessDialogBuilder(redirectUrl)

    companion object {
        /** For the context's own activity, else the foreground activity; null when there is none. */
        @JvmStatic
        fun get(context: Context): AccessHandler? {
            var c: Context? = context
            // Wrappers are unwrapped until a FragmentActivity or a plain context is reached.
            while (c is ContextWrapper && c !is FragmentActivity) c = c.baseContext
            // A context that has no activity falls back to the application's current activity.
            val activity = c as? FragmentActivity ?: (ApplicationDelegate.getContext() as? ApplicationDelegate)?.currentActivity()
            // null when that fallback is not a FragmentActivity either.
            return (activity as? FragmentActivity)?.let { AccessHandler(it) }
        }

        @JvmStatic
        fun showGenericErrorToast() {
            Toast.makeText(ApplicationDelegate.getContext(), R.string.generic_error, Toast.LENGTH_LONG).show()
        }
    }
}
