/*
 * Logs messages under one tag with elapsed wall-clock times: progress reports milliseconds since
 * the previous progress call or construction, total reports milliseconds since construction, and
 * every method returns the same logger for chaining.
 */
package com.garsavex.helpers

class TimedLogger(val tag: String) {
    private val start: Long
    private var current: Long

    constructor(clazz: Class<*>) : this(clazz.simpleName)

    init {
        start = System.currentTimeMillis()
        current = start
    }

    fun progress(message: String): TimedLogger {
        val now = System.currentTimeMillis()
        TwLog.i(tag, "$message\nCOMPLETED IN: " + (now - current) + "ms")
        // Moving the mark here makes the next progress time cover only the following step.
        current = now
        return this
    }

    fun message(message: String): TimedLogger {
        TwLog.i(tag, message)
        return this
    }

    fun message(message: String, throwable: Throwable): TimedLogger {
        TwLog.e(tag, message, throwable)
        return this
    }

    fun total(message: String): TimedLogger {
        TwLog.i(
            tag,
            "$message\nCOMPLETED IN: " + (System.currentTimeMillis() - start) + "ms"
        )
        return this
    }
}
