package it.brasario.app

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub
import stubs.BackendStub
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the stand-ins once per test JVM, switches devices and waits for the app's callbacks. */
object TestHost {
    private val preferenceFiles = listOf("brasario_session", "brasario_device")

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Points the app at the backend stand-in and starts each test as a new device. */
    fun start() {
        AndroidKeyStoreStub.install()
        BackendStub.baseUrl
        clearDevice()
    }

    /** Runs the block as another, new device, then gives this device back its key and session. */
    fun <T> asNewDevice(block: () -> T): T {
        val saved = preferenceFiles.associateWith { HashMap(context.getSharedPreferences(it, 0).all) }
        val keys = HashMap(AndroidKeyStoreStub.keys)
        clearDevice()
        try {
            return block()
        } finally {
            clearDevice()
            AndroidKeyStoreStub.keys.putAll(keys)
            saved.forEach { (file, values) ->
                val editor = context.getSharedPreferences(file, 0).edit()
                values.forEach { (key, value) -> if (value is Long) editor.putLong(key, value) else editor.putString(key, value as String?) }
                editor.commit()
            }
        }
    }

    private fun clearDevice() {
        preferenceFiles.forEach { context.getSharedPreferences(it, 0).edit().clear().commit() }
        AndroidKeyStoreStub.keys.clear()
    }

    /** Makes one call of the app's and waits for its callback: the value, or the error code as the failure. */
    fun <T> outcome(call: (onSuccess: (T) -> Unit, onError: (String) -> Unit) -> Unit): Result<T> {
        val latch = CountDownLatch(1)
        var result: Result<T>? = null
        call({ result = Result.success(it); latch.countDown() }, { result = Result.failure(Exception(it)); latch.countDown() })
        assertTrue("no callback", latch.await(10, TimeUnit.SECONDS))
        return result!!
    }

    fun <T> success(call: (onSuccess: (T) -> Unit, onError: (String) -> Unit) -> Unit): T = outcome(call).getOrThrow()

    fun <T> error(call: (onSuccess: (T) -> Unit, onError: (String) -> Unit) -> Unit): String? =
        outcome(call).exceptionOrNull()?.message

    /** Runs the main looper's due tasks until the condition holds (callbacks arrive on other threads). */
    fun waitUntil(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }
}
