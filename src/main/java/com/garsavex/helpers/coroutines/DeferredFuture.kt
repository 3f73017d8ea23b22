/*
 * Maps the Future calls onto the Deferred: isDone is isCompleted, which is also true after
 * cancellation or failure. Both get variants block the calling thread in runBlocking until await
 * returns.
 */
package com.garsavex.helpers.coroutines

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Lets Java code hold a [Deferred] as a [Future]: cancelling the future cancels the coroutine, and
 * get blocks until its result is there.
 */
class DeferredFuture<T>(private val deferred: Deferred<T>) : Future<T> {

    /**
     * True only when the Deferred had not completed yet; cancellation is cooperative, so the
     * coroutine stops at its next suspension point or check.
     */
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        if (deferred.isCompleted) {
            return false
        }
        deferred.cancel()
        return true
    }

    override fun isCancelled(): Boolean = deferred.isCancelled

    override fun isDone(): Boolean = deferred.isCompleted

    override fun get(): T = runBlocking { await() }

    override fun get(timeout: Long, unit: TimeUnit): T = runBlocking {
        try {
            // toMillis truncates, so a timeout under one millisecond becomes 0, and withTimeout
            // fails at once for 0 or less; either way the caller sees the Future's
            // TimeoutException.
            withTimeout(unit.toMillis(timeout)) { await() }
        } catch (e: TimeoutCancellationException) {
            throw TimeoutException()
        }
    }

    private suspend fun await(): T {
        try {
            return deferred.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw ExecutionException(e)
        }
    }
}
