/*
 * Polls condition every 10 ms, returning true once it holds, or false after timeout milliseconds;
 * a zero or negative timeout never expires.
 */
package app.threads

import kotlinx.coroutines.delay

suspend fun waitForCondition(timeout: Long, condition: () -> Boolean): Boolean {
  val startTime = System.currentTimeMillis()
  val endTime = if (timeout > 0) startTime + timeout else Long.MAX_VALUE

  while (!condition()) {
    if (System.currentTimeMillis() > endTime) {
      return false // Timeout reached
    }
    delay(10) // Non-blocking delay
  }
  return true
}
