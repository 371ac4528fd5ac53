/*
 * Plays one audio URI with play and pause buttons, only one of which is visible at a time.
 * newInstance builds the intent, either from a URI and an optional title or from a QrCode's audio
 * entry. onCreate reads the intent, then creates and prepares a single MediaPlayer. Both buttons
 * call onPlay, which flips between start and pause and then calls toggleButtons; toggleButtons
 * sets the visibility of each button from isPlaying. onDestroy releases the player.
 */
package se.mimerel.cloudqr.viewers

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import se.mimerel.cloudqr.R
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrMediaTypes
import se.mimerel.cloudqr.models.mediaOfType

/**
 * Plays an audio file with play and pause buttons.
 */
class AudioViewerActivity : AppCompatActivity(), IViewerActivity {
    companion object {
        private val ARG_TITLE = "title"
        /**
         * The URI travels as the intent's data. The title extra is added only when it is non-null,
         * which matches the null check in onCreate.
         */
        fun newInstance(context: Context, uri: Uri, title: String? = null) : Intent {
            val intent = Intent(context, AudioViewerActivity::class.java)
            intent.data = uri
            if (title != null)
                intent.putExtra(ARG_TITLE, title)
            return intent
        }
        fun newInstance(context: Context, qrCode: QrCode) : Intent {
            // The elvis operator covers two cases: a code with no audio entry and an audio entry
            // whose data is null. Both throw before any intent is built.
            val url = qrCode.mediaOfType(QrMediaTypes.audio)?.data?.let { Uri.parse(it) }
                ?: throw IllegalArgumentException("url cannot be null")
            return newInstance(context, url, qrCode.name)
        }
    }
    var url : Uri? = null
    var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_viewer)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        url = intent.data
        var title = intent.getStringExtra(ARG_TITLE)
        if (title != null) setTitle(title)

        Log.i(packageName, "Play audio: ${url}")
        mediaPlayer = MediaPlayer()
        // Plays on the media stream, so loudness follows the media volume.
        mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)

        mediaPlayer?.setDataSource("${url}")
        // prepareAsync() readies the source off the main thread; a source that cannot be opened
        // ends in the completion listener, with the play button shown.
        mediaPlayer?.prepareAsync()
        // When playback ends, isPlaying is false, so toggleButtons shows the play button again.
        mediaPlayer?.setOnCompletionListener {
            toggleButtons()
        }
        findViewById<ImageButton>(R.id.playButton).setOnClickListener { onPlay() }
        findViewById<ImageButton>(R.id.pauseButton).setOnClickListener { onPlay() }
    }

    override fun onDestroy() {
        mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * Both buttons share this handler. The player's current state, not the button that was tapped,
     * decides whether to pause or start.
     */
    fun onPlay() {
        if(mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
        } else {
            mediaPlayer?.start()
        }
        // Called after the state change so that the buttons reflect the new isPlaying value.
        toggleButtons()
    }
    fun toggleButtons() {
        if(mediaPlayer?.isPlaying == true) {
            findViewById<ImageButton>(R.id.pauseButton).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.playButton).visibility = View.GONE
        } else {
            findViewById<ImageButton>(R.id.pauseButton).visibility = View.GONE
            findViewById<ImageButton>(R.id.playButton).visibility = View.VISIBLE
        }
    }

    /**
     * The up arrow acts like back. Returning true for every item marks all menu events as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return true
    }
}
