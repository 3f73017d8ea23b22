/*
 * Shows a TravelQuizAnswer as a tappable row whose background reflects the answer's state. Taps
 * are passed to the constructor callback.
 */
package com.garsavex.activities.travelquiz

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class TravelQuizAnswerPlugin(private val onClick: (TravelQuizAnswer) -> Unit) : ItemPlugin<TravelQuizAnswerPlugin.TravelQuizAnswerHolder, TravelQuizAnswer> {
    override val layoutResId: Int = R.layout.travel_quiz_answer_item

    override fun newHolder(view: View): TravelQuizAnswerHolder = TravelQuizAnswerHolder(view)

    override fun isFor(item: Any): Boolean = item is TravelQuizAnswer

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is TravelQuizAnswerHolder

    override fun onBindHolder(holder: TravelQuizAnswerHolder, item: TravelQuizAnswer) {
        holder.name.text = item.name

        // An unmarked answer keeps the neutral background whatever correct holds. Only once marked
        // does correct pick the correct or incorrect color.
        holder.itemView.setBackgroundResource(when {
            !item.marked -> R.color.material_background_light
            item.correct -> R.color.quiz_correct_color
            else -> R.color.quiz_incorrect_color
        })

        // The listener is rebound each time, so a reused row reports the answer it currently
        // shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    class TravelQuizAnswerHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.name)!!
    }
}
