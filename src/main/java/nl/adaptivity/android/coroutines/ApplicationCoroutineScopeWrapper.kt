/*
 * Runs coroutines that can reach the Android application context. Context.launch puts an
 * ApplicationContext element into the new coroutine's context and runs the block on a wrapper
 * around that coroutine's scope. The wrapper's launch and async read the element from the calling
 * coroutine's context and add it to each child, so nested coroutines keep it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package nl.adaptivity.android.coroutines

import android.content.Context
import kotlin.coroutines.experimental.AbstractCoroutineContextElement
import kotlin.coroutines.experimental.CoroutineContext
import kotlin.internal.LowPriorityInOverloadResolution
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.CoroutineStart
import kotlinx.coroutines.experimental.DefaultDispatcher
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.Job

@PublishedApi
internal class ApplicationCoroutineScopeWrapper(val parent: CoroutineScope) : ContextedCoroutineScope<Context, ApplicationCoroutineScopeWrapper> {
    /**
     * Delegates to the wrapped scope, so this is the context of the coroutine that built the
     * wrapper.
     */
    @Deprecated("Replace with top-level coroutineContext", replaceWith = ReplaceWith("coroutineContext", imports = ["kotlin.coroutines.experimental.coroutineContext"]))
    @LowPriorityInOverloadResolution
    override val coroutineContext: CoroutineContext
        get() = parent.coroutineContext

    override val isActive: Boolean
        get() = parent.isActive

    /**
     * Calls applicationContext again on the stored Context, so a non-application Context placed in
     * the element still yields its application context.
     */
    override suspend fun getAndroidContext(): Context = applicationContext().applicationContext

    /** Looks up the application context in the context of the calling coroutine. */
    suspend fun applicationContext(): ApplicationContext = kotlin.coroutines.experimental.coroutineContext[ApplicationContext] ?: throw IllegalStateException("Missing application context")

    /**
     * Must run in a coroutine carrying an ApplicationContext element, or applicationContext()
     * throws IllegalStateException before any child starts; the parent parameter here shadows the
     * wrapper's parent property.
     */
    override suspend fun launch(context: CoroutineContext, start: CoroutineStart, parent: Job?, block: suspend ApplicationCoroutineScopeWrapper.() -> Unit): Job {
        return kotlinx.coroutines.experimental.launch (context + applicationContext(), start, parent) {
            ApplicationCoroutineScopeWrapper(this).block()
        }
    }

    /**
     * In context + applicationContext() the right side wins on the shared key, so the caller's
     * element replaces any ApplicationContext already in the given context.
     */
    override suspend fun <T> async(context: CoroutineContext, start: CoroutineStart, parent: Job?, block: suspend ApplicationCoroutineScopeWrapper.() -> T): Deferred<T> {
        return kotlinx.coroutines.experimental.async (context + applicationContext(), start, parent) {
            ApplicationCoroutineScopeWrapper(this).block()
        }
    }
}

/** A scope whose coroutines and their children reach an Android context [C]. */
interface ContextedCoroutineScope<out C : Context, out S : ContextedCoroutineScope<C, S>> : CoroutineScope {
    suspend fun getAndroidContext(): C

    /**
     * By default the child uses DefaultDispatcher, starts immediately and gets no explicit parent
     * Job.
     */
    suspend fun launch(context: CoroutineContext = DefaultDispatcher, start: CoroutineStart = CoroutineStart.DEFAULT, parent: Job? = null, block: suspend S.() -> Unit): Job

    suspend fun <T> async(context: CoroutineContext = DefaultDispatcher, start: CoroutineStart = CoroutineStart.DEFAULT, parent: Job? = null, block: suspend S.() -> T): Deferred<T>
}

/** Coroutine context element carrying the application context. */
class ApplicationContext(val applicationContext: Context) : AbstractCoroutineContextElement(ApplicationContext) {
    /**
     * The companion is the key, so coroutineContext[ApplicationContext] finds this element.
     */
    companion object Key : CoroutineContext.Key<ApplicationContext>
}

/** Launches [block] in a coroutine carrying the application context. */
inline fun Context.launch(context: CoroutineContext = DefaultDispatcher, crossinline block: suspend ContextedCoroutineScope<Context, *>.() -> Unit): Job =
    kotlinx.coroutines.experimental.launch(context + ApplicationContext(applicationContext)) { ApplicationCoroutineScopeWrapper(this).block() }
