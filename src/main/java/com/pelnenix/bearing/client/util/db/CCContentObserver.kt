package com.pelnenix.bearing.client.util.db

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * Registers itself for content URIs and hands each change to the wrapper's current observer, so
 * the wrapper may swap or drop its observer at any time.
 */
class CCContentObserver(private val wrapper: ContentObserverWrapper) : ContentObserver(Handler(Looper.getMainLooper())) {

    interface ContentObserverWrapper {
        fun getContentObserver(): ContentObserver?
        fun getContext(): Context?
    }

    /**
     * Without a context nothing is registered, and no error is raised.
     */
    fun registerSelf(uri: Uri, notifyForDescendants: Boolean) {
        wrapper.getContext()?.contentResolver?.registerContentObserver(uri, notifyForDescendants, this)
    }

    fun unregisterSelf() {
        wrapper.getContext()?.contentResolver?.unregisterContentObserver(this)
    }

    /**
     * onChange runs on the main thread because of the main-looper handler. When the wrapper has no
     * observer, the change is dropped.
     */
    override fun onChange(selfChange: Boolean, uri: Uri?) {
        wrapper.getContentObserver()?.dispatchChange(selfChange, uri)
    }
}
