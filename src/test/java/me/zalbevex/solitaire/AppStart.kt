/*
 * Follows the app from its launcher intent through each activity it starts, then renders the last
 * one, with any showing dialogs, to a PNG. The loop keeps one activity controller at a time. When
 * a new activity in the package resolves, the previous one is paused and stopped, and destroyed as
 * well if it was finishing. A counter of quiet main-looper time decides when the app has settled.
 * Native graphics mode makes drawing produce real pixels.
 */
package me.zalbevex.solitaire

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app the way a launcher does and lets it run its own way, then writes a screenshot of
 * what it shows to target/app-start.png. Not a test (the normal test run skips it):
 * `mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher's part: the manifest's MAIN/LAUNCHER activity, resolved by the package manager.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        // Controller of the activity shown last; it stays null until the launch intent resolves.
        var top: ActivityController<out Activity>? = null
        // Milliseconds since an activity last started. It resets on each start, and the loop ends
        // at 10 000.
        var quietMillis = 0L
        // Follows every activity the app starts until nothing new starts for 10 s (the splash
        // waits up to about 6 s before it moves on by itself).
        while (quietMillis < 10_000) {
            // Intents that resolve to no activity, or to another package, are skipped, so only the
            // app's own activities are built.
            val resolved = intent?.let { app.packageManager.resolveActivity(it, 0) }
            if (resolved != null && resolved.activityInfo.packageName == app.packageName) {
                // The replaced activity is paused and stopped, and destroyed only if it had
                // finished itself.
                top?.let { if (it.get().isFinishing) it.pause().stop().destroy() else it.pause().stop() }
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(resolved.activityInfo.name) as Class<Activity>
                top = Robolectric.buildActivity(cls, intent).setup()
                println("AppStart: started ${cls.simpleName}")
                quietMillis = 0
            }
            // Each round advances the clock 100 ms, then takes the next started intent, which may
            // be null.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            quietMillis += 100
            intent = shadowOf(app).nextStartedActivity
        }
        // Throws if nothing ever started.
        val activity = top!!.get()
        val decor = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. At xhdpi (2 px per dp), a decor view
        // filling the 360 by 640 dp screen is 720 by 1280 px.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        // Dialogs have windows of their own: each one showing is drawn centred over a dimmed screen.
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            val view = dialog.window!!.decorView
            println("AppStart: dialog ${dialog.javaClass.simpleName} showing")
            // Each showing dialog first covers the whole picture with black at alpha 128 of 255.
            // As a result, a later dialog also dims the ones drawn before it.
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            // Centres the dialog by shifting half the size difference. For example, a 600 px wide
            // dialog on 720 px starts at x 60.
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        // The path is relative to the test run's working directory.
        val file = File("target/app-start.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppStart: ${activity.javaClass.simpleName} shown, screenshot ${file.absolutePath}")
    }
}
