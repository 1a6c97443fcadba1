package com.pelnenix.bearing.client.eventguide.detail

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Shows one fragment over the whole window with an up arrow that closes the screen. The fragment
 * gets the intent extras plus the query parameters of an nx:// data URI as its arguments.
 */
abstract class SingleFragmentActivity : AppCompatActivity() {

    abstract fun createFragment(): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only on first creation. After recreation the fragment manager restores the fragment with
        // its arguments, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val args = intent.extras ?: Bundle()
            // Query parameters overwrite extras of the same name. Opaque URIs are skipped, since
            // getQueryParameter throws on them.
            intent.data?.takeIf { it.isHierarchical }?.let { uri ->
                uri.queryParameterNames.forEach { args.putString(it, uri.getQueryParameter(it)) }
            }
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, createFragment().apply { arguments = args })
                .commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
