/*
 * Shows a QrCode's image and, when it has one, plays its audio. newInstance serializes the QrCode
 * to JSON in an extra, and onCreate parses it back. The image is loaded by Picasso behind a
 * progress dialog that ImageLoadCallback dismisses on success or error. The audio path creates and
 * prepares a MediaPlayer and wires the play and pause buttons, which switch through onPlay and
 * toggleButtons. onDestroy releases the player.
 */
package se.mimerel.cloudqr.viewers

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.squareup.picasso.Picasso
import se.mimerel.cloudqr.R
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrMediaTypes
import se.mimerel.cloudqr.models.fromJSON
import se.mimerel.cloudqr.models.mediaOfType
import se.mimerel.cloudqr.models.toJSON
import se.mimerel.cloudqr.services.AppHolder

class FotobabbleViewerActivity : AppCompatActivity(), IViewerActivity {
    companion object {
        private val ARG_QRCODE = "qrcode"
        fun newInstance(context: Context, qrCode: QrCode) : Intent {
            val intent = Intent(context, FotobabbleViewerActivity::class.java)
            // The QrCode crosses the intent as a JSON string and is parsed again in onCreate.
            intent.putExtra(ARG_QRCODE, qrCode.toJSON())
            return intent
        }
    }

    var qrCode : QrCode? = null
    var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fotobabble_viewer)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        qrCode = QrCode.fromJSON(intent.getStringExtra(ARG_QRCODE))
        if (qrCode?.name != null) setTitle(qrCode?.name)

        Log.i(packageName, "Show Fotobabble: ${qrCode?.url}")

        // Image and audio are each optional and handled independently. For example, a code with
        // only an image gets no player, and its buttons get no click listeners.
        val imageUrl = qrCode?.mediaOfType(QrMediaTypes.image)?.data
        val audioUrl = qrCode?.mediaOfType(QrMediaTypes.audio)?.data
        if (imageUrl != null) {
            // Setup a progress dialog while we download the image
            val progress = ProgressDialog(this@FotobabbleViewerActivity)
            progress.setMessage(AppHolder.getString(R.string.loading))
            // The dialog cannot be cancelled by the user, so only ImageLoadCallback's onSuccess or
            // onError removes it.
            progress.setCancelable(false)
            progress.show()

            // Fetch the image in the background, scaled to fit within 2000x2000 px
            Picasso.with(this)
                .load(imageUrl)
                .centerInside()
                .resize(2000, 2000)
                .into(findViewById<ImageView>(R.id.image_view), ImageLoadCallback(progress, this))
        }
        // The player exists only when the code has audio. Without audio, every mediaPlayer call
        // below and in onPlay is skipped through the null-safe operator.
        if(audioUrl != null) {
            mediaPlayer = MediaPlayer()
            mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)

            mediaPlayer?.setDataSource(audioUrl)
            // prepareAsync() readies the audio source off the main thread, so onCreate does not
            // wait for it.
            mediaPlayer?.prepareAsync()
            // When playback ends, isPlaying is false, so the play button is shown again.
            mediaPlayer?.setOnCompletionListener { toggleButtons() }

            // Listeners are attached only in the audio branch, so without audio the buttons do
            // nothing when tapped.
            findViewById<ImageButton>(R.id.playButton).setOnClickListener { onPlay() }
            findViewById<ImageButton>(R.id.pauseButton).setOnClickListener { onPlay() }
        }
    }

    override fun onDestroy() {
        mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * Both buttons share this handler. It pauses or starts depending on the player's state, then
     * updates the buttons to match.
     */
    fun onPlay() {
        if(mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
        } else {
            mediaPlayer?.start()
        }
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
     * The up arrow acts like back. The method returns true for any item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return true
    }
}
