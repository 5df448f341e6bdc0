package com.intellij.cwm.plugin.join

import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

private const val FIRST_DELAY_MILLIS = 500.0

// Runs the action up to the given number of attempts, waiting longer by the factor after each failure;
// the last failure is thrown, and a cancellation is never retried
suspend fun <T> withExponentialRetry(factor: Double, attempts: Int, action: suspend () -> T): T {
  // Waits are 500 ms, then 500 * factor, and so on; e.g. factor 2 with 3 attempts waits 500 ms,
  // then 1000 ms, with no wait after the last failure.
  var delayMillis = FIRST_DELAY_MILLIS
  var attempt = 1
  while (true) {
    try {
      return action()
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      // With attempts of zero or less, the action still runs once.
      if (attempt >= attempts) throw e
    }
    delay(delayMillis.toLong())
    delayMillis *= factor
    attempt++
  }
}
