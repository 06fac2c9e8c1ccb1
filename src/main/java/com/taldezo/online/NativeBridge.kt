package com.taldezo.online

import android.graphics.Bitmap

object NativeBridge {

    init {
        // Runs on first access to NativeBridge; a failure here makes every native call unusable.
        System.loadLibrary("melonjni")
        // Optional library; its absence must not break loading the core one.
        try { System.loadLibrary("mpdsprobe") } catch (_: Throwable) {}
    }

    external fun nativeInit(romPath: String, biosDir: String): Int
    external fun nativeRunFrame()
    external fun nativeIsBooted(): Int
    /** Copies both DS screens into the given pixel arrays. */
    external fun nativeGetFramebuffer(top: IntArray, bottom: IntArray)

    /** @param buttons [Keys] bitmask. */
    external fun nativeSetInput(buttons: Int, touchX: Int, touchY: Int, touchDown: Boolean)

    external fun nativeMySeat(): Int
    external fun nativeSetName(name: String)
    external fun nativeSetRoom(code: String)
    external fun nativeUiMode(): Int
    external fun nativeIsHost(): Int
    external fun nativeJoinRoom(romPath: String, stateDir: String, relayHost: String,
                                relayPort: Int, delay: Int): Int
    external fun nativeInitMP(romPath: String, stateDir: String, seat: Int, relayHost: String,
                              relayPort: Int, delay: Int): Int
    external fun nativeStopMP()
    /** Runs the MP loop without rendering for the given number of frames. */
    external fun nativeRunHeadlessMP(romPath: String, stateDir: String, seat: Int,
                                     relayHost: String, relayPort: Int, delay: Int, frames: Long): Double
    /** Renders one seat's screens into the two bitmaps. */
    external fun nativeRenderMP(seatIdx: Int, top: Bitmap, bottom: Bitmap)
    /** Copies one seat's screens; same index nativeRenderMP uses. */
    external fun nativeGetFbMP(seatIdx: Int, top: IntArray, bottom: IntArray)
    /** 1 once the MP loop is running. */
    external fun nativeMpRunning(): Int
    /** Local input for the MP seat: buttons + touch. */
    external fun nativeSetLocalInput(buttons: Int, touchX: Int, touchY: Int, touchDown: Boolean)
    external fun nativeRomFetchPct(): Int
    /** Reads queued audio (up to [maxPairs] pairs) into [buf]. */
    external fun nativeReadAudio(buf: ShortArray, maxPairs: Int): Int

    // Button bits for the input masks.
    object Keys {
        const val A      = 1 shl 0
        const val B      = 1 shl 1
        const val SELECT = 1 shl 2
        const val START  = 1 shl 3
        const val RIGHT  = 1 shl 4
        const val LEFT   = 1 shl 5
        const val UP     = 1 shl 6
        const val DOWN   = 1 shl 7
        const val R      = 1 shl 8
        const val L      = 1 shl 9
        const val X      = 1 shl 10
        const val Y      = 1 shl 11
    }
}
