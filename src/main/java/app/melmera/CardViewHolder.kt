package app.melmera

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalmefen.R

// One card of the card pack (fragment_card).
class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val cardBackground: View = view.findViewById(R.id.cardpanel)
    val nameText: TextView = view.findViewById(R.id.cardname)
    val hoursText: TextView = view.findViewById(R.id.cardhours)
    val expireText: TextView = view.findViewById(R.id.cardexpire)
    val badge: View = view.findViewById(R.id.badge)
    val topUpButton: Button = view.findViewById(R.id.topup)
}
