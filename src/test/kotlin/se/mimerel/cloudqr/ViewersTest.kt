/*
 * Drives each viewer activity under Robolectric against the replacement server. Test files are
 * uploaded through AttachmentService to get real urls, while audio urls are instead registered
 * with ShadowMediaPlayer. Activities are built from their own newInstance intents, either with
 * start() or with a kept controller when a test later recreates or destroys them. Downloads finish
 * on other threads, and Picasso and MediaPlayer post work on Robolectric's clock. So checks wait
 * through TestSupport.waitFor or waitForPicasso, or move the main looper's clock by a fixed time.
 * Views, titles, shadow player states, toasts and logs then show what each viewer did.
 */
package se.mimerel.cloudqr

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrFile
import se.mimerel.cloudqr.models.QrMedia
import se.mimerel.cloudqr.models.QrMediaTypes
import se.mimerel.cloudqr.services.AttachmentService
import se.mimerel.cloudqr.services.BaseService
import se.mimerel.cloudqr.viewers.AudioViewerActivity
import se.mimerel.cloudqr.viewers.BrowserActivity
import se.mimerel.cloudqr.viewers.FotobabbleViewerActivity
import se.mimerel.cloudqr.viewers.ImageViewerActivity
import se.mimerel.cloudqr.viewers.ImageViewerItemFragment
import se.mimerel.cloudqr.viewers.TextViewerActivity
import se.mimerel.cloudqr.viewers.YoutubeViewerActivity
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewersTest {
    /**
     * The Robolectric application serves both to build the newInstance intents and to read string
     * resources.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The server starts only on the first call of the run, but the proxy properties are set again
     * before every test.
     */
    @Before
    fun setUp() = TestSupport.startServer()

    /** Uploads the file through the app's AttachmentService and returns the full url it is served at. */
    private fun upload(file: File): String {
        val uploaded = await<QrFile>("upload of ${file.name}") { AttachmentService().upload(file, it) }
        // The error's message is compared, rather than the error itself, so a failed upload prints
        // the server's message.
        assertEquals(null, uploaded.error?.message)
        // The file's absoluteUrl goes through the same buildUrl call the tests use for server
        // paths such as /api/file/...
        return BaseService.buildUrl(uploaded.value!!.absoluteUrl)
    }

    /** A red 40x30 PNG, uploaded (the service sends it on as a scaled JPEG). */
    private fun uploadPng(): String {
        // 40x30 gives the 4:3 ratio that assertShowsRedImage checks, and eraseColor fills every
        // pixel red.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val file = File.createTempFile("picture", ".png")
        // PNG is lossless, so the quality argument of 100 has no effect here.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return upload(file)
    }

    private fun assertShowsRedImage(imageView: ImageView) {
        val bitmap = (imageView.drawable as BitmapDrawable).bitmap
        // The ratio is checked rather than the exact size because the upload may be scaled. For
        // example 40/30 = 1.333, and a 400x300 copy passes, as would 401x300 (1.337) within the
        // 0.02 margin.
        assertEquals(4f / 3f, bitmap.width.toFloat() / bitmap.height, 0.02f)
        val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        // The colour thresholds leave room for the shifts that JPEG compression brings to a pure
        // red pixel.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50)
    }

    /**
     * Picasso's dispatcher thread batches its results with a delay on Robolectric's clock, so the
     * clock is moved on while waiting.
     */
    /** Play starts the player and shows pause; pause pauses it and shows play. Returns both buttons. */
    private fun assertPlayPauseSwap(activity: Activity, player: MediaPlayer): Pair<View, View> {
        // Both buttons come from the activity's layout, so this works for any viewer that has
        // playButton and pauseButton; the player must already be prepared.
        val play = activity.findViewById<View>(R.id.playButton)
        val pause = activity.findViewById<View>(R.id.pauseButton)
        play.performClick()
        assertTrue(player.isPlaying)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(play.visibility, pause.visibility))
        pause.performClick()
        assertFalse(player.isPlaying)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(play.visibility, pause.visibility))
        // Both buttons are returned so a caller can click play again and follow playback to its
        // end.
        return play to pause
    }

    private fun waitForPicasso(what: String, condition: () -> Boolean) = TestSupport.waitFor(what) {
        // Each round of waitFor's loop moves Robolectric's clock by 100 ms, on top of waitFor's
        // own 20 ms real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The wait also needs every dialog shown so far to be closed, so a progress dialog still
        // up on screen keeps it waiting.
        condition() && ShadowDialog.getShownDialogs().none { it.isShowing }
    }

    @Test
    fun textViewerShowsTextOrDownloadsItFromAUrl() {
        // The text and title are passed in the intent and shown without any download.
        val plain = start<TextViewerActivity>(TextViewerActivity.newInstance(context, "Just some words", "Note"))
        assertEquals("Just some words", plain.findViewById<TextView>(R.id.text_view).text.toString())
        assertEquals("Note", plain.title)

        val file = File.createTempFile("note", ".txt").apply { writeText("first line\nsecond line") }
        val url = upload(file)
        val downloaded = start<TextViewerActivity>(TextViewerActivity.newInstance(context, url))
        val textView = downloaded.findViewById<TextView>(R.id.text_view)
        // The download ends on another thread, so the view stays empty until waitFor's looper
        // idling delivers the result.
        TestSupport.waitFor("downloaded text") { textView.text.isNotEmpty() }
        // The shown text has a newline after each line, including the last, which the uploaded
        // file lacks.
        assertEquals("first line\nsecond line\n", textView.text.toString())

        // A link of another scheme is shown as it is; a download that fails is caught.
        val mail = start<TextViewerActivity>(TextViewerActivity.newInstance(context, "mailto:someone@example.com"))
        assertEquals("mailto:someone@example.com", mail.findViewById<TextView>(R.id.text_view).text.toString())
        start<TextViewerActivity>(TextViewerActivity.newInstance(context, BaseService.buildUrl("/api/file/nosuchfile/gone.txt")))
        // HttpURLConnection reports an error status, such as a missing file, as
        // FileNotFoundException when the body is read. That exception showing up in ShadowLog
        // proves the viewer caught the failure and logged it.
        TestSupport.waitFor("failed download") { ShadowLog.getLogs().any { it.msg.startsWith("java.io.FileNotFoundException") } }
    }

    @Test
    fun imageViewerShowsOnePagePerMediaLoadedFromTheServer() {
        // One upload serves both media, so both pages must end up with the same red image.
        val url = uploadPng()
        val code = QrCode(name = "Pictures", medias = arrayOf(QrMedia(1, QrMediaTypes.image, url), QrMedia(2, QrMediaTypes.image, url)))
        val activity = start<ImageViewerActivity>(ImageViewerActivity.newInstance(context, code))
        assertEquals("Pictures", activity.title)
        // The pager has one page per media in the code.
        assertEquals(2, activity.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        // The fragments are added to the fragment manager only after the looper runs, so it is
        // idled before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        // ViewPager keeps one page on each side of the current one by default, so with two media
        // both page fragments exist.
        val pages = activity.supportFragmentManager.fragments.filterIsInstance<ImageViewerItemFragment>()
        assertEquals(2, pages.size)
        val imageViews = pages.map { it.view!!.findViewById<ImageView>(R.id.imageView) }
        // waitForPicasso is used because Picasso delivers its results on Robolectric's clock.
        waitForPicasso("both pages loaded") { imageViews.all { it.drawable != null } }
        imageViews.forEach { assertShowsRedImage(it) }

        // This newInstance takes a single Uri and a title, and the controller is kept so the
        // activity can be recreated.
        val single = Robolectric.buildActivity(ImageViewerActivity::class.java, ImageViewerActivity.newInstance(context, Uri.parse(url), "One")).setup()
        assertEquals("One", single.get().title)
        assertEquals(1, single.get().findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        // Turning the device rebuilds the page from its saved state.
        val turned = single.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The restored page must still know its imageUrl, which it can only have read back from
        // the saved state.
        assertEquals(listOf(url), turned.supportFragmentManager.fragments.filterIsInstance<ImageViewerItemFragment>().map { it.imageUrl })
    }

    @Test
    fun audioViewerPlaysAndSwapsItsButtons() {
        // This url is never uploaded; ShadowMediaPlayer plays only data sources registered through
        // addMediaInfo.
        val url = BaseService.buildUrl("/api/file/sound/song.mp3")
        // MediaInfo(1000, 500) stands for a 1000 ms track whose asynchronous preparation takes 500
        // ms of Robolectric time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 500))
        val textOnly = QrCode(name = "Words", medias = arrayOf(QrMedia(1, QrMediaTypes.text, "hi")))
        // newInstance refuses a code that has no audio media.
        assertThrows(IllegalArgumentException::class.java) { AudioViewerActivity.newInstance(context, textOnly) }

        val code = QrCode(name = "Song", medias = arrayOf(QrMedia(1, QrMediaTypes.audio, url)))
        val controller = Robolectric.buildActivity(AudioViewerActivity::class.java, AudioViewerActivity.newInstance(context, code)).setup()
        val activity = controller.get()
        assertEquals("Song", activity.title)
        // The screen is up while the source is still being prepared.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(activity.mediaPlayer).state)
        // Moving the clock by the 500 ms preparation delay registered above ends preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.mediaPlayer).state)
        val (play, pause) = assertPlayPauseSwap(activity, activity.mediaPlayer!!)

        // Playback restarts from where it was paused, near 0 ms of the 1000 ms track.
        play.performClick()
        // Two seconds run past the 1000 ms duration, so the player completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(activity.mediaPlayer).state)
        // On completion the play button is shown again and pause is hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(play.visibility, pause.visibility))
        // Leaving the screen releases the player.
        controller.pause().stop().destroy()
        // END is ShadowMediaPlayer's state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).state)
    }

    @Test
    fun fotobabbleViewerShowsImageAndPlaysAudio() {
        val audio = BaseService.buildUrl("/api/file/sound/voice.mp3")
        // The audio source is registered as in the audio test; the image is a real upload.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), ShadowMediaPlayer.MediaInfo(1000, 500))
        val code = QrCode(name = "Babble", medias = arrayOf(
                QrMedia(1, QrMediaTypes.image, uploadPng()), QrMedia(2, QrMediaTypes.audio, audio)))
        val controller = Robolectric.buildActivity(FotobabbleViewerActivity::class.java, FotobabbleViewerActivity.newInstance(context, code)).setup()
        val activity = controller.get()
        assertEquals("Babble", activity.title)
        // The screen is up while the audio is still being prepared.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(activity.mediaPlayer).state)
        // The 500 ms preparation delay passes here, before the buttons are used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val imageView = activity.findViewById<ImageView>(R.id.image_view)
        waitForPicasso("image loaded") { imageView.drawable != null }
        assertShowsRedImage(imageView)

        // The same play and pause contract holds on this screen as on the audio viewer.
        assertPlayPauseSwap(activity, activity.mediaPlayer!!)
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).state)
    }

    @Test
    fun fotobabbleViewerReportsAnImageThatCannotBeLoaded() {
        // This path names a file the server does not have.
        val missing = BaseService.buildUrl("/api/file/nosuchfile/gone.png")
        val code = QrCode(name = "Lost", medias = arrayOf(QrMedia(1, QrMediaTypes.image, missing)))
        start<FotobabbleViewerActivity>(FotobabbleViewerActivity.newInstance(context, code))
        // The dialog must have been shown and then closed, which shows that the failed load took
        // the viewer's error path.
        waitForPicasso("dialog dismissed") { ShadowDialog.getLatestDialog() != null }
        // The failure is reported to the user as the download_failed string in a toast.
        assertEquals(context.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun youtubeViewerLoadsTheVideoIdIntoThePlayer() {
        val activity = start<YoutubeViewerActivity>(YoutubeViewerActivity.newInstance(context, "dQw4w9WgXcQ"))
        // The YouTubePlayerSupportFragment under stubs/ has a TextView as its view and writes into
        // it the id given to loadVideo.
        val player = activity.supportFragmentManager.findFragmentById(R.id.youtube_fragment)!!
        // Finding the id in that view proves that the activity's initialize listener loaded the id
        // from the intent.
        assertEquals("dQw4w9WgXcQ", (player.view as TextView).text.toString())
    }

    @Test
    fun browserLoadsTheIntentsUrl() {
        val url = "https://player.vimeo.com/video/76979871"
        val activity = start<BrowserActivity>(BrowserActivity.newInstance(context, Uri.parse(url)))
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The shadow WebView records the last url passed to loadUrl.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // JavaScript must be turned on for the loaded page to run its scripts.
        assertTrue(webView.settings.javaScriptEnabled)
    }
}
