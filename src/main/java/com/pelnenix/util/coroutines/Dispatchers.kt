/*
 * Exposes the kotlinx coroutine dispatchers as fields that @JvmField lets Java read directly, e.g.
 * Dispatchers.IO.
 */
package com.pelnenix.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher

/** The app's dispatchers. */
object Dispatchers {
    @JvmField
    val IO: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.IO

    @JvmField
    val Default: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Default

    @JvmField
    val Main: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Main
}
