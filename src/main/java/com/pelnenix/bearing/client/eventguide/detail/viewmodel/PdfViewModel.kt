/*
 * Shows a PDF file at downloadPath one page at a time as a bitmap for data binding, and keeps the
 * page number, page total and prev/next button state in observables. Construction opens the
 * renderer on the IO dispatcher inside viewModelScope, then opens page pageIndex. Page turns
 * change pageIndex and reopen a page. Each opened page is drawn into the view last passed to
 * onLayoutChanged, with its height scaled to that view's width. Opening, closing and rendering
 * pages all lock on pdfRenderer, and onCleared releases the bitmap, page and renderer.
 */
package com.pelnenix.bearing.client.eventguide.detail.viewmodel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.View
import androidx.annotation.Keep
import androidx.databinding.BindingAdapter
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelnenix.bearing.client.eventguide.detail.fragment.PdfViewerFragment
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.DefaultDispatcherProvider
import com.pelnenix.util.coroutines.DispatcherProvider
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
class PdfViewModel @JvmOverloads constructor(
    private val downloadPath: String,
    private val dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : ViewModel() {

    /**
     * Set only after a page has been rendered on the IO dispatcher, so bound views never receive a
     * half-drawn bitmap.
     */
    var imageBitmap = ObservableField<Bitmap>()
    var prevButtonEnabled: ObservableBoolean = ObservableBoolean()
    var nextButtonEnabled: ObservableBoolean = ObservableBoolean()

    /**
     * pdfCurrentPage is one-based for display, while pageIndex and Page.index are zero-based.
     */
    var pdfPageTotal: ObservableInt = ObservableInt()
    var pdfCurrentPage: ObservableInt = ObservableInt()
    /**
     * Zero-based index of the page that openPage opens next; it starts at the first page.
     */
    var pageIndex = 0

    private lateinit var pdfRenderer: PdfRenderer
    private lateinit var currentPage: PdfRenderer.Page
    private lateinit var currentBitmap: Bitmap
    /**
     * Needed because the lateinit check alone cannot tell whether currentPage is still open or has
     * already been closed.
     */
    private var isCurrentPageOpen = false
    /**
     * Held weakly so that this ViewModel, which outlives its views, does not keep a destroyed view
     * in memory.
     */
    private var pageView = WeakReference<View>(null)

    init {
        // With (0, 0) the page reads 1, the total reads 0, and both buttons stay disabled until
        // the real page count is known.
        updateButtons(0, 0)
        openRenderer()
    }

    private fun openRenderer() {
        viewModelScope.launch {
            pdfRenderer = try {
                withContext(dispatchers.io()) {
                    val file = File(downloadPath)
                    CCLogger.log(
                        PdfViewerFragment::class.java,
                        "openRenderer",
                        "File name ${file.name} and path ${file.path}"
                    )
                    val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    try {
                        PdfRenderer(descriptor)
                    } catch (e: IOException) {
                        // The renderer is never created here, so nothing else would close the
                        // descriptor.
                        descriptor.close()
                        throw e
                    }
                }
            } catch (e: IOException) {
                // A missing or unreadable file leaves the viewer without pages.
                CCLogger.error(PdfViewerFragment::class.java, "openRenderer", e.message)
                return@launch
            }
            // Runs only after a successful open, so a failed open never reaches openPage.
            openPage()
        }
    }

    fun onPreviousDocClick() {
        // Before the first page is open, or on the first page, there is no previous page.
        if (!::currentPage.isInitialized || currentPage.index == 0) return
        viewModelScope.launch {
            // Both buttons stay off while the page changes, so repeated taps do not stack page
            // turns; updateButtons enables them again afterwards.
            prevButtonEnabled.set(false)
            nextButtonEnabled.set(false)
            if (currentPage.index > 0) {
                pageIndex = currentPage.index - 1
                openPage()
            }
        }
    }

    fun onNextDocClick() {
        // Before the first page is open, or on the last page, there is no next page.
        if (!::currentPage.isInitialized || currentPage.index + 1 >= pdfRenderer.pageCount) return
        viewModelScope.launch {
            prevButtonEnabled.set(false)
            nextButtonEnabled.set(false)
            if (pageIndex < pdfRenderer.pageCount) {
                pageIndex = currentPage.index + 1
                openPage()
            }
        }
    }

    private suspend fun openPage() {
        if (!::pdfRenderer.isInitialized) {
            return
        }
        // For example, with 5 pages a pageIndex of 5 returns without opening anything.
        if (pdfRenderer.pageCount <= pageIndex) {
            return
        }
        // PdfRenderer allows only one open page at a time, so the previous page must be closed
        // before another is opened, and not while the page is rendering.
        withContext(dispatchers.io()) {
            synchronized(pdfRenderer) {
                if (isCurrentPageOpen) {
                    currentPage.close()
                    isCurrentPageOpen = false
                }
                currentPage = pdfRenderer.openPage(pageIndex)
                isCurrentPageOpen = true
            }
        }
        // Runs back on the calling context after the IO block, so the observables are not set from
        // the IO dispatcher.
        updateButtons(currentPage.index, pdfRenderer.pageCount)
        // The newly opened page is rendered into the view last laid out.
        pageView.get()?.let { onLayoutChanged(it) }
    }

    fun onLayoutChanged(view: View) {
        pageView = WeakReference(view)
        if (!::currentPage.isInitialized) {
            return
        }
        viewModelScope.launch {
            val width = view.measuredWidth
            // Page height scaled to the view's width
            val height = view.measuredWidth.toFloat() / currentPage.width * currentPage.height

            // Before the first measure, the width is 0 and nothing is drawn; a later layout change
            // draws the page.
            if (width > 0 && height > 0) {
                currentBitmap = withContext(dispatchers.io()) {
                    val bitmap = Bitmap.createBitmap(width, height.toInt(), Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(Color.WHITE)
                    canvas.drawBitmap(bitmap, width.toFloat(), height, null)
                    // Uses the same lock as openPage, so the page cannot be closed while it is
                    // rendering.
                    synchronized(pdfRenderer) {
                        // A null clip and a null transform draw the whole page scaled to fill the
                        // bitmap.
                        currentPage.render(
                            bitmap,
                            null,
                            null,
                            PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                        )
                    }
                    bitmap
                }
                imageBitmap.set(currentBitmap)
            }
        }
    }

    /**
     * For example, (2, 3) shows page 3 of 3, enables previous and disables next.
     */
    fun updateButtons(index: Int, pageCount: Int) {
        pdfCurrentPage.set(index + 1)
        pdfPageTotal.set(pageCount)
        prevButtonEnabled.set(index != 0)
        nextButtonEnabled.set((index + 1) < pageCount)
    }

    /**
     * The page is closed before the renderer that opened it.
     */
    override fun onCleared() {
        super.onCleared()
        if (::currentBitmap.isInitialized) {
            currentBitmap.recycle()
        }
        if (::currentPage.isInitialized) {
            currentPage.close()
        }
        if (::pdfRenderer.isInitialized) {
            pdfRenderer.close()
        }
    }

    companion object {

        /**
         * Data binding passes both the old and the new listener, so the old one is removed before
         * the new one is added; without this, rebinding would pile up listeners on the view.
         */
        @JvmStatic
        @BindingAdapter("onLayoutChange")
        fun setOnLayoutChangeListener(
            pdfImage: View,
            oldValue: View.OnLayoutChangeListener?,
            newValue: View.OnLayoutChangeListener?,
        ) {
            if (oldValue != null) {
                pdfImage.removeOnLayoutChangeListener(oldValue)
            }

            if (newValue != null) {
                pdfImage.addOnLayoutChangeListener(newValue)
            }
        }
    }
}
