/*
 * Renders a Ticket as one list row. newHolder looks up the row's views once, and the two isFor
 * checks let a host adapter match Ticket items and TicketItemHolder views to this plugin.
 * onBindHolder then fills those views and wires the remove button to the callback passed to the
 * constructor.
 */
package com.garsavex.activities.tickets

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("SimpleDateFormat")
class TicketItemPlugin(private val onRemoveClick: (Ticket) -> Unit) : ItemPlugin<TicketItemPlugin.TicketItemHolder, Ticket> {
    override val layoutResId: Int = R.layout.ticket_item
    /**
     * One formatter is shared by every bind. SimpleDateFormat is not thread-safe, so binding has
     * to stay on one thread.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy")

    override fun newHolder(view: View): TicketItemHolder = TicketItemHolder(view)

    override fun isFor(item: Any): Boolean = item is Ticket

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is TicketItemHolder

    @SuppressLint("SetTextI18n")
    override fun onBindHolder(holder: TicketItemHolder, item: Ticket) {
        val context = holder.itemView.context
        // The listener is set again on every bind, so a recycled holder removes the ticket it
        // shows now, not one bound earlier.
        holder.remove.setOnClickListener { onRemoveClick(item) }
        holder.nameLabel.text = context.getString(R.string.common_name) + ":"
        holder.name.text = item.firstName + " " + item.lastName
        holder.startDateLabel.text = context.getString(R.string.common_from) + ":"
        // startDate is read as epoch milliseconds and formatted in the default time zone. For
        // example, 0 shows as 01.01.1970 in UTC.
        holder.startDate.text = dateFormat.format(Date(item.startDate))
        holder.endDateLabel.text = context.getString(R.string.common_to) + ":"
        holder.endDate.text = dateFormat.format(Date(item.endDate))
        holder.order.text = item.productName
        holder.code.text = item.code

        // Glide ties the load to the view. Loading into a reused ImageView replaces its earlier
        // request, so a previous ticket's barcode does not appear in this row. The image fades in
        // over 300 ms.
        Glide.with(holder.barcode).load(item.codeImagePath).transition(DrawableTransitionOptions.withCrossFade(300)).into(holder.barcode)
    }

    class TicketItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a layout without one of these ids fail when the holder is created rather
         * than later during binding.
         */
        val barcode: ImageView = view.findViewById<ImageView>(R.id.barcode)!!
        val nameLabel: TextView = view.findViewById<TextView>(R.id.name_label)!!
        val name: TextView = view.findViewById<TextView>(R.id.name)!!
        val startDateLabel: TextView = view.findViewById<TextView>(R.id.start_date_label)!!
        val startDate: TextView = view.findViewById<TextView>(R.id.start_date)!!
        val endDateLabel: TextView = view.findViewById<TextView>(R.id.end_date_label)!!
        val endDate: TextView = view.findViewById<TextView>(R.id.end_date)!!
        val order: TextView = view.findViewById<TextView>(R.id.order)!!
        val code: TextView = view.findViewById<TextView>(R.id.code)!!
        val remove: View = view.findViewById<View>(R.id.action_remove)!!
    }
}
