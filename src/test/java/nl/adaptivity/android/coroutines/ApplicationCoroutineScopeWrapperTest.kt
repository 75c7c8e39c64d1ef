/*
 * Robolectric tests check that coroutines started from an Android context see the application
 * through getAndroidContext, in nested launch and async children too, and that a scope queried
 * after its coroutine ends throws.
 */
package nl.adaptivity.android.coroutines

import android.content.ContextWrapper
import kotlinx.coroutines.experimental.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApplicationCoroutineScopeWrapperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun blockAndChildrenReachTheApplication() = runBlocking {
        var seen = listOf<Any?>()
        ContextWrapper(app).launch {
            val own = coroutineContext[Job]
            launch(CoroutineName("child")) {
                // The third entry is true only when the child runs under its own Job, distinct
                // from the parent's, and is still active.
                seen += listOf(getAndroidContext(), coroutineContext[CoroutineName]?.name, coroutineContext[Job] !== own && isActive)
            }.join()
            seen += async { getAndroidContext() }.await()
        }.join()
        assertEquals(listOf(app, "child", true, app), seen)
    }

    @Test fun coroutineWithoutApplicationContextThrows() = runBlocking {
        lateinit var scope: ContextedCoroutineScope<*, *>
        // The scope is saved and queried only after join, so getAndroidContext below runs once its
        // coroutine has finished.
        app.launch { scope = this }.join()
        assertEquals("Missing application context", try { scope.getAndroidContext() } catch (e: IllegalStateException) { e.message })
    }
}
