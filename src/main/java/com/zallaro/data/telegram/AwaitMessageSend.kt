/*
 * Suspends until the deferred completes, then returns its value or rethrows its failure.
 */
package com.zallaro.data.telegram

import kotlinx.coroutines.CompletableDeferred

private suspend fun CompletableDeferred<Any>.awaitMessageSend(): Any = await()
