package com.zalmefen

import android.content.Context
import android.util.AttributeSet
import androidx.drawerlayout.widget.DrawerLayout

class ThisDrawerLayout(context: Context, attrs: AttributeSet?) :
    DrawerLayout(context, attrs, 0) {

    override fun openDrawer(gravity: Int) {
        (context as MainActivity).refreshHeader()
        // Looks up the drawer for this gravity, throws if there is none, then opens it.
        super.openDrawer(gravity)
    }
}
