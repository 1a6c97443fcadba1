/*
 * Checks how the event's PDF links are handled: downloaded into the event's asset folder and paged
 * in PdfViewerActivity, opened from that cached copy, handed to another app through a file
 * provider after document_sharing is saved, reported by toast when the download fails, and guarded
 * in PdfViewModel against page clicks before the file opens or past its ends. ShadowPdfRenderer
 * and its page shadow replace the platform renderer; pdf builds a minimal PDF text with one page
 * entry per page, and the tests expect that many pages.
 */
package com.pelnenix.bearing.detail

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.eventguide.detail.PdfViewerActivity
import com.pelnenix.bearing.client.eventguide.detail.viewmodel.PdfViewModel
import com.pelnenix.bearing.client.model.EventSetting
import com.pelnenix.bearing.client.navigation.access.NavigationHelper
import com.pelnenix.bearing.client.util.file.FileManager
import com.pelnenix.bearing.detail.DetailFlows.app
import com.pelnenix.util.coroutines.DispatcherProvider
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.ShadowPdfRenderer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRenderer.ShadowPage::class])
class DetailPdfTest {
    private val guidePdf = "Event guide (PDF)"
    /**
     * A getter, so the path is computed per use against the current test's event asset folder.
     */
    private val cached get() = File(FileManager.getEventAssetAbsolutePath(), "files/docs/event-guide.pdf")

    @Before
    fun setUp() = StandIns.use()

    /**
     * pdf(3) gives the header, three identical 320 by 160 page entries and the end marker.
     */
    private fun pdf(pages: Int) = "%PDF-1.4\n" + "<</Type/Page/MediaBox[0 0 320 160]>>\n".repeat(pages) + "%%EOF\n"

    @Test
    fun launchItemPdfIsDownloadedAndPagedInTheAppViewer() {
        DetailFlows.openEvent()
        val more = DetailFlows.open("nx://more")
        DetailFlows.tapListRow(more, guidePdf)
        // Tapping the row downloads into cached before the viewer starts, so the file is checked
        // before the started screen is followed.
        assertTrue(cached.length() > 0)
        val viewer = Screen.followStartedActivities(more)
        assertTrue(viewer is PdfViewerActivity)
        assertEquals("event-guide.pdf", viewer.title)
        val next = app.getString(R.string.pdf_next)
        // The label reads current / total, 1 / 3 on opening the three-page guide.
        assertTrue(Screen.texts(viewer).contains("1 / 3"))
        val image = viewer.findViewById<ImageView>(R.id.pdf_image)!!
        val firstPage = (image.drawable as BitmapDrawable).bitmap
        Screen.tap(viewer, next)
        // A different bitmap object after next shows the page was rendered anew.
        assertNotSame(firstPage, (image.drawable as BitmapDrawable).bitmap)
        Screen.tap(viewer, next)
        assertTrue(Screen.texts(viewer).contains("3 / 3"))
        // On the last page next is disabled; previous still works and goes back to 2 / 3.
        assertFalse(Screen.views(viewer.window.decorView).filterIsInstance<Button>().first { it.text == next }.isEnabled)
        Screen.tap(viewer, app.getString(R.string.pdf_previous))
        assertTrue(Screen.texts(viewer).contains("2 / 3"))
    }

    @Test
    fun cachedPdfOpensWithoutDownloadAndSharingGoesToAViewerApp() {
        val guide = DetailFlows.openEvent()
        cached.parentFile!!.mkdirs()
        // A one-page file is placed where the download would land; since the backend's guide has
        // three pages, seeing 1 / 1 proves the cached copy was used.
        cached.writeText(pdf(1))
        // Opened with the application context, the in-app viewer starts too.
        NavigationHelper.navigateToUrl(app, "${StandIns.backend.baseUrl()}files/docs/event-guide.pdf")
        assertTrue(Screen.texts(Screen.followStartedActivities(guide)).contains("1 / 1"))

        EventSetting.saveSettingValueForName("1", "document_sharing", false)
        // After document_sharing is saved, the same link from the guide starts a VIEW intent of
        // type application/pdf through the file provider, with read permission granted.
        NavigationHelper.navigateToUrl(guide, "${StandIns.backend.baseUrl()}files/docs/event-guide.pdf")
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, share.action)
        assertEquals("application/pdf", share.type)
        assertEquals("com.pelnenix.app4ASPJI1Gar.file.provider", share.data!!.authority)
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // checkActivities(true) makes starting an activity no installed app handles fail, so the
        // viewer intent finds nothing and the no-PDF-viewer dialog appears.
        shadowOf(app).checkActivities(true)
        NavigationHelper.navigateToUrl(guide, "${StandIns.backend.baseUrl()}files/docs/event-guide.pdf")
        Screen.settle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(Screen.texts(dialog.window!!.decorView).contains(app.getString(R.string.universal_no_pdf_viewer_alert_title)))
    }

    @Test
    fun failedDownloadSaysSoAndOpensNothing() {
        val guide = DetailFlows.openEvent()
        // A failed download must end with the file_download_failure toast and no started activity.
        NavigationHelper.navigateToUrl(guide, "${StandIns.backend.baseUrl()}files/docs/missing.pdf")
        Screen.settle()
        assertEquals(app.getString(R.string.file_download_failure), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pageButtonsDoNothingBeforeTheFileIsOpenOrPastTheLastPage() {
        val file = File(app.filesDir, "two.pdf").apply { writeText(pdf(2)) }
        // The renderer's IO thread waits at the gate, so the first two clicks surely come before the file is open.
        val gate = CountDownLatch(1)
        // The single IO thread's first task blocks on the gate, so whatever the model queues on io
        // waits behind it.
        val io = Executors.newSingleThreadExecutor().apply { execute { gate.await() } }.asCoroutineDispatcher()
        val model = PdfViewModel(file.path, object : DispatcherProvider { override fun io() = io })
        // Both clicks land while the file is not open and must not move the page, which reads 1 of
        // 2 once the gate opens.
        model.onNextDocClick()
        model.onPreviousDocClick()
        gate.countDown()
        Screen.settle()
        assertEquals(1, model.pdfCurrentPage.get())
        assertEquals(2, model.pdfPageTotal.get())
        // Two next clicks from page 1 of 2: the first reaches page 2, the second is ignored,
        // leaving previous enabled and next disabled.
        model.onNextDocClick()
        Screen.settle()
        model.onNextDocClick()
        Screen.settle()
        assertEquals(2, model.pdfCurrentPage.get())
        assertTrue(model.prevButtonEnabled.get())
        assertFalse(model.nextButtonEnabled.get())

        // A file that is no PDF opens no page, and the app goes on: on a device an uncaught exception would end it.
        val thread = Thread.currentThread()
        // Saves the thread's handler and installs one that records any uncaught exception; the old
        // handler is put back after settle.
        val handler = thread.uncaughtExceptionHandler
        var crash: Throwable? = null
        thread.setUncaughtExceptionHandler { _, e -> crash = e }
        // Uses the default dispatcher provider; an HTML file must leave the total at 0 and raise
        // nothing to the handler.
        val broken = PdfViewModel(File(app.filesDir, "broken.pdf").apply { writeText("<html></html>") }.path)
        Screen.settle()
        thread.uncaughtExceptionHandler = handler
        assertNull(crash)
        assertEquals(0, broken.pdfPageTotal.get())
    }
}
