package com.pelnenix.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher

/** The app's dispatchers; tests may swap them. */
object Dispatchers {
    @JvmField
    var IO: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.IO

    @JvmField
    var Default: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Default

    @JvmField
    var Main: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.Main
}
