package com.pelnenix.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher

/** Dispatchers handed to a class so tests can replace them. */
interface DispatcherProvider {
    fun io(): CoroutineDispatcher
}

class DefaultDispatcherProvider : DispatcherProvider {
    /**
     * The app uses its shared IO dispatcher, while tests supply their own provider.
     */
    override fun io() = Dispatchers.IO
}
