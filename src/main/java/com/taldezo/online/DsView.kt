package com.taldezo.online

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.File

/**
 * Renders the emulator on its own thread. Two modes:
 *  - SINGLE: top and bottom screens are drawn stacked on a 256x384 surface,
 *    touch lives on the bottom half.
 *  - DUAL: only the top screen draws here; in MP the bottom screen is handed
 *    to [GameLink.bottomSink].
 */
class DsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : SurfaceView(context, attrs), SurfaceHolder.Callback, Runnable {

    companion object {
        const val DS_W = 256
        const val DS_H = 192
    }

    @Volatile var dualMode = false
        set(v) {
            field = v
            // Dual: the DS's own 256x192 screen; single: two stacked (256x384).
            holder.setFixedSize(DS_W, if (v) DS_H else DS_H * 2)
            // Posted because the setter may run off the UI thread, and measuring depends on
            // dualMode.
            post { requestLayout() }   // our onMeasure picks the size
        }

    @Volatile var fps = 0f
        private set
    var onFps: ((Float) -> Unit)? = null

    // mpSeat: 0 = normal emulator, otherwise the 1-based MP seat to render.
    @Volatile private var mpSeat = 0
    @Volatile private var emuActive = false   // normal mode: a ROM is up, start clocking

    @Volatile private var running = false
    private var thread: Thread? = null

    // screen bitmaps and their pixel buffers
    private val topBmp = Bitmap.createBitmap(DS_W, DS_H, Bitmap.Config.ARGB_8888)
    private val btmBmp = Bitmap.createBitmap(DS_W, DS_H, Bitmap.Config.ARGB_8888)
    private val topPx = IntArray(DS_W * DS_H)
    private val btmPx = IntArray(DS_W * DS_H)

    private val paint = Paint()
    private val srcRect = Rect(0, 0, DS_W, DS_H)
    private val topDst = Rect()
    private val btmDst = Rect()

    init {
        holder.addCallback(this)
        keepScreenOn = true
    }

    /** Start clocking the normal (single-player) emulator after a ROM loads. */
    fun startEmu() { emuActive = true }

    /** Render the MP canvas for the given seat instead of the normal emulator. */
    fun startMp(seat: Int) { mpSeat = seat; emuActive = true }

    /** Overlay button bit mask ORed into buttonMask(). */
    fun setButtons(mask: Int) { GameLink.overlay = mask }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Reapplied here since dualMode may have changed before the surface existed.
        holder.setFixedSize(DS_W, if (dualMode) DS_H else DS_H * 2)
        running = true
        thread = Thread(this, "ds-emu").also { it.start() }
    }

    /** Fits the DS aspect (one panel in dual, two stacked otherwise) into the given space. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availW = MeasureSpec.getSize(widthMeasureSpec)
        val availH = MeasureSpec.getSize(heightMeasureSpec)
        val panelH = if (dualMode) DS_H else DS_H * 2
        var h = availH
        // Height-first fit: take all available height, then narrow to the DS aspect; if too wide,
        // fit width instead. E.g. single mode in 1080x2400 gives w=1200>1080, so w=1080, h=1620.
        var w = h * DS_W / panelH
        if (w > availW) { w = availW; h = w * panelH / DS_W }
        setMeasuredDimension(w, h)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        layoutScreens(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        running = false
        // Waits up to 1s for the loop to see running=false so it stops drawing into the dying
        // surface.
        thread?.join(1000)
        thread = null
    }

    private fun layoutScreens(w: Int, h: Int) {
        // fit a 256x192-per-panel at 2:1 (top+bottom) into the view, preserving scale
        val panelW = w
        // Integer math: a 1080-wide surface gives panelH 810, total 1620; if that exceeds h the
        // panels shrink to h/2 and width follows the 256:192 ratio.
        var panelH = panelW * DS_H / DS_W
        var total = panelH * 2
        var scaledW = panelW
        if (total > h) {            // shrink to fit height
            panelH = h / 2
            scaledW = panelH * DS_W / DS_H
            total = panelH * 2
        }
        // Re-derives panelH from total so the two panels always sum exactly to total.
        panelH = total / 2
        val x0 = (w - scaledW) / 2
        val y0 = (h - total) / 2
        topDst.set(x0, y0, x0 + scaledW, y0 + panelH)
        btmDst.set(x0, y0 + panelH, x0 + scaledW, y0 + panelH * 2)
    }

    /** Map a touch (in view pixels) to bottom-screen DS coords; hold-to-drag. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (dualMode) return false
        val vw = width.toFloat()
        val vh = height.toFloat()
        val vx = event.x
        val vy = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Only the lower half of the view maps to the bottom screen; a press above it
                // releases the touch rather than leaving a stale point held.
                if (vw > 0 && vh > 0 && vy >= vh / 2f && vx >= 0f && vx <= vw) {
                    val dx = ((vx / vw) * DS_W).toInt().coerceIn(0, DS_W - 1)
                    // Bottom-half y is rescaled to 0..191; coerceIn keeps the exact bottom edge
                    // from producing 192.
                    val dy = (((vy - vh / 2f) / (vh / 2f)) * DS_H).toInt().coerceIn(0, DS_H - 1)
                    GameLink.setTouch(dx, dy, true)
                } else GameLink.setTouch(0, 0, false)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> GameLink.setTouch(0, 0, false)
        }
        // Consumes every event so MOVE and UP keep arriving after DOWN.
        return true
    }

    override fun run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY)
        // Optional precise sleep, enabled by a "precisepace" file.
        val precisePace = File(context.getExternalFilesDir(null), "precisepace").exists()
        var frames = 0
        var t0 = System.nanoTime()
        // Every path paces here to ~60Hz so the idle paths don't spin the loop.
        val frameNs = 16_666_666L
        while (running) {
            val f0 = System.nanoTime()
            // MP takes precedence over the normal emulator whenever a seat is set.
            if (mpSeat > 0) {
                // MP: wait until the native loop is actually running before rendering it.
                if (NativeBridge.nativeMpRunning() == 1) {
                    NativeBridge.nativeSetLocalInput(
                        GameLink.buttonMask(), GameLink.touchX, GameLink.touchY,
                        GameLink.touchDown
                    )
                    // Seats are 1-based here but the native index is 0-based.
                    NativeBridge.nativeRenderMP(mpSeat - 1, topBmp, btmBmp)
                    drawFrame()
                    // Dual: hand the bottom screen to its own view.
                    if (dualMode) GameLink.bottomSink?.invoke(btmBmp)
                    frames++
                    val now = System.nanoTime()
                    if (now - t0 >= 1_000_000_000L) {
                        fps = frames * 1e9f / (now - t0); onFps?.invoke(fps); frames = 0
                        Log.i("MPDS-render", "MP seat$mpSeat render %.0f fps".format(fps))
                        t0 = now
                    }
                } else { drawIdle(); Log.i("MPDS-render", "MP not running yet"); Thread.sleep(16) }
            } else if (emuActive && NativeBridge.nativeIsBooted() == 1) {
                // Normal mode: feed input, step one frame, grab both screens and draw.
                NativeBridge.nativeSetInput(
                    GameLink.buttonMask(), GameLink.touchX, GameLink.touchY, GameLink.touchDown
                )
                // Input is set before stepping so this frame sees it.
                NativeBridge.nativeRunFrame()
                NativeBridge.nativeGetFramebuffer(topPx, btmPx)
                topBmp.setPixels(topPx, 0, DS_W, 0, 0, DS_W, DS_H)
                btmBmp.setPixels(btmPx, 0, DS_W, 0, 0, DS_W, DS_H)
                drawFrame()
                frames++
                val now = System.nanoTime()
                if (now - t0 >= 1_000_000_000L) {
                    fps = frames * 1e9f / (now - t0); onFps?.invoke(fps); frames = 0; t0 = now
                }
            } else { drawIdle(); Thread.sleep(16) }
            val elapsed = System.nanoTime() - f0
            val remainNs = frameNs - elapsed
            // Below 1ms left the frame is not worth a sleep; overrunning frames skip sleeping
            // entirely.
            if (remainNs > 1_000_000) {
                try {
                    // The nanosecond overload only gets used with precisepace; otherwise the
                    // remainder under 1ms is dropped.
                    if (precisePace) Thread.sleep(remainNs / 1_000_000, (remainNs % 1_000_000).toInt())
                    else Thread.sleep(remainNs / 1_000_000)
                } catch (_: InterruptedException) {}
            }
        }
    }

    private fun drawFrame() {
        // Null while the surface is gone; the frame is then skipped.
        val c: Canvas = holder.lockCanvas() ?: return
        try {
            // Draws at 1:1 on the fixed-size buffer; the surface scales it to the view, so
            // topDst/btmDst are not used here.
            c.drawBitmap(topBmp, 0f, 0f, null)
            // Only SINGLE mode stacks the bottom screen under the top one.
            if (!dualMode) c.drawBitmap(btmBmp, 0f, DS_H.toFloat(), null)
        } finally {
            // In finally so an exception while drawing never leaves the canvas locked.
            holder.unlockCanvasAndPost(c)
        }
    }

    private fun drawIdle() {
        val c: Canvas = holder.lockCanvas() ?: return
        try { c.drawColor(Color.rgb(18, 18, 24)) } finally { holder.unlockCanvasAndPost(c) }
    }
}
