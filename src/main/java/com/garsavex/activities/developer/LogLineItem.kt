package com.garsavex.activities.developer

/**
 * Represents a single line from LogCat.
 */
data class LogLineItem(
        /** The raw line from LogCat */
        val line: String,

        /**
         * The log level from this line.
         * One of:
         * - [Log.VERBOSE]
         * - [Log.DEBUG]
         * - [Log.INFO]
         * - [Log.WARN]
         * - [Log.ERROR]
         * - [Log.ASSERT]
         *
         * That comes from [android.util.Log]
         */
        val level: Int
)
