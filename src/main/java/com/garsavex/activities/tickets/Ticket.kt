/*
 * Holds one ticket's codes, names, image path and validity window.
 */
package com.garsavex.activities.tickets

/**
 * One ticket of an order, as get_tickets returns it. Dates are epoch milliseconds; the ticket is
 * valid for [duration] milliseconds up to its expiry ([endDate]).
 */
data class Ticket(
        val code: String,
        val orderNumber: String,
        val productName: String,
        val endDate: Long,
        val codeImagePath: String,
        val firstName: String = "",
        val lastName: String = "",
        val duration: Long = 0L
) {
    /**
     * Derived rather than stored: e.g. endDate 10000 and duration 4000 give 6000; with the default
     * duration of 0 it equals endDate.
     */
    val startDate: Long
        get() = endDate - duration
}
