package com.zalmefen.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import com.zalmefen.R
import com.zalmefen.ThisDrawerLayout

// View binding of activity_main, with the app bar it includes and the drawer header's app name.
class ActivityMainBinding(
    val root: ThisDrawerLayout,
    val drawerLayout: ThisDrawerLayout,
    val navView: NavigationView,
    val appBarMain: AppBarMainBinding,
    val splash: View,
    val appname: TextView,
) {
    class AppBarMainBinding(val root: View, val toolbar: Toolbar)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as ThisDrawerLayout
            val navView = root.findViewById<NavigationView>(R.id.nav_view)
            val appBar = root.findViewById<View>(R.id.app_bar_main)
            return ActivityMainBinding(
                root, root, navView,
                AppBarMainBinding(appBar, appBar.findViewById(R.id.toolbar)),
                root.findViewById(R.id.splash),
                navView.getHeaderView(0).findViewById(R.id.appname),
            )
        }
    }
}
