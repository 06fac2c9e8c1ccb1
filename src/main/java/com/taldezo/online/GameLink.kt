package com.taldezo.online

import android.graphics.Bitmap

/** Shared, thread-safe input state between the UI and DsView's loop. */
object GameLink {
    @Volatile var overlay = 0     // on-screen buttons (ORed into buttonMask)
    @Volatile var padMain = 0
    @Volatile var padBottom = 0
    @Volatile var touchX = 0
    @Volatile var touchY = 0
    @Volatile var touchDown = false

    // DUAL mode: receives each rendered bottom-screen bitmap.
    @Volatile var bottomSink: ((Bitmap) -> Unit)? = null
    @Volatile var bottomShouldRun = false

    /**
     * Any source pressing a bit sets it; none can clear another's press.
     */
    fun buttonMask() = overlay or padMain or padBottom

    /**
     * The three fields are written separately, so a reader can see a mix of old and new values.
     */
    fun setTouch(x: Int, y: Int, down: Boolean) { touchX = x; touchY = y; touchDown = down }
}
