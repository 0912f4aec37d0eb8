package app.cardshop

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalmefen.R

// One card type of the mall (fragment_membercard).
class MemberCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val background: View = view.findViewById(R.id.memberpanel)
    val name: TextView = view.findViewById(R.id.membername)
    val price: TextView = view.findViewById(R.id.price)
    val oldPrice: TextView = view.findViewById(R.id.oldprice)
    val saveText: TextView = view.findViewById(R.id.savenow)
    val average: TextView = view.findViewById(R.id.average)
}
