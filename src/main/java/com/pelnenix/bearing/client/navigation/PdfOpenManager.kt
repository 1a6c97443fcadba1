/*
 * Gets a document asset into the local event asset directory and opens it, either in the in-app
 * viewer or through an external app. open() opens straight away only when a non-empty cached file
 * already exists. Otherwise downloadAsset starts an asynchronous download, and its callback saves
 * the bytes and opens the file. One shared canceled flag stops any opening; it is set by the
 * progress dialog's cancel listener or by a download error. Non-PDF paths and non-PDF responses
 * are sent to a viewer for the original url instead.
 */
package com.pelnenix.bearing.client.navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.PdfViewerActivity
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment
import com.pelnenix.bearing.client.eventguide.dialog.dismissProgressDialog
import com.pelnenix.bearing.client.global.service.HubError
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.client.model.EventSetting
import com.pelnenix.bearing.client.util.file.FileManager
import com.pelnenix.bearing.client.util.file.FilesystemUtil
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback
import com.pelnenix.bearing.net.httpclient.HttpHeaders
import com.pelnenix.util.CCLogger
import java.io.File
import java.net.URISyntaxException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The primary constructor is private; relativePath is resolved under
 * FileManager.getEventAssetAbsolutePath() both for the cache check and as the download target.
 */
class PdfOpenManager private constructor(val context: Context,val url:String, private val relativePath: String, private val name: String) {

    private var progressDialogFragment: ThemedProgressDialogFragment? = null
    /**
     * Set only to true, never reset, so once cancelled this instance opens nothing more.
     */
    private val canceled = AtomicBoolean()
    val isCanceled get() = canceled.get()

    constructor(context: Context,url:String): this(context,url,ListLoadable(url).assetPath,ListLoadable(url).assetName)

    constructor(context: Context,pdfAsset:Asset) : this(context,pdfAsset.assetUrl,pdfAsset.assetPath,pdfAsset.name)


    /**
     * downloadAsset returns false when it starts a download or falls back to the browser, so only
     * the cached case opens from here.
     */
    fun open() {

        if(downloadAsset()) {
            val assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath)

            if(!isCanceled){
                onAssetReady(assetDownloadPath)
            }
        }
    }

    private fun startProgress() {
        if(context is FragmentActivity) {

            progressDialogFragment = ThemedProgressDialogFragment().apply {
                setOnCancelListener { canceled.set(true) }
            }


            val manager = context.supportFragmentManager

            progressDialogFragment?.setTitle(context.getString(R.string.dialog_downloading))
            progressDialogFragment?.show(manager, "progress_indicator")

        }
    }


    private fun downloadAsset(): Boolean {
        if (TextUtils.isEmpty(relativePath)) {
            CCLogger.error(TAG, "downloadAsset", "cannot download event without asset path.")
            return false
        }

        val assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath)
        val file = File(assetDownloadPath)

        // A zero-length file counts as missing and is downloaded again.
        if (file.exists() && file.length() > 0) {
            return true
        } else {
            startProgress()

            // Only paths ending in ".pdf" are downloaded; any other path opens the original url
            // through onAssetNotPDF.
            if(relativePath.endsWith(".pdf")) {
                val httpClient = CompassHttpClient.getInstance()
                val headers = HashMap<String, String>()
                headers["Accept"] = "application/pdf"



                val resultCallback = object : HttpClientResultCallback<ByteArray> {
                    override fun didStartRequest() {

                    }

                    override fun didFinishRequest(statusCode: Int, headers: HttpHeaders, response: ByteArray) {

                        // The response is saved even if the user has cancelled, so a later open
                        // finds it already cached; only the opening is skipped.
                        if (isContentTypePDF(headers)) {
                            FilesystemUtil.saveDataToFile(response, assetDownloadPath)
                            if(!isCanceled) {
                                onAssetReady(assetDownloadPath)
                            }

                        } else {
                            //This is not PDF
                            if(!isCanceled) {
                                onAssetNotPDF()
                            }
                        }

                        progressDialogFragment.dismissProgressDialog()

                    }

                    override fun didFinishWithError(error: HubError) {
                        // Marks the instance cancelled so no later step opens the asset after a
                        // failed download.
                        canceled.set(true)
                        val message = context.getString(R.string.file_download_failure)
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()

                        CCLogger.error(TAG, "downloadAsset", String.format("HttpClientResultCallback.didFinishWithError: Error occurred in downloading url = %s, Error message = %s", url, error.hubErrorMessage), Exception(error.toString()))
                        progressDialogFragment.dismissProgressDialog()

                    }

                }

                httpClient.getLargeFileAsync(url, headers, resultCallback)
            } else{

                if(!isCanceled) {
                    onAssetNotPDF()
                }

                progressDialogFragment.dismissProgressDialog()
            }
        }

        return false
    }

    /**
     * Reads only the first Content-Type value in lower case; a missing header becomes "" and
     * yields false. "application/octet-stream" is accepted as well as "application/pdf".
     */
    private fun isContentTypePDF(headers: HttpHeaders) = (headers["Content-Type"]?.get(0) ?: "").lowercase()
            .let { it.contains("application/pdf") || it.contains("application/octet-stream") }

    /**
     * If the file exists, it is shared as a content URI from the FileProvider with read
     * permission. Otherwise the path is parsed as an intent URI, and a parse failure gives null.
     */
    private fun preparePdfIntent(assetDownloadPath: String): Intent? =
            File(assetDownloadPath).let {
                if (it.exists()) {
                    Intent(Intent.ACTION_VIEW)
                        .apply {
                            val authority = "com.pelnenix.app4ASPJI1Gar.file.provider"
                            setDataAndType(FileProvider.getUriForFile(context, authority, it), "application/pdf")
                            // The assignment replaces all flags, so the read-permission flag must
                            // be added after it.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                } else {

                    try {
                        val browserIntent = Intent.parseUri(assetDownloadPath, Intent.URI_INTENT_SCHEME)
                        browserIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        browserIntent
                    } catch (e: URISyntaxException) {
                        CCLogger.warn(TAG, "openPdfUrl", String.format("Error launching online PDF. urlString =%s. Error message = %s", assetDownloadPath, e.localizedMessage))
                        null
                    }
                }

            }

    /**
     * If no installed app can handle the intent, a dialog offers to search the app market for a
     * PDF viewer; a missing market app is only logged.
     */
    private fun launchPDFIntent(intent: Intent?) {
        try {
            // A null intent from preparePdfIntent opens nothing.
            context.startActivity(intent ?: return)

        } catch (e: ActivityNotFoundException) {
            CCLogger.warn(TAG, "openPdfUrl", String.format("Error launching PDF file. Error message = %s", e.localizedMessage))

            val alertDialog = AlertDialog.Builder(context)
                    .setTitle(R.string.universal_no_pdf_viewer_alert_title)
                    .setMessage(R.string.universal_no_pdf_viewer_alert_message)
                    .setPositiveButton(R.string.universal_ok) { _, _ ->
                        val marketIntent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse("market://search?q=pdf&c=apps")
                        }

                        try {
                            context.startActivity(marketIntent)
                        } catch (m: ActivityNotFoundException) {
                            CCLogger.warn(TAG, "error suggest an pdf app on market due to market not installed")
                        }
                    }
                    .setNegativeButton(R.string.universal_cancel) { dialog, _ -> dialog.cancel() }
                    .create()
            alertDialog.show()
        }
    }

    /**
     * PdfViewerActivity receives the display name and the local file path as extras.
     */
    private fun pdfRendererIntent(assetDownloadPath: String): Intent {
        return Intent(context, PdfViewerActivity::class.java).apply {
            putExtra("pdfName", name)
            putExtra("pdfDownload", assetDownloadPath)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

    }

    fun onAssetReady(assetDownloadPath: String){
        // A "document_sharing" value of "0" keeps the document in the in-app viewer; any other
        // value hands the file to an external app.
        if(EventSetting.settingValueForName("document_sharing") == "0"){
            context.startActivity(
                pdfRendererIntent(assetDownloadPath)
            )
        } else{
            launchPDFIntent(preparePdfIntent(assetDownloadPath))
        }
    }

    fun onAssetNotPDF(){
        // Uses the original remote url, not the local path, so the content is viewed from the
        // server.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        launchPDFIntent(browserIntent)
    }

    companion object {
        private val TAG = PdfOpenManager::class.java.simpleName
    }

}
