package com.pelnenix.util.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Under a SupervisorJob, one failed piece of work cancels neither the others nor the scope.
 * Nothing here ever cancels this scope.
 */
private val appScope = CoroutineScope(SupervisorJob())

/** Launches named background work in the app-wide scope (IO dispatcher unless given). */
fun work(name: String, context: CoroutineContext = Dispatchers.IO, begin: suspend CoroutineScope.() -> Unit): Job =
    appScope.launch(context + CoroutineName(name), block = begin)
