/*
 * Activity that shows the HTTP tools layout with an up arrow in the action bar and closes itself
 * when that arrow is tapped.
 */
package com.calletro.plugin.xray.ui

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.calletro.plugin.xray.R

class HttpToolsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.xray_activity_http_tools)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem) : Boolean {
        when (menuItem.itemId) {
            // Home is the up arrow enabled in onCreate; finishing pops this activity, and other
            // items go to the default handling.
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(menuItem)
    }
}
