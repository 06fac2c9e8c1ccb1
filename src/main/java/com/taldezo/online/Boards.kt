package com.taldezo.online

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream

/**
 * Unpacks the board files from assets/boards/ into the given dir, skipping any that are already there.
 */
object Boards {
    private val NAMES = listOf(
        "board_live2_p1.bin", "board_live2_p2.bin",
        "board_live3_p1.bin", "board_live3_p2.bin", "board_live3_p3.bin",
        "board_live4_p1.bin", "board_live4_p2.bin", "board_live4_p3.bin", "board_live4_p4.bin"
    )

    fun present(dir: File): Boolean = NAMES.all { File(dir, it).length() > 0 }

    /** Returns true if all boards are present (unpacking if needed). */
    fun ensure(ctx: Context, dir: File): Boolean {
        dir.mkdirs()
        for (n in NAMES) {
            val out = File(dir, n)
            // A zero-length file counts as missing. Each copy goes to a .part file that is renamed
            // only once whole, so a failed or killed copy never leaves a short board behind.
            if (out.length() > 0) continue
            val part = File(dir, "$n.part")
            try {
                // Try the uncompressed asset first; fall back to the .gz variant.
                runCatching {
                    ctx.assets.open("boards/$n").use { ins -> FileOutputStream(part).use { ins.copyTo(it) } }
                }.onFailure {
                    ctx.assets.open("boards/$n.gz").use { raw ->
                        GZIPInputStream(raw).use { gz ->
                            FileOutputStream(part).use { gz.copyTo(it) }
                        }
                    }
                }
                part.renameTo(out)
                Log.i("MPDS-life", "unpacked $n (${out.length()} bytes)")
            } catch (e: Exception) {
                Log.w("MPDS-life", "board unpack failed for $n: ${e.message}")
                // Stops at the first board that fails; boards already unpacked stay on disk and
                // are skipped next time.
                return false
            }
        }
        // Rechecks every file, so true means all nine boards are non-empty.
        return present(dir)
    }
}
