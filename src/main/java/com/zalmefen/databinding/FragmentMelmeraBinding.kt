package com.zalmefen.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalmefen.R

// View binding of fragment_melmera.
class FragmentMelmeraBinding(
    val root: View,
    val cards: RecyclerView,
    val nocardnote: TextView,
    val buttons: Button,
    val share: Button,
) {
    companion object {
        fun bind(root: View) = FragmentMelmeraBinding(
            root, root.findViewById(R.id.cards), root.findViewById(R.id.nocardnote),
            root.findViewById(R.id.buttons), root.findViewById(R.id.share),
        )
    }
}
