/*
 * Records up to five minutes of microphone audio into one cache file, plays it back, and on save
 * uploads the file and creates a QR code that points at it. onCreate wires the buttons and asks
 * for RECORD_AUDIO through EasyPermissions, and the buttons are enabled only once that permission
 * is held or granted. Recording and playback share the filename field and two nullable media
 * objects, and whichever of these is non-null marks the active operation. save chains two async
 * calls: upload, then create the QR code from the returned URL, then hand it back to the caller
 * and finish.
 */
package se.mimerel.cloudqr.creators

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_audio.*

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import se.mimerel.cloudqr.R
import se.mimerel.cloudqr.SimpleAlert
import se.mimerel.cloudqr.models.QrCode
import se.mimerel.cloudqr.models.QrFile
import se.mimerel.cloudqr.models.QrMedia
import se.mimerel.cloudqr.models.QrMediaTypes
import se.mimerel.cloudqr.models.toJSON
import se.mimerel.cloudqr.services.AppHolder
import se.mimerel.cloudqr.services.AttachmentService
import se.mimerel.cloudqr.services.BaseService
import se.mimerel.cloudqr.services.CarehoodError
import se.mimerel.cloudqr.services.QrCodeService
import se.mimerel.cloudqr.services.Result

class AudioSourceActivity: AppCompatActivity(), EasyPermissions.PermissionCallbacks {
    companion object {
        /**
         * Builds an explicit intent for this screen; when a save succeeds, the caller gets the
         * created QR code as JSON under QRActivity.ARG_QRCODE with RESULT_OK.
         */
        fun newInstance(context: Context): Intent {
            return Intent(context, AudioSourceActivity::class.java)
        }
    }

    /**
     * Null until the first startRecording. save returns early while it is null, and startPlaying
     * passes it to setDataSource.
     */
    var filename: String? = null

    /**
     * Makes askForPermissions show the system prompt at most once per activity instance; after
     * that, a missing permission just leaves the buttons disabled.
     */
    private var hasAskedForPermissions = false

    private val RC_SETTINGS_SCREEN = 9000
    /**
     * Comes back through onRequestPermissionsResult, which forwards to EasyPermissions so that it
     * can call onPermissionsGranted or onPermissionsDenied.
     */
    private val RC_RECORD_AUDIO_PERMISSION = 200

    private val permissions = arrayOf(
            Manifest.permission.RECORD_AUDIO
    )

    /**
     * Non-null only between startRecording and stopRecording, or in startPlaying until the player
     * is released; the pause button uses this to decide what to stop.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The buttons start disabled so nothing can record before the permission state is known;
        // askForPermissions or onPermissionsGranted enables them.
        recordButton.isEnabled = false
        pauseButton.isEnabled = false
        playButton.isEnabled = false

        recordButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                startRecording()
            }
        })

        // Returns to the initial layout with only the record button visible; the previous file
        // stays on disk until the next recording overwrites it.
        recordAgainButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                recordButton.visibility = View.VISIBLE
                pauseButton.visibility = View.GONE
                playButton.visibility = View.GONE
                recordAgainButton.visibility = View.GONE
            }
        })

        // The recorder is checked first, so if both objects were ever set, this button would stop
        // recording rather than playback.
        pauseButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                if (mediaRecorder != null) {
                    stopRecording()
                } else if (mediaPlayer != null) {
                    stopPlaying()
                }
            }
        })

        playButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                startPlaying()
            }
        })

        askForPermissions()
    }

    fun askForPermissions() {
        // If the permission is already held, the controls are enabled at once without any prompt.
        if(EasyPermissions.hasPermissions(this, *permissions)) {
            recordButton.isEnabled = true
            pauseButton.isEnabled = true
            playButton.isEnabled = true
        } else {
            if(!hasAskedForPermissions) {
                EasyPermissions.requestPermissions(this, getString(R.string.permission_camera_description), RC_RECORD_AUDIO_PERMISSION, *permissions)
                hasAskedForPermissions = true
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_creator, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The !! throws if the framework passes a null item.
        return when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.saveButton -> {
                save()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This forwarding is what lets EasyPermissions dispatch to the two callbacks below;
        // without it they would never run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, list: MutableList<String>) {
        recordButton.isEnabled = true
        pauseButton.isEnabled = true
        playButton.isEnabled = true
    }

    override fun onPermissionsDenied(requestCode: Int, list: MutableList<String>) {
        recordButton.isEnabled = false
        pauseButton.isEnabled = false
        playButton.isEnabled = false

        // The settings dialog appears only when the user chose not to be asked again; a plain
        // denial just leaves the controls disabled.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(RC_SETTINGS_SCREEN)
                    .build()
                    .show()
        }
    }

    fun startRecording() {
        // Every recording goes to this same cache path, so recording again overwrites the previous
        // take.
        // The recorder writes MPEG-4 audio, hence .m4a.
        filename = "${externalCacheDir.absolutePath}/clourqr-audio.m4a"
        Log.i("se.mimerel.cloudqr", "Audio file: ${filename}")

         // Source, output format, output file and then encoder: MediaRecorder requires the format
         // to be set after the source and before the encoder.
         mediaRecorder = MediaRecorder()
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder!!.setOutputFile(filename)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

        // 300000 ms is 5 × 60 × 1000. When the limit is hit, the info listener below stops
        // recording and shows the playback controls, just as a manual stop would.
        mediaRecorder!!.setMaxDuration(300000) // 5 minutes
        mediaRecorder!!.setOnInfoListener(object: MediaRecorder.OnInfoListener {
            override fun onInfo(recorder: MediaRecorder?, what: Int, extra: Int) {
                if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording()
                }
            }
        })

        try {
            // If prepare() fails, the recorder is freed, the alert is shown and the buttons keep
            // their current state.
            mediaRecorder!!.prepare()
        } catch (e: IOException) {
            Log.e("se.mimerel.cloudqr", "Failed to prepare audio recorder", e)
            mediaRecorder?.release()
            mediaRecorder = null
            SimpleAlert.show(this, R.string.audio_source_failed_to_record)
            return
        }

        mediaRecorder!!.start()
        recordButton.visibility = View.GONE
        pauseButton.visibility = View.VISIBLE
        playButton.visibility = View.GONE
        recordAgainButton.visibility = View.GONE
    }

    fun stopRecording() {
        // The safe calls make this a no-op on the recorder when nothing is recording, so
        // startPlaying can call it unconditionally. The visibility changes below still happen.
        mediaRecorder?.stop()
        mediaRecorder?.release()
        mediaRecorder = null

        recordButton.visibility = View.GONE
        pauseButton.visibility = View.GONE
        playButton.visibility = View.VISIBLE
        recordAgainButton.visibility = View.VISIBLE
    }

    fun startPlaying() {
        // Stops any recording first so the file is finalized before it is read. This also makes
        // recordAgainButton visible, and it stays visible during playback.
        stopRecording()
        mediaPlayer = MediaPlayer()

        // On IOException the player is released and cleared with no alert, leaving the play and
        // record-again layout from stopRecording.
        try {
            mediaPlayer?.setDataSource(filename)
            // When playback reaches the end, stopPlaying resets the controls, so the user doesn't
            // need to press pause.
            mediaPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(player: MediaPlayer?) {
                    stopPlaying()
                }
            })

            mediaPlayer?.prepare()
            mediaPlayer?.start()

            recordButton.visibility = View.GONE
            pauseButton.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } catch (e: IOException) {
            Log.e("se.mimerel.cloudqr", "Failed to play sound", e)
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    fun stopPlaying() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null

        // recordAgainButton is not touched here, so it keeps the visibility that stopRecording
        // gave it.
        recordButton.visibility = View.GONE
        pauseButton.visibility = View.GONE
        playButton.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Leaving mid-recording or mid-playback frees the microphone and the player.
        mediaRecorder?.release()
        mediaPlayer?.release()
        super.onDestroy()
    }

    fun save() {
        // Nothing has been recorded yet, so there is nothing to upload.
        if(filename == null) return

        // Finalizes an active recording so the uploaded file is complete.
        if(mediaRecorder != null) {
            stopRecording()
        }

        val file = File(filename!!)
        val attachmentService = AttachmentService()
        // The upload runs asynchronously. The QR code is created only inside its success callback,
        // using the uploaded file's absoluteUrl turned into a full URL by BaseService.buildUrl.
        attachmentService.upload(file, object : Result<QrFile>() {
            override fun onSuccess(value: QrFile?) {
                super.onSuccess(value)
                Log.i("se.mimerel.cloudqr", "Successfully uploaded file: ${value}")

                val media = QrMedia(
                        id = null,
                        mediaType = QrMediaTypes.audio,
                        data = BaseService.buildUrl(value!!.absoluteUrl)
                )

                // The code gets the fixed recorded-audio name and holds exactly one medium, the
                // uploaded audio.
                val qrcode = QrCode(
                        name = AppHolder.getString(R.string.source_recordaudio),
                        medias = arrayOf(media)
                )

                val service = QrCodeService()
                service.create(qrcode , object : Result<QrCode>() {
                    override fun onSuccess(value: QrCode?) {
                        Log.i("se.mimerel.cloudqr", "Successfully created QrCode")

                        val dataIntent = Intent()
                        // Passes the created code back to the caller as JSON, then closes the
                        // screen.
                        dataIntent.putExtra(QRActivity.ARG_QRCODE, value!!.toJSON())
                        setResult(RESULT_OK, dataIntent)
                        finish()
                    }

                    // The screen stays open with an alert, so the user can press save again, which
                    // re-uploads the file.
                    override fun onFailure(error: CarehoodError?) {
                        Log.e("se.mimerel.cloudqr", "Failed to save Qr Code", error)
                        SimpleAlert.show(this@AudioSourceActivity, AppHolder.getString(error!!.message))
                    }
                })
            }

            // Upload failures show the error's message directly; the !! operators throw if the
            // error or its message is null.
            override fun onFailure(error: CarehoodError?) {
                super.onFailure(error)
                SimpleAlert.show(this@AudioSourceActivity, error!!.message!!)
            }
        })
    }
}
