/*
 * Turns the text read from a QR code into an Intent for a viewer and hands it to the listener.
 * parseText is the entry point: text that is not a link goes to the text viewer, and links are
 * routed by cloud QR code id, then by host, then by media type guessed from the path. Some host
 * handlers rewrite the link to an embedded player page before presenting it. The SVT path loads
 * the page on a background thread and posts its callbacks back to the main looper. Cloud QR codes
 * are fetched through QrCodeService and mapped by createIntentForCloudQrCode, which may call
 * parseText again for link media.
 */
package se.mimerel.cloudqr

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.util.regex.Pattern

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

import se.mimerel.cloudqr.extensions.*
import se.mimerel.cloudqr.models.*
import se.mimerel.cloudqr.services.CarehoodError
import se.mimerel.cloudqr.services.QrCodeService
import se.mimerel.cloudqr.services.Result
import se.mimerel.cloudqr.viewers.AudioViewerActivity
import se.mimerel.cloudqr.viewers.BrowserActivity
import se.mimerel.cloudqr.viewers.FotobabbleViewerActivity
import se.mimerel.cloudqr.viewers.ImageViewerActivity
import se.mimerel.cloudqr.viewers.TextViewerActivity
import se.mimerel.cloudqr.viewers.YoutubeViewerActivity

class LinkPreviewFactory(val context: Context, val listener : ILinkPreviewListener) {
    val URL_REGEX = "^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$"

    /**
     * willStartDownload and didFinishDownload bracket the SVT page load; the other paths call only
     * presentResult.
     */
    interface ILinkPreviewListener {
        fun presentResult(intent: Intent?)
        fun continueScanning()
        fun willStartDownload()
        fun didFinishDownload()
    }

    /**
     * The pattern is compiled again on each call, and the whole text must match.
     */
    fun isUrl(text: String): Boolean {
        val p = Pattern.compile(URL_REGEX)
        val m = p.matcher(text);
        return m.matches() && m.toMatchResult().start() == 0
    }

    /**
     * A text without a scheme throws MalformedURLException, so null comes back.
     */
    fun parseUrl(text: String): URL? {
        return try {
            URL(text)
        } catch (e: MalformedURLException) {
            null
        }
    }

    fun parseText(text: String) {
        if (!isUrl(text)) {
            val intent = TextViewerActivity.newInstance(context, text)
            listener.presentResult(intent)
            return
        }

        // A link without a scheme, such as www.example.com, is read as http.
        val url = parseUrl(text) ?: parseUrl("http://" + text)
        if (url != null && (url.protocol == "https" || url.protocol == "http")) {
            Log.i(context.getPackageName(), url.toString())

            // The cloud QR id check runs first, so it wins over the host checks. The host checks
            // are substring matches, so any host containing these names is routed the same way.
            if (url.hasCloudQrCodeId()) {
                handleCloudQrLink(url.cloudQrCodeId()!!)
            } else if (url.host.contains("svtplay.se", ignoreCase = true)) {
                handleSvtPlay(url)
            } else if (url.host.contains("urskola.se", ignoreCase = true)) {
                handleUrSkola(url)
            } else if (url.host.contains("urplay.se", ignoreCase = true)) {
                handleUrPlay(url)
            } else if (url.host.contains("vimeo.com", ignoreCase = true)) {
                handleVimeo(url)
            } else {
                Log.i(context.getPackageName(), "Guessed type: " + URLConnection.guessContentTypeFromName(url.path))

                // Checks run in this order and the first hit wins. The text viewer gets the
                // scanned text as it was, not the normalized URL, and PDFs and unknown links both
                // go to whatever app handles ACTION_VIEW.
                val intent = if (url.isImageType()) {
                    val uri = Uri.parse(url.toString())
                    ImageViewerActivity.newInstance(context, uri)
                } else if (url.isAudioType()) {
                    val uri = Uri.parse(url.toString())
                    AudioViewerActivity.newInstance(context, uri)
                } else if (url.isTextType()) {
                    TextViewerActivity.newInstance(context, text)
                } else if (url.isPdfType()) {
                    Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
                } else if (url.hasYoutubeId()) {
                    YoutubeViewerActivity.newInstance(context, url.youtubeId()!!)
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
                }

                listener.presentResult(intent)
            }
        } else {
            // Other schemes, such as ftp, go to whatever app opens them.
            listener.presentResult(Intent(Intent.ACTION_VIEW, Uri.parse(text)))
        }
    }

    private fun handleSvtPlay(url: URL) {
        // Called on the caller's thread before the background thread starts; each later
        // didFinishDownload is posted to the main thread.
        listener.willStartDownload()

        // Loads the page off the main thread to read the video id for the embedded player
        Thread(Runnable {
            try {
                val doc: Document = Jsoup.connect(url.toString()).get()

                val attr = "data-video-id"
                val videoId = doc.select("video[$attr]").first().attr(attr)
                val embedUri = Uri.parse("http://www.svt.se/videoplayer-embed/" + videoId)

                // Posting to the main looper keeps all listener callbacks on the main thread.
                Handler(Looper.getMainLooper()).post {
                    listener.didFinishDownload()

                    val intent = BrowserActivity.newInstance(context, embedUri)
                    listener.presentResult(intent)
                }
            } catch (e: Exception) {
                // An unreachable page, or one without a video, ends the download with nothing
                // presented.
                Log.i(context.getPackageName(), "Failed to get video: " + e)
                Handler(Looper.getMainLooper()).post { listener.didFinishDownload() }
            }
        }).start()
    }

    /**
     * Without a Vimeo id the original link still opens in BrowserActivity, unlike the UR handlers,
     * which fall back to ACTION_VIEW.
     */
    private fun handleVimeo(url: URL) {
        val vimeoId = url.vimeoId()
        if (vimeoId != null) {
            val embedUrl = "https://player.vimeo.com/video/" + vimeoId
            listener.presentResult(BrowserActivity.newInstance(context, Uri.parse(embedUrl)))
        } else {
            listener.presentResult(BrowserActivity.newInstance(context, Uri.parse(url.toString())))
        }
    }

    private fun handleUrSkola(url: URL) {
        val p = Pattern.compile("urskola.se/Produkter/([0-9]+)", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(url.toString())

        if (m.find() && m.groupCount() == 1) {
            val embedUrl = "http://urskola.se/embed/" + m.group(1)
            listener.presentResult(BrowserActivity.newInstance(context, Uri.parse(embedUrl)))
        } else {
            listener.presentResult(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
        }
    }

    private fun handleUrPlay(url: URL) {
        val p = Pattern.compile("urplay.se/program/([0-9]+)", Pattern.CASE_INSENSITIVE)
        val m = p.matcher(url.toString())

        if (m.find() && m.groupCount() == 1) {
            val embedUrl = "http://urplay.se/embed/" + m.group(1)
            listener.presentResult(BrowserActivity.newInstance(context, Uri.parse(embedUrl)))
        } else {
            listener.presentResult(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
        }
    }

    /**
     * The result arrives through the Result callback. A failure, or a success with a null code, is
     * only logged, so the listener gets no presentResult.
     */
    fun handleCloudQrLink(key: String) {
        QrCodeService().get(key, object : Result<QrCode>() {
            override fun onSuccess(value: QrCode?) {
                Log.i(context.getPackageName(), value.toString())
                value?.let {
                    val intent = createIntentForCloudQrCode(it)
                    // A null intent means the code held a link that parseText has already
                    // presented.
                    intent?.let {
                        listener.presentResult(it)
                    }
                }
            }
            override fun onFailure(error: CarehoodError?) {
                Log.i(context.getPackageName(), "Failed to get code: " + error?.message)
            }
        })
    }

    /**
     * Picks a viewer by the media the code holds: image and audio together, then image, audio,
     * text, PDF and URL. For URL media and the fallback it calls parseText, which presents the
     * result itself, and returns null.
     */
    fun createIntentForCloudQrCode(qrCode: QrCode): Intent? {
        var intent: Intent? = null

        if (qrCode.hasImage() && qrCode.hasAudio()) {
            Log.i(context.getPackageName(), "Fotobabble")
            intent = FotobabbleViewerActivity.newInstance(context, qrCode)
        } else if (qrCode.hasImage()) {
            Log.i(context.getPackageName(), "Image")
            intent = ImageViewerActivity.newInstance(context, qrCode)
        } else if (qrCode.hasAudio()) {
            Log.i(context.getPackageName(), "Audio")
            intent = AudioViewerActivity.newInstance(context, qrCode)
        } else if (qrCode.hasText()) {
            Log.i(context.getPackageName(), "Text")
            intent = TextViewerActivity.newInstance(context, qrCode)
        } else if (qrCode.hasPdf()) {
            Log.i(context.getPackageName(), "Pdf")
            val media = qrCode.mediaOfType(QrMediaTypes.pdf)!!
            val uri = Uri.parse(media.data)
            intent = Intent(Intent.ACTION_VIEW, uri)
        } else if (qrCode.hasUrl()) {
            Log.i(context.getPackageName(), "Url")
            val media = qrCode.mediaOfType(QrMediaTypes.url)
            media?.let{
                media.data?.let {
                    parseText(it)
                }
            }
        } else {
            Log.i(context.getPackageName(), "Unhandled: " + qrCode.medias?.firstOrNull()?.toString())
            // Unknown media types fall back to treating the first media's data as scanned text.
            qrCode.medias?.firstOrNull()?.data?.let {
                parseText(it)
            }
        }

        return intent
    }
}
