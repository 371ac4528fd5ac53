/*
 * Lets the user record a voice clip and pick a picture from the gallery or camera, then uploads
 * both and creates a QR code linking them, handing it back to the caller as JSON. One cache file
 * path, held in audioFilename, is shared by recording, playback and saving; the recorder and
 * player fields are non-null only while in use, and the pause button relies on that to decide what
 * to stop. The audio buttons start disabled and are enabled only once the record-audio permission
 * is granted. Saving chains three asynchronous calls, each started from the previous one's success
 * callback: the audio upload, then the image upload, then QR code creation. Any failure in that
 * chain shows an alert and leaves the activity open.
 */
package se.mimerel.cloudqr.creators

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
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

import kotlinx.android.synthetic.main.activity_spokenimage.*

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import se.mimerel.cloudqr.AttachmentManager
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

class SpokenImageSourceActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * Request code given to the app settings dialog shown after a permanent denial.
     */
    private val RC_SETTINGS_SCREEN = 9000
    /**
     * Request code that onRequestPermissionsResult uses to route a result to EasyPermissions
     * rather than to the attachment manager.
     */
    private val RC_RECORD_AUDIO_PERMISSION = 200
    private var attachmentManager: AttachmentManager? = null
    /**
     * Limits the permission request to one prompt per activity instance; later calls while
     * permission is still missing do nothing.
     */
    private var hasAskedForPermissions = false
    /**
     * Path of the current take, or null when there is no usable recording; startPlaying and save
     * both check it, and a failed prepare or start resets it to null.
     */
    private var audioFilename: String? = null
    /**
     * Non-null only between startRecording and stopRecording, so the pause button reads it as
     * "recording in progress".
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Non-null only while a clip is playing; freed and cleared on completion, on stop or on a play
     * error.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val permissions = arrayOf(
            Manifest.permission.RECORD_AUDIO
    )
    /**
     * Set by the attachment manager's pick callback; save requires it together with audioFilename.
     */
    var pickedImageFile: File? = null

    companion object {

        /**
         * Builds the launch intent; on success this activity finishes with RESULT_OK and the
         * created code as JSON under QRActivity.ARG_QRCODE.
         */
        fun newInstance(context: Context): Intent {
            return Intent(context, SpokenImageSourceActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_spokenimage)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Audio controls stay off until askForPermissions or onPermissionsGranted confirms
        // microphone access.
        recordButton.isEnabled = false
        pauseButton.isEnabled = false
        playButton.isEnabled = false

        recordButton.setOnClickListener {
            startRecording()
        }
        pauseButton.setOnClickListener {
            // The recorder is checked first; startPlaying always calls stopRecording, so the two
            // fields are not both set by these buttons.
            if (mediaRecorder != null) {
                stopRecording()
            } else if (mediaPlayer != null) {
                stopPlaying()
            }
        }
        playButton.setOnClickListener {
            startPlaying()
        }
        imageButton.setOnClickListener {
            attachmentManager?.openGallery()
        }
        cameraButton.setOnClickListener {
            attachmentManager?.openCamera()
        }

        // The gallery and camera listeners read this field when clicked, so assigning it after
        // they are set up still works. A picked file hides the instructions and is decoded into
        // the preview; the file!! throws if the callback passes null.
        attachmentManager = object : AttachmentManager(this, true) {
            override fun onImagePicked(file: File?) {
                Log.i("se.mimerel.cloudqr", "Image picked: " + file?.absolutePath)
                pickedImageFile = file
                instructionText.visibility = View.GONE

                val bitmap = BitmapFactory.decodeFile(file!!.absolutePath)
                imageView.setImageBitmap(bitmap)
            }

            override fun onFailure(error: CarehoodError?) {
                Log.e("se.mimerel.cloudqr", "Failed to get image", error)
            }
        }

        askForPermissions()
    }

    fun askForPermissions() {
        // With permission already granted, the controls are enabled at once and no prompt is
        // shown.
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            // Already have permission, do the thing
            recordButton.isEnabled = true
            pauseButton.isEnabled = true
            playButton.isEnabled = true
        } else if (!hasAskedForPermissions) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.permission_camera_description),
                    RC_RECORD_AUDIO_PERMISSION, *permissions)
            hasAskedForPermissions = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on so that gallery and camera picks reach onImagePicked.
        attachmentManager?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_creator, menu)

        // Show menu items
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The save item starts the upload chain; the home arrow behaves like the back button.
        return when (item!!.itemId) {
            R.id.saveButton -> {
                save()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions dispatches to onPermissionsGranted or onPermissionsDenied below. Any
        // other request is the attachment manager's.
        if (requestCode == RC_RECORD_AUDIO_PERMISSION)
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        else
            attachmentManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPermissionsGranted(requestCode: Int, list: MutableList<String>) {
        recordButton.isEnabled = true
        pauseButton.isEnabled = true
        playButton.isEnabled = true
    }

    /**
     * A denial disables recording again; if the user chose not to be asked again, the only way
     * back is the system settings screen, which this dialog offers.
     */
    override fun onPermissionsDenied(requestCode: Int, list: MutableList<String>) {
        recordButton.isEnabled = false
        pauseButton.isEnabled = false
        playButton.isEnabled = false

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
        // A take still running is finished and its recorder freed before the new one starts.
        if (mediaRecorder != null) stopRecording()
        // The file name is fixed, so each new recording overwrites the previous one in the
        // external cache. The recorder writes MPEG-4 audio, hence .m4a.
        audioFilename = externalCacheDir.absolutePath + "/clourqr-audio.m4a"
        Log.i("se.mimerel.cloudqr", "Audio file: " + audioFilename)
        mediaRecorder = MediaRecorder()
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder!!.setOutputFile(audioFilename)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // 60000 ms × 5 = 300000 ms; when that limit is reached, the info listener stops and frees
        // the recorder, leaving the buttons as if pause had been pressed.
        mediaRecorder!!.setMaxDuration(60000 * 5) // 5 min
        mediaRecorder!!.setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                stopRecording()
            }
        }

        // A prepare failure clears audioFilename, so save and startPlaying treat the take as
        // missing.
        try {
            mediaRecorder!!.prepare()
        } catch (ex: IOException) {
            audioFilename = null
            Log.e("se.mimerel.cloudqr", "Failed to prepare audio recorder", ex)
        }

        try {
            mediaRecorder!!.start()
        } catch (ex: RuntimeException) {
            audioFilename = null
            Log.e("se.mimerel.cloudqr", "Failed to start audio recorder", ex)
            // A recorder that never started has nothing to stop: it is freed here.
            mediaRecorder?.release()
            mediaRecorder = null
            return
        }
        // While recording, only pause is offered, so a tap on it stops the recorder.
        pauseButton.visibility = View.VISIBLE
        playButton.visibility = View.GONE
    }

    /**
     * If no recorder exists, the calls are skipped and only the buttons swap back to play.
     */
    fun stopRecording() {
        mediaRecorder?.stop()
        mediaRecorder?.release()
        mediaRecorder = null

        pauseButton.visibility = View.GONE
        playButton.visibility = View.VISIBLE
    }

    fun startPlaying() {
        // Ends any running take so the file is complete before it is read; with nothing recording,
        // this only resets the buttons.
        stopRecording()
        // Without a recording there is nothing to play.
        if (audioFilename == null) return
        mediaPlayer = MediaPlayer()
        try {
            mediaPlayer?.setDataSource(audioFilename)
            // Natural end of the clip frees the player and restores the play button, as pause
            // does.
            mediaPlayer?.setOnCompletionListener {
                stopPlaying()
            }
            mediaPlayer?.prepare()
            mediaPlayer?.start()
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

        pauseButton.visibility = View.GONE
        playButton.visibility = View.VISIBLE
    }

    fun save() {
        // Inside the Result objects below, this refers to the callback, so the activity is
        // captured here for the alert.
        val context = this
        // A take still running is finished first so the uploaded file is complete.
        if (mediaRecorder != null) {
            stopRecording()
        }

        // The QR code always needs both media; a missing one only shows an alert.
        if (audioFilename == null || pickedImageFile == null) {
            SimpleAlert.show(this, R.string.spoken_image_need_both_image_and_audio)
            return
        }

        val audioFile = File(audioFilename)
        // The image upload runs only after the audio upload succeeds, and the QR code is created
        // only after both succeed, so both server URLs are known when the code is built.
        AttachmentService()
                .upload(audioFile, object : Result<QrFile>(){
                    override fun onSuccess(audioQrFile: QrFile?) {
                        Log.i("se.mimerel.cloudqr", "Successfully uploaded audio: " + audioQrFile)

                        AttachmentService().upload(pickedImageFile!!, object : Result<QrFile>(){
                            override fun onSuccess(imageQrFile: QrFile?) {
                                Log.i("se.mimerel.cloudqr", "Successfully uploaded image: " + imageQrFile)

                                // And finally create the QRCode object, tying them together
                                val code = QrCode(
                                        medias = arrayOf(
                                                QrMedia(id = null, data = BaseService.buildUrl(audioQrFile!!.absoluteUrl), mediaType = QrMediaTypes.audio),
                                                QrMedia(id = null, data = BaseService.buildUrl(imageQrFile!!.absoluteUrl), mediaType = QrMediaTypes.image)),
                                        name = AppHolder.getString(R.string.source_spokenimage))
                                // The code holds two media, audio first and then image, each
                                // pointing at BaseService.buildUrl of the uploaded file's
                                // absoluteUrl.
                                QrCodeService().create(code, object : Result<QrCode>(){
                                    override fun onSuccess(value: QrCode?) {
                                        Log.i("se.mimerel.cloudqr", "Successfully created QrCode")
                                        val intent = Intent()
                                        // The caller receives the code as it was returned by the
                                        // server, serialised with toJSON.
                                        intent.putExtra(QRActivity.ARG_QRCODE, value!!.toJSON())
                                        setResult(Activity.RESULT_OK, intent)
                                        finish()
                                    }

                                    override fun onFailure(error: CarehoodError?) {
                                        Log.e("se.mimerel.cloudqr", "Failed to save Qr Code", error)
                                        // A non-null error is shown through
                                        // AppHolder.getString(error.message); a null one goes to
                                        // displayError, which shows the generic network error.
                                        if (error != null) {
                                            SimpleAlert.show(context, AppHolder.getString(error.message))
                                        } else {
                                            displayError(error)
                                        }
                                    }
                                })
                            }

                            override fun onFailure(error: CarehoodError?) {
                                // If the image upload fails after the audio upload succeeded, the
                                // user sees the alert and can save again, which uploads both files
                                // again.
                                super.onFailure(error)
                                displayError(error)
                            }
                        })
                    }

                    override fun onFailure(error: CarehoodError?) {
                        super.onFailure(error)
                        displayError(error)
                    }
                })
    }

    override fun onDestroy() {
        // Leaving mid-recording or mid-playback frees the microphone and the player.
        mediaRecorder?.release()
        mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * Shows the error's own message when there is an error, and the generic network error text
     * when the callback passed null; error.message!! throws if the message is null.
     */
    fun displayError(error: CarehoodError?) {
        if (error != null) {
            SimpleAlert.show(this, error.message!!)
        } else {
            SimpleAlert.show(this, R.string.generic_network_error)
        }
    }
}
