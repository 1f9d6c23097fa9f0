/*
 * Runs a suspending block and returns its message string with no extra handling.
 */
package com.zallaro

private suspend fun runBusyMessage(block: suspend () -> String): String =
    block()
