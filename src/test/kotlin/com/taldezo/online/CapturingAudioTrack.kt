/*
 * Shadows AudioTrack's 16-bit write so that each call holding at least one non-zero sample is
 * counted, while all-zero buffers are treated as silence.
 */
package com.taldezo.online

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Counts the 16-bit writes that carry sound, which Robolectric's own shadow drops. */
@Implements(AudioTrack::class)
class CapturingAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        if ((offset until offset + size).any { data[it] != 0.toShort() }) soundWrites++
        return size
    }

    companion object {
        /**
         * The counter is volatile because audio threads increment it while the test thread reads
         * and resets it.
         */
        @Volatile var soundWrites = 0
    }
}
