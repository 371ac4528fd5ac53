/*
 * Finds the manifest's launcher activity, starts it through a full Robolectric lifecycle and lets
 * the main looper settle. It then draws the window's decor view into a bitmap and compresses it to
 * PNG. Native graphics mode is what makes that draw produce real pixels.
 */
package se.mimerel.cloudqr

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command: launches the manifest's launcher activity under Robolectric, with
 * the replacement server of stubs/ running, and writes a PNG of the screen to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        TestSupport.startServer()
        val context = RuntimeEnvironment.getApplication()
        // Resolves the activity marked as launcher in the manifest, and throws if there is none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // asSubclass fails fast if the named class is not an Activity; setup runs create, start
        // and resume.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
                .asSubclass(android.app.Activity::class.java), launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        // Runs the tasks posted to the main looper during start-up, so the screen is drawn in its
        // settled state.
        shadowOf(Looper.getMainLooper()).idle()

        val root: View = activity.window.decorView
        // The configured display is 822x1462 px, because 411 and 731 dp are doubled at xhdpi.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        val file = File("target/screen.png").absoluteFile
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activity.javaClass.name}; screen written to $file")
    }
}
