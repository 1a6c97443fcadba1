package com.pelnenix.bearing.client.navigation

import android.content.Context

class DrawerNavigationHelper {
    /** What a screen with a navigation drawer offers to drawer items. */
    interface NavigationDrawerActions {
        /** [action] runs the next time the drawer has closed. */
        fun setDrawerClosedAction(action: Runnable?)

        /**
         * Nullable, so drawer items must handle a screen without a context.
         */
        fun getContext(): Context?
    }
}
