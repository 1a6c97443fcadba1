package com.pelnenix.bearing.detail

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.GridLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.R
import com.pelnenix.bearing.Screen
import com.pelnenix.bearing.StandIns
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType
import com.pelnenix.bearing.client.eventguide.gallery.GalleryActivity
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.util.db.StorageManager
import com.pelnenix.bearing.detail.DetailFlows.KEYNOTE
import com.pelnenix.bearing.detail.DetailFlows.app
import com.pelnenix.view.PendingImageLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class DetailScreenTest {

    @Before
    fun setUp() = StandIns.use()

    @Test
    fun sessionDetailShowsPhotosSurveysAndVideo() {
        DetailFlows.signIn()
        DetailFlows.openEvent()
        val detail = DetailFlows.open(KEYNOTE)
        assertTrue(Screen.texts(detail).containsAll(listOf("Opening Keynote: Shared Harbors", "Keynote feedback", "Live poll")))
        // The video WebView must have loaded the backend's video/keynote URL.
        assertEquals("${StandIns.backend.baseUrl()}video/keynote", shadowOf(detail.findViewById<WebView>(R.id.embedded_video)).lastLoadedUrl)

        // Four photos, three places on this screen: two thumbs and "show all", which opens the gallery with all of them.
        val grid = detail.findViewById<GridLayout>(R.id.photos_grid_layout)
        assertEquals(3, grid.childCount)
        Screen.tap(detail, app.getString(R.string.photos_show_all))
        val gallery = shadowOf(app).nextStartedActivity
        // The show-all intent carries galleryMode=GRID in its data URI; started, its RecyclerView
        // adapter must hold all four photos.
        assertEquals("GRID", gallery.data!!.getQueryParameter("galleryMode"))
        val galleryScreen = Screen.start(gallery)
        assertEquals(4, Screen.views(galleryScreen.window.decorView).filterIsInstance<RecyclerView>().first().adapter!!.itemCount)

        // The second thumbnail, index 1, opens GalleryActivity in FULL_SCREEN mode at position 1,
        // passed as extras rather than in the URI.
        grid.getChildAt(1).performClick()
        val fullScreen = shadowOf(app).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, fullScreen.component!!.className)
        assertEquals("FULL_SCREEN", fullScreen.getStringExtra("galleryMode"))
        assertEquals(1, fullScreen.getIntExtra("position", -1))

        // The survey opens as a VIEW intent whose path ends in surveys/sv-keynote, with the
        // session oid as entityOid.
        Screen.tap(detail, "Keynote feedback")
        val survey = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, survey.action)
        assertTrue(survey.dataString, survey.data!!.path!!.endsWith("surveys/sv-keynote"))
        assertEquals("s-keynote", survey.data!!.getQueryParameter("entityOid"))
    }

    @Test
    fun pollStaysLockedUntilAvailableUnlessTheUserTestsPolls() {
        val profile = DetailFlows.signIn()
        DetailFlows.openEvent()
        // Writes poll_available 0 for s-keynote straight into the event database after the
        // download, so the detail screen sees the poll as not yet available.
        StorageManager.getInstance().getDatabase(DBContextType.EVENT)!!
            .update("activities", android.content.ContentValues().apply { put("poll_available", 0) }, "oid = ?", arrayOf("s-keynote"))
        var detail = DetailFlows.open(KEYNOTE)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.poll_lock_icon).visibility)
        Screen.tap(detail, "Live poll")
        // Tapping the locked poll must start nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        // With poll_tester true in the saved profile, a newly opened screen hides the lock and the
        // tap opens surveys/sv-poll.
        User.getInstance().saveEventProfile(DetailFlows.EVENT, profile.put("poll_tester", true))
        detail = DetailFlows.open(KEYNOTE)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.poll_lock_icon).visibility)
        Screen.tap(detail, "Live poll")
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("surveys/sv-poll"))
    }

    @Test
    fun lostPhotoIsFetchedOnceMoreThenShowsTheErrorImage() {
        DetailFlows.openEvent()
        val detail = DetailFlows.open(KEYNOTE)
        val grid = detail.findViewById<GridLayout>(R.id.photos_grid_layout)
        val errorColor = ContextCompat.getColor(app, R.color.cc_grey)
        // The thumbnail's color when its drawable is a GradientDrawable, else null; the error
        // image is one filled with cc_grey.
        fun shown(i: Int) = ((grid.getChildAt(i) as PendingImageLayout).imageView.drawable as? GradientDrawable)?.color?.defaultColor

        assertFalse(shown(0) == errorColor)
        // Advancing the main looper by glide_retry_timeout lets the first photo's retry run;
        // afterwards it shows the error color while the second photo does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.resources.getInteger(R.integer.glide_retry_timeout).toLong()))
        Screen.settle()
        assertEquals(errorColor, shown(0))
        assertFalse(shown(1) == errorColor)
    }

    @Test
    fun fullScreenVideoFreesRotationAndOfflineShowsTheOfflineView() {
        DetailFlows.openEvent()
        var detail = DetailFlows.open(KEYNOTE)
        val before = detail.requestedOrientation
        val chrome = shadowOf(detail.findViewById<WebView>(R.id.embedded_video)).webChromeClient
        // Calls onShowCustomView as the WebView does when entering full screen; the screen must
        // then allow full user rotation and hide the inline video layout, and onHideCustomView
        // must restore the earlier orientation.
        chrome.onShowCustomView(View(detail), object : WebChromeClient.CustomViewCallback { override fun onCustomViewHidden() {} })
        Screen.settle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, detail.requestedOrientation)
        assertEquals(View.INVISIBLE, detail.findViewById<View>(R.id.embedded_video_layout).visibility)
        chrome.onHideCustomView()
        Screen.settle()
        assertEquals(before, detail.requestedOrientation)

        // With no active network, a reopened detail screen shows the offline view, hides the
        // WebView and loads no URL into it.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        detail = DetailFlows.open(KEYNOTE)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.embedded_video_offline).visibility)
        assertEquals(View.INVISIBLE, detail.findViewById<View>(R.id.embedded_video).visibility)
        assertNull(shadowOf(detail.findViewById<WebView>(R.id.embedded_video)).lastLoadedUrl)
    }
}
