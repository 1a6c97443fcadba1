package com.pelnenix.bearing.client.eventguide.detail

import android.os.Bundle
import com.pelnenix.bearing.client.eventguide.detail.fragment.PdfViewerFragment

/**
 * In-app PDF viewer started by PdfOpenManager with the extras "pdfName" (title) and "pdfDownload"
 * (path of the downloaded file).
 */
class PdfViewerActivity : SingleFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "pdfName" extra leaves the title null. "pdfDownload" reaches the fragment
        // through the arguments that SingleFragmentActivity copies.
        title = intent.getStringExtra("pdfName")
    }

    override fun createFragment() = PdfViewerFragment()
}
