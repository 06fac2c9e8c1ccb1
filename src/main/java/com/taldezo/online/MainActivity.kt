/*
 * Hosts a lobby that takes a player name and room code, runs the native join on a background
 * thread, and swaps to the game once the native side reports a running match. The background join
 * thread and a 250 ms main-thread poll (lobbyPoll) share the joining flag: the poll ends once the
 * lobby is either entered or reset. Entering the game starts DsView rendering and a PCM audio
 * thread. It then sets wantDualScreen, so the next display check may put BottomScreenActivity on a
 * second display. Gamepad keys, stick/hat axes and on-screen buttons all write DS key bits into
 * GameLink.padMain or GameLink.overlay.
 */
package com.taldezo.online

import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.taldezo.online.NativeBridge.Keys
import java.io.File

/**
 * Lobby, game and display handling all live in this one activity, so the lobby is hidden and shown
 * again rather than replaced.
 */
class MainActivity : ComponentActivity() {

    private lateinit var dsView: DsView
    private lateinit var statusText: TextView
    /**
     * Every delayed post and the lobby poll go through this main-looper handler, so their bodies
     * may touch lobby widgets directly.
     */
    private val ui = Handler(Looper.getMainLooper())

    private var audioThread: Thread? = null
    /**
     * Written on the UI thread by startAudio and stopAudio and read by the audio loop on its own
     * thread; volatile makes the false from stopAudio visible so the loop ends.
     */
    @Volatile private var audioRunning = false

    /**
     * Set true only in enterGame, so display changes before a match adjust layout and orientation
     * but never launch the bottom screen.
     */
    private var wantDualScreen = false
    /**
     * Set before the bottom-screen launch and cleared only when that launch throws, so at most one
     * successful launch happens per activity instance.
     */
    private var dualScreenActive = false

    /**
     * Derived from the toporient extra through orientationConst; for example 1 gives reverse
     * landscape, and a missing extra (0) gives plain landscape.
     */
    private var orientationForDual = 0

    // ── Lobby state ────────────────────────────────────────────────────────
    private lateinit var lobbyRoot: View
    private lateinit var nameInput: android.widget.EditText
    private lateinit var codeInput: android.widget.EditText
    private lateinit var joinButton: android.widget.Button
    private lateinit var lobbyStatus: TextView
    /**
     * Blocks repeat submissions while a join is in flight, and clearing it makes the next
     * lobbyPoll run stop without reposting.
     */
    private var joining = false

    // Low-latency Wi-Fi lock, held for the match once a join starts.
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Ask for sustained performance mode where the device supports it.
        getSystemService(PowerManager::class.java)?.let {
            if (it.isSustainedPerformanceModeSupported) {
                window.setSustainedPerformanceMode(true)
            }
        }
        // Views must be bound before wireControls, applyDisplayMode and the intent handlers below,
        // since all of them touch these fields.
        dsView = findViewById(R.id.dsView)
        statusText = findViewById(R.id.statusText)
        lobbyRoot = findViewById(R.id.lobbyRoot)
        nameInput = findViewById(R.id.nameInput)
        codeInput = findViewById(R.id.codeInput)
        joinButton = findViewById(R.id.joinButton)
        lobbyStatus = findViewById(R.id.lobbyStatus)

        // The fps callback is hopped onto the UI thread before writing the label; seat 2 at 59.6
        // fps reads "P2 · 60 fps".
        dsView.onFps = { fps ->
            runOnUiThread {
                val seat = NativeBridge.nativeMySeat()
                statusText.text = String.format("P$seat · %.0f fps", fps)
            }
        }

        // Prefill last-used name; a player_name intent extra overrides it below.
        // Guarded: any failure here just leaves the box empty.
        try {
            val cached = File(filesDir, NAME_FILE)
            if (cached.exists()) {
                val saved = cached.readText().trim()
                if (saved.isNotEmpty()) nameInput.setText(saved)
            }
        } catch (_: Throwable) {}
        // Both the button and the keyboard's editor action on the code box submit; returning true
        // consumes the action.
        joinButton.setOnClickListener { onJoinPressed() }
        codeInput.setOnEditorActionListener { _, _, _ -> onJoinPressed(); true }

        wireControls()

        // Missing intent or extra reads as 0, which orientationConst maps to landscape.
        orientationForDual = orientationConst(intent?.getIntExtra("toporient", 0) ?: 0)
        // At this point wantDualScreen is still false, so this only picks orientation and control
        // visibility.
        applyDisplayMode()

        // Optional `player_name` extra from the launching intent.
        // Applied on first launch and on re-entry (onNewIntent).
        applyPlayerNameIntent(intent)
        // Deep link nemul://join/<CODE> (or a link whose path contains
        // join/<CODE>) → prefill + auto-join when a name exists.
        handleJoinIntent(intent)

        // Optional "autoprobe" extra: after 800 ms run the headless MP probe on
        // a background thread against the relay in <ext>/relay.txt
        // ("host port frames") and show the measured fps.
        if (intent?.getBooleanExtra("autoprobe", false) == true) {
            // Relay.txt tokens fall back one by one: a file holding only "hostname 7000" uses port
            // 7000 and 1800 frames, and an unparsable port becomes 6000. The probe always runs as seat
            // 1 with the join's DELAY.
            ui.postDelayed({
                // With no external files directory the probe is skipped silently.
                val dir = getExternalFilesDir(null) ?: return@postDelayed
                val f = File(dir, "relay.txt")
                if (!f.exists()) { lobbyStatus.text = "no relay.txt"; return@postDelayed }
                val parts = f.readText().trim().split(Regex("\\s+"))
                lobbyStatus.text = "PROBE running (logcat MPDS)"
                // The native probe blocks until it returns an fps value, so it runs off the main
                // thread and posts only the result back.
                Thread {
                    val fps = NativeBridge.nativeRunHeadlessMP(
                        File(dir, "game.nds").absolutePath, dir.absolutePath,
                        1, parts.getOrElse(0) { "127.0.0.1" },
                        parts.getOrElse(1) { "6000" }.toIntOrNull() ?: 6000, DELAY,
                        parts.getOrElse(2) { "1800" }.toLongOrNull() ?: 1800L)
                    runOnUiThread {
                        lobbyStatus.text = String.format("PROBE: %.1f fps", fps)
                    }
                }.start()
            }, 800)
        }
    }

    /**
     * A relaunch reaching this running instance reapplies the name and deep link without
     * recreating the activity or touching the match in progress.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        applyPlayerNameIntent(intent)
        handleJoinIntent(intent)
    }

    /** Deep link nemul://join/<CODE>. Prefill the code; if a name is
     *  already entered, join shortly after. */
    private fun handleJoinIntent(i: Intent?) {
        val uri = i?.data ?: return
        val code: String = when {
            uri.scheme == "nemul" && uri.host == "join" ->
                uri.lastPathSegment
            uri.scheme == "nemul" ->
                (uri.host ?: uri.schemeSpecificPart)?.trimStart('/')
            uri.pathSegments?.contains("join") == true ->
                uri.lastPathSegment
            else -> null
        } ?: return
        // Keeps letters and digits, uppercases with the root locale so the result does not depend
        // on device language, and keeps at most six; "ab-12cd" becomes "AB12CD".
        val clean = code.filter { it.isLetterOrDigit() }
                        .uppercase(java.util.Locale.ROOT).take(6)
        codeInput.setText(clean)
        lobbyStatus.text = "Room $clean — enter your name and tap Join."
        // The delayed call goes through onJoinPressed, so the code is checked again there and a
        // code shorter than three characters only shows the prompt.
        if (nameInput.text.isNotBlank()) ui.postDelayed({ onJoinPressed() }, 400)
    }

    /** Apply `player_name` from the launching intent: prefill the name box
     *  and persist it, live, no restart. Trimmed and cut to 10 chars;
     *  values containing control characters or empty after trimming are
     *  ignored. */
    private fun applyPlayerNameIntent(i: Intent?) {
        // A null intent, a missing extra or a failed extras read all end here with no change.
        val raw = runCatching { i?.getStringExtra("player_name") }.getOrNull() ?: return
        if (raw.any { it.isISOControl() }) return
        // Trimming runs before the cut, so "  Alexandrina  " becomes "Alexandrin".
        val clean = raw.trim().take(10)
        if (clean.isEmpty()) return
        nameInput.setText(clean)
        // Persisting here means the next onCreate prefills this name from the file even without
        // the extra.
        runCatching { File(filesDir, NAME_FILE).writeText(clean) }
    }

    override fun onStart() {
        super.onStart()
        // The listener is registered only between onStart and onStop, so display changes made
        // while stopped are picked up by the applyDisplayMode call right after.
        getSystemService(DisplayManager::class.java)
            ?.registerDisplayListener(displayListener, null)
        applyDisplayMode()
    }

    // Lifecycle-transition logging.
    override fun onPause() {
        super.onPause()
        android.util.Log.i("MPDS-life", "onPause")
    }

    override fun onStop() {
        super.onStop()
        getSystemService(DisplayManager::class.java)
            ?.unregisterDisplayListener(displayListener)
        android.util.Log.i("MPDS-life", "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping audio first lets the audio thread release its AudioTrack before the activity is
        // gone.
        stopAudio()
        // Clears the shared flag set in launchBottomScreen so the bottom-screen side can see the
        // match host is going away.
        GameLink.bottomShouldRun = false
        try { wifiLock?.release() } catch (_: Throwable) {}
        wifiLock = null
        android.util.Log.i("MPDS-life", "onDestroy")
    }

    /** Validate and submit the lobby (name + room code). */
    private fun onJoinPressed() {
        // Unlike the deep-link path, the typed code is not cut to six characters; "ab-1" becomes
        // "AB1" and passes the three-character minimum.
        if (joining) return
        val name = nameInput.text.toString().trim()
        val code = codeInput.text.toString().trim()
            .filter { it.isLetterOrDigit() }.uppercase(java.util.Locale.ROOT)
        if (name.isEmpty()) { nameInput.requestFocus(); lobbyStatus.text = "Please enter your name."; return }
        if (code.length < 3) { codeInput.requestFocus(); lobbyStatus.text = "Enter the room code the host shared."; return }
        // Persist the name for next time.
        try { File(filesDir, NAME_FILE).writeText(name) } catch (_: Throwable) {}
        hideKeyboard()
        joinRoom(name, code)
    }

    /** Join a named room on a background thread (extract assets → native
     *  handshake → game launches as the assigned seat). Shows live status. */
    private fun joinRoom(name: String, code: String) {
        // Inputs stay disabled through the whole join and match; only resetLobby enables them
        // again.
        joining = true
        joinButton.isEnabled = false
        nameInput.isEnabled = false
        codeInput.isEnabled = false
        lobbyStatus.text = "Preparing…"

        // Acquire the low-latency Wi-Fi lock once, through the application
        // context; it is released in onDestroy. Wrapped: any failure here
        // must never block the join.
        if (wifiLock == null) {
            // The lock is created once per activity and made non-reference-counted, so the single
            // release in onDestroy drops it however often acquire ran.
            runCatching {
                val wm = applicationContext
                    .getSystemService(android.net.wifi.WifiManager::class.java)
                @Suppress("DEPRECATION")
                wifiLock = wm?.createWifiLock(
                    android.net.wifi.WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "mpds:lockstep"
                )?.also { it.setReferenceCounted(false); it.acquire() }
                android.util.Log.i("MPDS-life", "low-latency WifiLock acquired=${wifiLock?.isHeld}")
            }
        }

        Thread {
            // Boards.ensure must succeed before anything native is called; on failure the lobby is
            // reset with the reinstall message and the thread ends.
            if (!Boards.ensure(this, filesDir)) {
                runOnUiThread { resetLobby("Couldn't unpack the game data. Reinstall the app and try again.") }
                return@Thread
            }
            // Hand the native host the player name + room code.
            NativeBridge.nativeSetName(name)
            NativeBridge.nativeSetRoom(code)
            val romCache = File(filesDir, "game.nds").absolutePath
            // Diag override: an external relay_override.txt (same format as
            // relay.txt) redirects the join to a different relay. Absent in
            // normal use.
            var relayHost = RELAY_HOST
            var relayPort = RELAY_PORT
            // An override file holding "hostname 7100" redirects to that host and port. A
            // non-numeric port keeps RELAY_PORT, and a blank first token leaves the default relay
            // untouched. Read errors are swallowed.
            runCatching { getExternalFilesDir(null)?.let { File(it, "relay_override.txt") } }
                .getOrNull()?.takeIf { it.exists() }?.let {
                    val p = it.readText().trim().split(Regex("\\s+"))
                    if (p.getOrElse(0) { "" }.isNotBlank()) {
                        relayHost = p[0]; relayPort = p.getOrNull(1)?.toIntOrNull() ?: RELAY_PORT
                        android.util.Log.i("MPDS-life", "relay OVERRIDE -> $relayHost:$relayPort")
                    }
                }
            // The poll starts before the blocking native join, so status keeps updating, and the
            // game can appear, while nativeJoinRoom has not yet returned.
            runOnUiThread { lobbyStatus.text = "Joining room $code…"; startLobbyPoll() }
            // Blocks this worker thread until the native join returns; its result only selects the
            // message shown afterwards.
            val rc = NativeBridge.nativeJoinRoom(
                romCache, filesDir.absolutePath, relayHost, relayPort, DELAY)
            android.util.Log.i("MPDS-life", "nativeJoinRoom returned ok=" + rc)
            runOnUiThread {
                // If we launched, the lobby poll already swapped to the game.
                if (NativeBridge.nativeMpRunning() != 1) {
                    resetLobby(if (rc == 1) "The game ended. Enter a room code to play again."
                               else "Couldn't join — check the code and that the host's room is open.")
                }
            }
        }.start()
    }

    // ── Live lobby feedback ──
    private val lobbyPoll = object : Runnable {
        // Reposts itself every 250 ms while joining; once the native side reports a running match
        // it calls enterGame instead of reposting.
        override fun run() {
            if (!joining) return
            if (NativeBridge.nativeMpRunning() == 1) { enterGame(); return }
            // A value from 0 to 100 is shown as download progress; anything outside that range
            // falls through to the native UI mode.
            val pct = NativeBridge.nativeRomFetchPct()
            lobbyStatus.text = when {
                pct in 0..100 -> "Downloading the game from the host… $pct%"
                else -> when (NativeBridge.nativeUiMode()) {
                    1, 3 -> "Waiting for the host to start…"
                    2    -> "Reconnecting…"
                    5    -> "Starting…"
                    else -> "In the room — waiting for players…"
                }
            }
            ui.postDelayed(this, 250)
        }
    }

    private fun startLobbyPoll() {
        // Removing pending runs first keeps a single poll chain even when a join is retried.
        ui.removeCallbacks(lobbyPoll)
        ui.post(lobbyPoll)
    }

    /** The join succeeded — hide the lobby and bring up the game. */
    private fun enterGame() {
        // Clearing joining and removing callbacks both stop the poll, even if a run is already
        // queued.
        joining = false
        ui.removeCallbacks(lobbyPoll)
        // Hide (not remove) so the lobby can be shown again after the game ends.
        lobbyRoot.visibility = View.GONE
        // The reported seat is clamped into 1 to 4, so 0 shows as P1 and 7 as P4.
        val seat = NativeBridge.nativeMySeat().coerceIn(1, 4)
        statusText.text = "P$seat"

        // Diagnostic: an empty <ext>/nodsview file skips starting the render
        // and audio threads.
        val nodsview = runCatching { File(getExternalFilesDir(null), "nodsview").exists() }.getOrDefault(false)
        if (!nodsview) {
            dsView.startMp(seat)
            startAudio()
            // Setting this before applyDisplayMode lets that call launch the bottom screen now
            // that a match is running.
            wantDualScreen = true
            applyDisplayMode()
        } else {
            android.util.Log.i("MPDS-life", "entered game as P$seat (nodsview DIAG: no render/audio threads)")
            return
        }
        android.util.Log.i("MPDS-life", "entered game as P$seat")
    }

    /** Unlock the lobby for another join (after an error or when the match ends). */
    private fun resetLobby(msg: String) {
        // Called both for failed joins and for a finished match; it restores inputs and shows the
        // lobby that enterGame hid.
        joining = false
        ui.removeCallbacks(lobbyPoll)
        joinButton.isEnabled = true
        nameInput.isEnabled = true
        codeInput.isEnabled = true
        lobbyRoot.visibility = View.VISIBLE
        lobbyStatus.text = msg
    }

    private fun hideKeyboard() {
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(joinButton.windowToken, 0)
    }

    private fun startAudio() {
        // A second call while the loop is running returns early, so only one audio thread and
        // AudioTrack exist at a time.
        if (audioRunning) return
        audioRunning = true
        audioThread = Thread {
            android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_AUDIO)
            // The engine delivers interleaved 16-bit stereo at 32823 Hz;
            // AudioTrack resamples it to the device rate.
            val rate = 32823
            // The buffer is at least 16384 bytes: 4096 stereo 16-bit frames, about 125 ms at 32823
            // Hz, even when the platform minimum is smaller.
            val minBuf = AudioTrack.getMinBufferSize(rate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build())
                .setBufferSizeInBytes(maxOf(minBuf, 16384))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build()
            track.play()
            // 2048 shorts hold 1024 left/right pairs, matching the 1024-pair limit passed to the
            // native read.
            val buf = ShortArray(2048)
            var rateAcc = 0L
            var lastLog = System.nanoTime()
            // Polled drain: read whatever is available (up to 1024 pairs,
            // possibly 0) and sleep briefly only when nothing was there.
            while (audioRunning) {
                val n = NativeBridge.nativeReadAudio(buf, 1024)  // pairs (≤1024)
                if (n > 0) {
                    // Each pair is two shorts, so n pairs are written as n * 2 values; in stream
                    // mode this write blocks until queued, which paces the loop.
                    track.write(buf, 0, n * 2)
                    rateAcc += n
                } else {
                    // The 3 ms sleep runs only when nothing was read, so a busy stream is drained
                    // back to back.
                    Thread.sleep(3)
                }
                val now = System.nanoTime()
                // Logs once per second how many pairs were written; a steady stream shows close to
                // 32823.
                if (now - lastLog >= 1_000_000_000L) {
                    android.util.Log.i("MPDS-audio",
                        "wrote $rateAcc pairs/s (rate=$rate)")
                    rateAcc = 0
                    lastLog = now
                }
            }
            // Stop and release run on the audio thread after the loop ends, and errors there are
            // ignored.
            try { track.stop(); track.release() } catch (_: Exception) {}
        }.also { it.start() }
    }

    private fun stopAudio() {
        // Waits at most 500 ms for the loop to finish; the thread reference is dropped either way.
        audioRunning = false; audioThread?.join(500); audioThread = null
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    // ── Dual-screen ──

    private val displayListener = object : DisplayManager.DisplayListener {
        // Every display event, whatever its id, re-runs the full display check on the UI thread.
        override fun onDisplayAdded(displayId: Int) { runOnUiThread { applyDisplayMode() } }
        override fun onDisplayRemoved(displayId: Int) { runOnUiThread { applyDisplayMode() } }
        override fun onDisplayChanged(displayId: Int) { runOnUiThread { applyDisplayMode() } }
    }

    private fun secondaryDisplay(): Display? {
        // Any display other than the one this activity is on qualifies, provided it is valid and
        // its name is not in EXCLUDED_DISPLAYS; the first match wins.
        val curId = windowManager.defaultDisplay?.displayId ?: Display.DEFAULT_DISPLAY
        val dm = getSystemService(DisplayManager::class.java) ?: return null
        return dm.displays?.firstOrNull { d ->
            d.displayId != curId && d.name !in EXCLUDED_DISPLAYS && d.isValid
        }
    }

    private fun applyDisplayMode() {
        val dm = getSystemService(DisplayManager::class.java)
        // The display list is built only for the log line below.
        val all = dm?.displays?.joinToString { "${it.displayId}:${it.name}" }
        val sec = secondaryDisplay()
        android.util.Log.i("MPDS-life", "applyDisplayMode dualDevice=${sec != null} want=$wantDualScreen active=$dualScreenActive displays=[$all]")
        // The layout choice is made fresh on every call, so unplugging the second screen returns
        // to portrait with on-screen controls.
        if (sec != null) {
            // Device has a real second screen: dual orientation, on-screen controls hidden.
            requestedOrientation = orientationForDual
            dsView.dualMode = true
            findViewById<View>(R.id.controlsRoot)?.visibility = View.GONE
            // Put the BOTTOM screen panel on the second display, once.
            if (wantDualScreen && !dualScreenActive) launchBottomScreen(sec)
        } else {
            // Single-screen device: portrait with the on-screen controls shown.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            dsView.dualMode = false
            findViewById<View>(R.id.controlsRoot)?.visibility = View.VISIBLE
        }
    }

    private fun launchBottomScreen(sd: Display) {
        // Launch errors are caught so a failed second-screen start leaves the game running on the
        // main screen and allows a later retry.
        try {
            // Flip the flag before starting; reset on failure below.
            dualScreenActive = true
            // Shared flag for the bottom-screen activity.
            GameLink.bottomShouldRun = true
            // The bottom screen is placed on the chosen display, and the new-task plus
            // multiple-task flags start it in a separate task.
            val options = ActivityOptions.makeBasic().setLaunchDisplayId(sd.displayId)
            val intent = Intent(this, BottomScreenActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            startActivity(intent, options.toBundle())
            android.util.Log.i("MPDS-life", "bottom panel: launched activity on display ${sd.displayId} '${sd.name}'")
        } catch (e: Exception) {
            dualScreenActive = false
            android.util.Log.w("MPDS-life", "bottom panel launch failed: ${e.message}")
        }
    }

    /**
     * Maps the toporient extra to a landscape variant; any value other than 1, 2 or 3 gives plain
     * landscape.
     */
    private fun orientationConst(topOrient: Int): Int = when (topOrient) {
        1 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        2 -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        3 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }


    // ── Controls ──

    // ── Physical gamepad / keyboard ──
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Mapped keys are consumed for every action, but only down and up change padMain. Pressing
        // A then B gives 3; releasing A leaves 2.
        val mask = dsBitFor(event.keyCode)
        if (mask != 0) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> GameLink.padMain = GameLink.padMain or mask
                KeyEvent.ACTION_UP   -> GameLink.padMain = GameLink.padMain and mask.inv()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    // DS key bits from NativeBridge.Keys.
    private fun dsBitFor(keyCode: Int): Int = when (keyCode) {
        // Unmapped keys return 0, which sends the event on to the default handling.
        KeyEvent.KEYCODE_DPAD_UP    -> Keys.UP
        KeyEvent.KEYCODE_DPAD_DOWN  -> Keys.DOWN
        KeyEvent.KEYCODE_DPAD_LEFT  -> Keys.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> Keys.RIGHT
        KeyEvent.KEYCODE_BUTTON_A -> Keys.A
        KeyEvent.KEYCODE_BUTTON_B -> Keys.B
        KeyEvent.KEYCODE_BUTTON_X -> Keys.X
        KeyEvent.KEYCODE_BUTTON_Y -> Keys.Y
        KeyEvent.KEYCODE_BUTTON_L1 -> Keys.L
        KeyEvent.KEYCODE_BUTTON_R1 -> Keys.R
        KeyEvent.KEYCODE_BUTTON_START  -> Keys.START
        KeyEvent.KEYCODE_BUTTON_SELECT -> Keys.SELECT
        else -> 0
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick axes steer; mouse or stylus hover carries pixel coordinates and goes on.
        if (!event.isFromSource(InputDevice.SOURCE_CLASS_JOYSTICK)) return super.onGenericMotionEvent(event)
        // Hat and stick values are summed, so a hat at 0.3 plus a stick at 0.3 gives 0.6 and
        // counts as pressed.
        val hx = event.getAxisValue(MotionEvent.AXIS_HAT_X) + event.getAxisValue(MotionEvent.AXIS_X)
        val hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y) + event.getAxisValue(MotionEvent.AXIS_Y)
        // Clear the four direction bits, then set them from the axes.
        var m = GameLink.padMain and 0xf0.inv()
        // Past the ±0.5 threshold an axis sets LEFT, RIGHT, UP or DOWN; hx of -0.8 sets only LEFT.
        if (hx < -0.5f) m = m or Keys.LEFT
        if (hx > 0.5f)  m = m or Keys.RIGHT
        if (hy < -0.5f) m = m or Keys.UP
        if (hy > 0.5f)  m = m or Keys.DOWN
        GameLink.padMain = m
        // All joystick motion is consumed, whether or not it touched a direction.
        return true
    }


    private fun wireControls() {
        // On-screen buttons drive the shared overlay bitmask (DS key bits).
        bindKey(R.id.btnA, Keys.A)
        bindKey(R.id.btnB, Keys.B)
        bindKey(R.id.btnX, Keys.X)
        bindKey(R.id.btnY, Keys.Y)
        // Bumpers L/R; SELECT/START.
        bindKey(R.id.btnL, Keys.L)
        bindKey(R.id.btnR, Keys.R)
        bindKey(R.id.btnStart, Keys.START)
        bindKey(R.id.btnSelect, Keys.SELECT)
        bindKey(R.id.btnUp, Keys.UP)
        bindKey(R.id.btnDown, Keys.DOWN)
        bindKey(R.id.btnLeft, Keys.LEFT)
        bindKey(R.id.btnRight, Keys.RIGHT)
    }

    private fun bindKey(id: Int, bit: Int) {
        // The listener returns true so the view keeps receiving events for that touch and sees its
        // release; a missing view id is skipped.
        findViewById<View>(id)?.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { GameLink.overlay = GameLink.overlay or bit; v.isPressed = true }
                // CANCEL also clears the bit, so a touch taken over by the system does not leave a
                // key held.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    { GameLink.overlay = GameLink.overlay and bit.inv(); v.isPressed = false }
            }
            true
        }
    }

    /**
     * RELAY_HOST and RELAY_PORT serve as the defaults that relay_override.txt can replace inside
     * joinRoom.
     */
    private companion object {
        // Default relay the join connects to.
        const val RELAY_HOST = "203.0.113.10"
        const val RELAY_PORT = 6100
        // Lockstep input-delay frames passed to the native join.
        const val DELAY = 6
        // Where the player's last-used name persists between launches.
        const val NAME_FILE = "player_name.txt"

        // Known non-DS virtual displays to ignore when choosing the bottom-
        // screen panel.
        val EXCLUDED_DISPLAYS = listOf("HiddenDisplay", "WebRTC_ScreenCapture")
    }
}
