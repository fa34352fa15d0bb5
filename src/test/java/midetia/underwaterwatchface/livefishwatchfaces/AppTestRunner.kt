package midetia.underwaterwatchface.livefishwatchfaces

import android.os.Looper
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric's runner, but the sandbox also loads the classes of package kotlin, where the app keeps
 * log and toast, so that they reach the sandbox's Android classes.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration {
        val builder = InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        builder.packagesToNotAcquire.remove("kotlin.")
        return builder.build()
    }
}

/** Runs the main looper, as the device would, while other threads work, until the condition holds or time is up. */
fun idleUntil(millis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    } while (!condition() && System.currentTimeMillis() < end)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the work on a worker thread, as Google Play services calls the app, and rethrows what it throws. */
fun offMainThread(work: () -> Unit) {
    var failure: Throwable? = null
    val thread = Thread {
        try {
            work()
        } catch (e: Throwable) {
            failure = e
        }
    }
    thread.start()
    while (thread.isAlive) {
        shadowOf(Looper.getMainLooper()).idle()
        thread.join(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
    failure?.let { throw it }
}
