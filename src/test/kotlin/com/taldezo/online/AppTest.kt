/*
 * Provides the common setup for Robolectric tests that boot MainActivity and drive it only through
 * its views, intents and the main looper. A test calls relay() before it joins, so the join reads
 * relay_override.txt. It then calls launch(), join() or enterGame(), and surfaceUp() before
 * anything that needs frames. Each launched controller and each surfaced DsView is recorded so
 * that tearDown can undo them. tearDown waits for NativeBridge to report that it is idle, then
 * destroys the activities and resets GameLink's shared statics, so no state carries into the next
 * test.
 */
package com.taldezo.online

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import relay.Relay
import java.io.File
import java.time.Duration

/** Launches the app as Android does and plays it against the relay's stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val controllers = mutableListOf<ActivityController<*>>()
    protected lateinit var main: ActivityController<MainActivity>
    private val surfaces = mutableListOf<DsView>()
    protected var relay: Relay? = null

    /** Starts the relay on a free port and points the join at it through relay_override.txt. */
    protected fun relay(vararg rooms: String, hostWaitMs: Long = 300, matchMs: Long = 30_000): Relay =
        Relay(0, rooms.toList(), hostWaitMs, matchMs).start().also {
            relay = it
            // The override is one line holding the host and the port. It must be written before a
            // join starts, or the join will not see it.
            File(app.getExternalFilesDir(null), "relay_override.txt").writeText("127.0.0.1 ${it.port}")
        }

    /**
     * The !! fails the test at once if the manifest declares no launcher activity for the package.
     */
    protected fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    protected fun launch(intent: Intent = launcherIntent()): MainActivity {
        main = Robolectric.buildActivity(MainActivity::class.java, intent)
        controllers += main
        // setup() runs the activity through create, start and resume, so its views exist before
        // the caller touches them.
        return main.setup().get()
    }

    protected fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    protected fun MainActivity.join(name: String, code: String) {
        findViewById<EditText>(R.id.nameInput).setText(name)
        findViewById<EditText>(R.id.codeInput).setText(code)
        findViewById<View>(R.id.joinButton).performClick()
    }

    protected fun MainActivity.enterGame() {
        join("Ana", "AB12")
        // The name and the code are fixed, so the test must have started a relay that holds room
        // AB12. The lobby being GONE is the sign that the game screen has taken over.
        until("the game") { findViewById<View>(R.id.lobbyRoot).visibility == View.GONE }
    }

    /** Does the host's part: Robolectric never creates the surface, so the render loop waits for this. */
    protected fun MainActivity.surfaceUp(): DsView =
        findViewById<DsView>(R.id.dsView).also { it.surfaceCreated(it.holder); surfaces += it }

    /** The bottom screen as the native side draws it now. */
    protected fun bottomScreen(): Bitmap {
        val top = Bitmap.createBitmap(DsView.DS_W, DsView.DS_H, Bitmap.Config.ARGB_8888)
        val bottom = Bitmap.createBitmap(DsView.DS_W, DsView.DS_H, Bitmap.Config.ARGB_8888)
        // Both screens are drawn into fresh DS_W by DS_H bitmaps, and only the bottom one is
        // returned.
        NativeBridge.nativeRenderMP(0, top, bottom)
        return bottom
    }

    protected fun touch(action: Int, x: Float, y: Float): MotionEvent = MotionEvent.obtain(0, 0, action, x, y, 0)

    /**
     * This advances the paused main looper's clock by ms and runs every task that falls due within
     * it.
     */
    protected fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper, as the device would, until the condition holds. */
    protected fun until(what: String, condition: () -> Boolean) {
        // The 15-second limit is in real time, not looper time. When it runs out, check throws an
        // IllegalStateException that names what was awaited.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each round moves looper time 50 ms forward and then sleeps 20 ms of real time, so
            // the relay and native threads can make progress between checks.
            idle(50)
            Thread.sleep(20)
        }
    }

    @After fun tearDown() {
        // The order matters. Surfaces go first so their render loops stop, and closing the relay
        // drops its sockets. The wait keeps the activities alive until the native side reports
        // both the UI mode and multiplayer back at 0.
        surfaces.forEach { it.surfaceDestroyed(it.holder) }
        relay?.close()
        until("the join to return") { NativeBridge.nativeUiMode() == 0 && NativeBridge.nativeMpRunning() == 0 }
        controllers.forEach { it.pause().stop().destroy() }
        // These GameLink fields are static and outlive the activity, so they are zeroed here by
        // hand.
        GameLink.overlay = 0; GameLink.padMain = 0; GameLink.padBottom = 0
        GameLink.setTouch(0, 0, false)
    }
}
