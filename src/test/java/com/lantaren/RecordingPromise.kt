/*
 * Records the one outcome of a React Native Promise and lets a test wait for it while
 * Robolectric's main looper is paused. Every resolve and reject overload funnels into settle,
 * which stores the value or the code and message and refuses a second settlement. await advances
 * the looper clock in 10 ms steps through runLooper, each followed by a short real sleep so worker
 * threads can post their results; call bundles creating, passing and awaiting a promise.
 */
package com.lantaren

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Promise that React Native hands to a module, keeping how it settled. */
class RecordingPromise : Promise {
  /**
   * Volatile because a worker thread may settle while the test thread polls this in await.
   */
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) = settle(value, null, null)

  override fun reject(code: String, message: String?) = settle(null, code, message)

  override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)

  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)

  override fun reject(throwable: Throwable) = settle(null, null, throwable.message)

  override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(null, null, throwable.message)

  override fun reject(code: String, userInfo: WritableMap) = settle(null, code, null)

  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) =
    settle(null, code, throwable?.message)

  override fun reject(code: String, message: String?, userInfo: WritableMap) = settle(null, code, message)

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    settle(null, code, message)

  @Deprecated("Deprecated in Java")
  override fun reject(message: String) = settle(null, null, message)

  private fun settle(value: Any?, code: String?, message: String?) {
    // A module that answers twice fails the test here rather than having its second answer lost.
    check(!settled) { "settled twice: $this" }
    this.value = value
    this.code = code
    this.message = message
    // Written last, so a thread that reads settled as true also sees the fields set above.
    settled = true
  }

  /**
   * Runs the main looper in steps of 10 ms of its clock, letting the worker threads run between
   * them, until this has settled or a minute has passed on that clock.
   */
  fun await(): RecordingPromise {
    repeat(6_000) {
      if (settled) return this
      runLooper(10)
    }
    return this
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"
}

/** Lets the main looper's clock pass by [millis], with a pause for the worker threads. */
fun runLooper(millis: Long) {
  shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
  Thread.sleep(2)
}

/** Hands a new promise to [method] and waits until it has settled. */
fun call(method: (RecordingPromise) -> Unit): RecordingPromise = RecordingPromise().also(method).await()
