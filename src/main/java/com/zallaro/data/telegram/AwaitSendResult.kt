/*
 * File-private helper that suspends on the deferred and returns whatever value completes it.
 */
package com.zallaro.data.telegram

import kotlinx.coroutines.CompletableDeferred

private suspend fun CompletableDeferred<Any>.awaitSendResult(): Any = await()
