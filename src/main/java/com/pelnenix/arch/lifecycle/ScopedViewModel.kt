package com.pelnenix.arch.lifecycle

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** ViewModel with a main-thread coroutine scope that is cancelled when the model is cleared. */
abstract class ScopedViewModel : ViewModel() {
    /**
     * SupervisorJob: one failing child neither cancels its siblings nor the scope.
     */
    val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCleared() {
        super.onCleared()
        // Cancels every job that was launched. The scope cannot start new work after this.
        uiScope.cancel()
    }
}
