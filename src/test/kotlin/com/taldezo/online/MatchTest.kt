/*
 * Plays whole matches against a local Relay. The join goes through the lobby, waits for the host,
 * takes seat P2 and returns to the lobby on end or failure. Input from buttons, keys, a joystick
 * and touch is checked by watching pixels change and change back in what the native side draws.
 * Further tests cover the tone through CapturingAudioTrack, moving the bottom screen to a second
 * display, and running a ROM loaded straight through NativeBridge without any relay.
 */
package com.taldezo.online

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File

class MatchTest : AppTest() {

    @Test fun joinWaitsForHostThenPlaysAsSeat() {
        // The 1.5-second host wait leaves time to see the waiting status before the game starts.
        relay("AB12", hostWaitMs = 1500)
        val a = launch()
        a.join("Ana", "ab-12")
        until("the host") { a.text(R.id.lobbyStatus) == "Waiting for the host to start…" }
        assertEquals("Ana", File(app.filesDir, "player_name.txt").readText())
        until("the game") { a.findViewById<View>(R.id.lobbyRoot).visibility == View.GONE }
        assertTrue(Boards.present(app.filesDir))
        // The relay seats the first joiner as "SEAT 2", which is shown as P2.
        assertEquals("P2", a.text(R.id.statusText))
        a.surfaceUp()
        until("the fps") { Regex("P2 · [0-9]+ fps").matches(a.text(R.id.statusText)) }
    }

    @Test fun matchEndAndFailedJoinsReopenLobby() {
        // With a 3-second match, the relay sends END soon after the game starts.
        relay("AB12", matchMs = 3000)
        val a = launch()
        a.enterGame()
        val lobbyAgain = { msg: String ->
            until(msg) { a.findViewById<View>(R.id.lobbyRoot).visibility == View.VISIBLE && a.text(R.id.lobbyStatus) == msg }
            listOf(R.id.joinButton, R.id.nameInput, R.id.codeInput).forEach { assertTrue(a.findViewById<View>(it).isEnabled) }
        }
        lobbyAgain("The game ended. Enter a room code to play again.")
        // The relay closes the socket for an unknown room such as ZZ99, and the app must show the
        // failure message.
        a.join("Ana", "ZZ99")
        lobbyAgain("Couldn't join — check the code and that the host's room is open.")
        // With the relay closed, the connection itself fails, and the app must show the same
        // failure message.
        relay!!.close()
        a.join("Ana", "AB12")
        lobbyAgain("Couldn't join — check the code and that the host's room is open.")
    }

    @Test fun buttonsKeysStickAndTouchReachTheGame() {
        relay("AB12")
        val a = launch()
        a.enterGame()
        val view = a.surfaceUp()
        until("the render loop") { view.fps > 0 }
        // The pixel at (10, 10) on the idle bottom screen is the baseline that every press must
        // change and every release must restore.
        val idle = bottomScreen().getPixel(10, 10)
        fun shows(press: () -> Unit, release: () -> Unit, x: Int = 10, y: Int = 10) {
            press(); until("the press") { bottomScreen().getPixel(x, y) != idle }
            release(); until("the release") { bottomScreen().getPixel(x, y) == idle }
        }
        val btnA = a.findViewById<View>(R.id.btnA)
        shows({ btnA.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1f, 1f)) },
              { btnA.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1f, 1f)) })
        shows({ a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1)) },
              { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1)) })
        // The stick is pushed to 0.8 on the X axis and then returned to 0.
        shows({ a.onGenericMotionEvent(stick(0.8f)) }, { a.onGenericMotionEvent(stick(0f)) })
        // The touch lands at half the view's width and three-quarters of its height. The check
        // moves to pixel (128, 96) instead of the corner.
        shows({ view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, view.width / 2f, view.height * 0.75f)) },
              { view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0f, 0f)) }, x = 128, y = 96)
    }

    /**
     * This builds a one-pointer move event from SOURCE_JOYSTICK with only AXIS_X set, as a gamepad
     * stick would send it.
     */
    private fun stick(x: Float) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
        arrayOf(MotionEvent.PointerProperties()),
        arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, x) }),
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)

    @Test fun gamePlaysToneWhileButtonHeld() {
        relay("AB12")
        val a = launch()
        a.enterGame()
        a.surfaceUp()
        // The counter is static and shared across tests, so it is zeroed before the press it is
        // meant to detect.
        CapturingAudioTrack.soundWrites = 0
        a.findViewById<View>(R.id.btnB).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1f, 1f))
        until("the tone") { CapturingAudioTrack.soundWrites > 0 }
    }

    @Test fun secondDisplayTakesBottomScreen() {
        // The qualifier adds an 800 by 480 dp display, and its id is kept for the check below.
        val second = ShadowDisplayManager.addDisplay("w800dp-h480dp")
        relay("AB12")
        // toporient 1 must give reverse landscape and hide the on-screen controls.
        val a = launch(launcherIntent().putExtra("toporient", 1))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, a.requestedOrientation)
        assertEquals(View.GONE, a.findViewById<View>(R.id.controlsRoot).visibility)
        a.enterGame()
        // Robolectric only records the start, so the test builds BottomScreenActivity itself with
        // the same intent and options, which place it on the second display.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(BottomScreenActivity::class.java.name, started.intent.component!!.className)
        val bottom = Robolectric.buildActivity(BottomScreenActivity::class.java, started.intent, started.options)
            .also { controllers += it }.setup().get()
        assertEquals(second, bottom.display!!.displayId)
        var shown: Bitmap? = null
        val sink = GameLink.bottomSink!!
        // This wraps the sink to keep a copy of each frame and then hands the frame on, so the
        // display still gets it.
        GameLink.bottomSink = { shown = it.copy(Bitmap.Config.ARGB_8888, false); sink(it) }
        val view = a.surfaceUp()
        until("the bottom screen") { view.fps > 0 && shown != null }
        val idle = shown!!.getPixel(10, 10)
        bottom.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        val panel = (bottom.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, panel.width / 2f, panel.height / 2f))
        until("the key and the touch") {
            val now = shown!!
            // The A key must change the corner pixel. The touch at the panel's centre must make
            // pixel (128, 96) differ from the corner.
            now.getPixel(10, 10) != idle && now.getPixel(128, 96) != now.getPixel(10, 10)
        }
    }

    @Test fun dsViewRunsLoadedRom() {
        // A 64-byte file of ones is written as the ROM, and nativeInit must return 1 for it.
        val rom = File(app.filesDir, "game.nds").apply { writeBytes(ByteArray(64) { 1 }) }
        assertEquals(1, NativeBridge.nativeInit(rom.path, app.filesDir.path))
        val a = launch()
        val view = a.findViewById<DsView>(R.id.dsView)
        // The emulator is started directly, without any relay or join.
        view.startEmu()
        a.surfaceUp()
        until("frames") { view.fps > 0 }
        // top() returns the first pixel of the top framebuffer. The second array, which receives
        // the bottom one, is thrown away.
        fun top() = IntArray(DsView.DS_W * DsView.DS_H).also {
            NativeBridge.nativeGetFramebuffer(it, IntArray(DsView.DS_W * DsView.DS_H))
        }[0]
        val idle = top()
        val start = a.findViewById<View>(R.id.btnStart)
        start.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1f, 1f))
        until("the press") { top() != idle }
        start.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1f, 1f))
        until("the release") { top() == idle }
    }
}
