package com.garsavex.helpers.coroutines

import java.util.concurrent.Callable

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

/**
 * Helpers that run work on background dispatchers and deliver results on the main thread.
 */
object Asyncer {
    @JvmOverloads
    @JvmStatic
    fun doAsync(
        async: Runnable, ui: Runnable? = null,
        cpuBound: Boolean = false
    ): Job {
        // CPU-bound work goes to the Default dispatcher; everything else to IO, which tolerates
        // blocking calls.
        return GlobalScope.launch(if (cpuBound) Dispatchers.Default else Dispatchers.IO) {
            async.run()
            if (ui != null) {
                // The UI callback runs in a separate coroutine on the main thread, so the returned
                // Job may complete before it has run.
                GlobalScope.launch(Dispatchers.Main) { ui.run() }
            }
        }
    }

    @JvmOverloads
    @JvmStatic
    fun <S> doAsync(async: Callable<S>, ui: Consumer<in S>,
                    cpuBound: Boolean = false): Job {
        return GlobalScope.launch(if (cpuBound) Dispatchers.Default else Dispatchers.IO) {
            // If the callable throws, the consumer is never called and the exception goes to
            // GlobalScope's uncaught handler.
            val result = async.call()
            GlobalScope.launch(Dispatchers.Main) { ui.consume(result) }
        }
    }

    @JvmOverloads
    @JvmStatic
    fun <S> doAsync(async: Callable<S>,
                    cpuBound: Boolean = false): DeferredFuture<S> {
        // Wraps the Deferred so the result can be obtained later instead of being pushed to a UI
        // callback.
        return DeferredFuture(
            GlobalScope.async(if (cpuBound) Dispatchers.Default else Dispatchers.IO) {
                async.call()
            })
    }

    /**
     * Creates a conflated actor, i.e. an actor that will always consume the last produced
     * element while all previous unconsumed elements will be discarded.
     *
     * @param consumer    Consumer that consumes the message on the dispatcher's thread.
     * @param dispatcher  Optional custom dispatcher that shall be used. If not
     * specified the Dispatchers.Main shall be used instead.
     * @param <E>         Elements that are being produced that can be transported via the channel.
     * @return Channel to where the elements are produced.
     */
    @JvmOverloads
    @JvmStatic
    @ObsoleteCoroutinesApi
    fun <E> conflatedActor(consumer: Consumer<in E>,
                           dispatcher: CoroutineDispatcher = Dispatchers.Main): SendChannel<E> {
        // With a conflated channel, sends never suspend; if the consumer is still busy, only the
        // most recent element is kept for it.
        return GlobalScope.actor(dispatcher, Channel.CONFLATED) {
            for (e in channel) {
                consumer.consume(e)
            }
        }
    }
}
