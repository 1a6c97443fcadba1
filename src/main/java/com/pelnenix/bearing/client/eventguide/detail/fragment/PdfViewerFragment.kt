package com.pelnenix.bearing.client.eventguide.detail.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.Observable
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelnenix.bearing.client.eventguide.detail.viewmodel.PdfViewModel
import com.pelnenix.bearing.databinding.PdfViewerLayoutBinding

/**
 * Binds PdfViewModel for the file at argument "pdfDownload" to pdf_viewer_layout, and renders the
 * page again whenever another page has been opened.
 */
class PdfViewerFragment : Fragment() {

    private var binding: PdfViewerLayoutBinding? = null

    private val viewModel: PdfViewModel by lazy {
        val path = arguments?.getString("pdfDownload").orEmpty()
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = PdfViewModel(path) as T
        })[PdfViewModel::class.java]
    }

    // The view model renders only on layout changes, so a newly opened page is drawn from here.
    private val pageOpened = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            binding?.root?.let { root -> root.post { viewModel.onLayoutChanged(root) } }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = PdfViewerLayoutBinding.inflate(inflater, container, false)
        b.viewModel = viewModel
        binding = b
        viewModel.pdfCurrentPage.addOnPropertyChangedCallback(pageOpened)
        viewModel.pdfPageTotal.addOnPropertyChangedCallback(pageOpened)
        return b.root
    }

    override fun onDestroyView() {
        viewModel.pdfCurrentPage.removeOnPropertyChangedCallback(pageOpened)
        viewModel.pdfPageTotal.removeOnPropertyChangedCallback(pageOpened)
        binding = null
        super.onDestroyView()
    }
}
