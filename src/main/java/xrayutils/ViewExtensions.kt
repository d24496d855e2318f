/*
 * Two small view helpers: one inflates and appends a child in one call, the other wires and shows
 * a popup menu from a menu resource.
 */
package xrayutils

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.annotation.LayoutRes
import androidx.annotation.MenuRes

/**
 * Inflates [layout], adds its root to the end of [parent], runs [init] on it and returns it.
 */
fun <T : View> LayoutInflater.inflate(@LayoutRes layout: Int, parent: ViewGroup, init: (T) -> Unit): T {
    // Not attached by the inflater: with attachToRoot it would return the parent, not the new root.
    @Suppress("UNCHECKED_CAST")
    val view = inflate(layout, parent, false) as T
    // Inflating with the parent gave the root the parent's layout params, which addView keeps; the
    // child goes after all existing children.
    parent.addView(view)
    // Runs after the view is attached, so init can rely on its parent. If T does not match the
    // inflated root, the unchecked cast fails where the caller first uses the view as T.
    init(view)
    return view
}

/**
 * Shows [menu] as a popup anchored to this view; a chosen item goes to [onItem].
 */
fun View.showPopupMenu(@MenuRes menu: Int, onItem: (MenuItem) -> Boolean) {
    PopupMenu(context, this).apply {
        inflate(menu)
        // The callback's Boolean tells PopupMenu whether the click was handled.
        setOnMenuItemClickListener { onItem(it) }
        show()
    }
}
