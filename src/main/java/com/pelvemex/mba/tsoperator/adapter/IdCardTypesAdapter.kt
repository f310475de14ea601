/*
 * Adapts a list of a customer's ID cards to rows inflated from item_id_card, each showing the
 * card's type and number. Only the number view is clickable, and a tap hands the row's current
 * adapter position to the listener given at construction.
 */
package com.pelvemex.mba.tsoperator.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvemex.mba.tsoperator.R
import com.pelvemex.mba.tsoperator.pojo.personal_info.IdCardTypePersonalInfo

/** Lists the customer's ID cards, each with its type and number. */
class IdCardTypesAdapter(
    private val context: Context,
    private val idCardList: List<IdCardTypePersonalInfo?>,
    private val cardNumberClickListener: CardNumberClickListener
) : RecyclerView.Adapter<IdCardTypesAdapter.ViewHolder>() {

    interface CardNumberClickListener {
        fun onCardNumberClick(position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIdCardType: TextView = view.findViewById(R.id.tvIdCardType)
        val tvIdCardNumber: TextView = view.findViewById(R.id.tvIdCardNumber)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_id_card, parent, false))

    override fun getItemCount() = idCardList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null entry sets both texts to null, which a TextView shows as empty.
        holder.tvIdCardType.text = idCardList[position]?.idCardType
        holder.tvIdCardNumber.text = idCardList[position]?.idCardNumber
        holder.tvIdCardNumber.setOnClickListener {
            // The position is read when the tap happens, so it stays right after rows shift; each
            // bind replaces the listener a recycled holder had before.
            cardNumberClickListener.onCardNumberClick(holder.bindingAdapterPosition)
        }
    }
}
