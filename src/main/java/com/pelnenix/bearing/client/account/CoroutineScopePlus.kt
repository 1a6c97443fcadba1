package com.pelnenix.bearing.client.account

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

/** `scope + context` for this package (CheckAccessTokenExpiry builds its scope this way). */
internal operator fun CoroutineScope.plus(context: CoroutineContext): CoroutineScope = CoroutineScope(coroutineContext + context)
