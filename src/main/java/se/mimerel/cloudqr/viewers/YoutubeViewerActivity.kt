/*
 * Plays a YouTube video by id in a YouTubePlayerSupportFragment taken from the layout. newInstance
 * puts the id in an extra. onCreate stores it in youtubeId and then initializes the fragment with
 * an API key from resources, with this activity as the listener. The success callback then loads
 * the stored id.
 */
package se.mimerel.cloudqr.viewers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import java.net.URL
import se.mimerel.cloudqr.R
import se.mimerel.cloudqr.services.AppHolder
import se.mimerel.cloudqr.youtubeId

class YoutubeViewerActivity : AppCompatActivity(), YouTubePlayer.OnInitializedListener {

    companion object {
        val ARG_YOUTUBEID = "youtube_id"

        fun newInstance(context: Context, url: URL): Intent {
            // Throws IllegalArgumentException when youtubeId() yields no id for the url.
            val youtubeId = url.youtubeId() ?: throw IllegalArgumentException("url cannot be null")
            return newInstance(context, youtubeId)
        }

        fun newInstance(context: Context, youtubeId: String): Intent {
            val intent = Intent(context, YoutubeViewerActivity::class.java)
            intent.putExtra(ARG_YOUTUBEID, youtubeId)
            return intent
        }
    }

    var youtubeId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_viewer)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        youtubeId = intent.getStringExtra(ARG_YOUTUBEID)
        Log.i(packageName, "Show video: " + youtubeId)
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The safe cast gives null when the fragment is missing or has another type. In that case
        // only a log line is written and no player appears.
        val fragment = supportFragmentManager.findFragmentById(R.id.youtube_fragment) as? YouTubePlayerSupportFragment
        if (fragment != null) {
            fragment.initialize(AppHolder.getString(R.string.youtube_api_key), this)
        }
        else {
            Log.i(packageName, "Failed to cast youtube fragment")
        }
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer?, wasRestored: Boolean) {
        // youtubeId was set in onCreate before initialize was called, so it is already available
        // here. loadVideo loads the video and starts playing it.
        player?.loadVideo(youtubeId)
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
        Log.i(packageName, "Failed to create player: ")
        // The player library supplies the error dialog for the failure. When result is null there
        // is no dialog and nothing is shown.
        var errorDialog = result?.getErrorDialog(this, 1000)
        errorDialog?.show()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }

        return true
    }
}
