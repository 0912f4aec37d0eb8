package com.zalmefen.databinding

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

// View binding of fragment_mall.
class FragmentMallBinding(val root: LinearLayout, val cardlist: RecyclerView)
