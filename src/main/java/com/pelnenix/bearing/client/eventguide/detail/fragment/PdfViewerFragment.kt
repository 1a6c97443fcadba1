/*
 * Gets its PdfViewModel lazily from a ViewModelProvider scoped to this fragment and sets it as the
 * binding's viewModel in onCreateView.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.client.eventguide.detail.viewmodel.PdfViewModel
import com.pelnenix.bearing.databinding.PdfViewerLayoutBinding

/**
 * Binds PdfViewModel for the file at argument "pdfDownload" to pdf_viewer_layout.
 */
class PdfViewerFragment : Fragment() {

    /**
     * Lazy, so the arguments are read on first use, in onCreateView. The factory runs only when
     * the provider has no model for this fragment yet; on recreation the kept model and its
     * original path are reused. The factory returns a PdfViewModel whatever class is requested.
     */
    private val viewModel: PdfViewModel by lazy {
        val path = arguments?.getString("pdfDownload").orEmpty()
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = PdfViewModel(path) as T
        })[PdfViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = PdfViewerLayoutBinding.inflate(inflater, container, false)
        b.viewModel = viewModel
        return b.root
    }
}
