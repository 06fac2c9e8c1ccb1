/*
 * Shows frames from another part of the program on this display and sends this panel's touches and
 * gamepad buttons back through GameLink. In onCreate, the activity installs blit as
 * GameLink.bottomSink. The surface callbacks keep the ready flag current so that blit only draws
 * while a surface exists. onDestroy undoes the shared state by clearing the sink and the bottom
 * pad bits.
 */
package com.taldezo.online

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.FrameLayout
import com.taldezo.online.DsView.Companion.DS_H
import com.taldezo.online.DsView.Companion.DS_W
import com.taldezo.online.NativeBridge.Keys

/**
 * Shows the DS bottom screen. Frames arrive through GameLink.bottomSink; pad and touch input
 * is sent back through GameLink.
 */
class BottomScreenActivity : Activity() {

    /**
     * Volatile, so whichever thread calls the sink sees the latest surface state.
     */
    @Volatile private var ready = false
    private lateinit var surface: AspectSurface
    /**
     * Caps touch-down logging at 10 entries.
     */
    private var touchLogs = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        surface = AspectSurface(this).apply {
            // The buffer stays at the DS size, so blit draws 1:1 and the system scales the buffer
            // to fit the view.
            holder.setFixedSize(DS_W, DS_H)
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(h: SurfaceHolder) { ready = true }
                override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}
                override fun surfaceDestroyed(h: SurfaceHolder) { ready = false }
            })
            // Touch the real panel → map to DS 256x192 touch coords.
            setOnTouchListener { v, ev ->
                val vw = v.width.toFloat(); val vh = v.height.toFloat()
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> if (vw > 0 && vh > 0) {
                        // Maps view pixels proportionally to DS coordinates; for example, x=512 in
                        // a 1024-wide view gives 128. A touch on the far edge would give 256, so
                        // it is clamped to 255.
                        val tx = (ev.x / vw * DS_W).toInt().coerceIn(0, DS_W - 1)
                        val ty = (ev.y / vh * DS_H).toInt().coerceIn(0, DS_H - 1)
                        GameLink.setTouch(tx, ty, true)
                        if (ev.actionMasked == MotionEvent.ACTION_DOWN && touchLogs < 10) {
                            touchLogs++
                            Log.i("MPDS-touch", "bottom-panel touch -> DS ($tx,$ty)")
                        }
                    }
                    // Releasing the touch also sends (0,0) along with the released state.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> GameLink.setTouch(0, 0, false)
                }
                // Consuming every event, including DOWN, keeps the later MOVE and UP events coming
                // to this listener.
                true
            }
        }
        root.addView(surface, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)

        GameLink.bottomSink = { bmp: Bitmap -> blit(bmp) }
        Log.i("MPDS-life", "BottomScreenActivity created on display ${display?.displayId}")
    }

    private fun blit(bmp: Bitmap) {
        if (!ready) return
        // lockCanvas returns null when the surface can't be drawn, so that frame is dropped.
        val c = surface.holder.lockCanvas() ?: return
        try {
            c.drawBitmap(bmp, 0f, 0f, null)
        } finally {
            // This runs in finally so the canvas is always released, even if drawing throws.
            surface.holder.unlockCanvasAndPost(c)
        }
    }

    // Bottom-screen gamepad → DS buttons.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val bit = keyBit(event.keyCode)
        if (bit != 0) {
            when (event.action) {
                // Each button is one bit, so a press sets only its own bit and a release clears
                // only its own bit. Other key actions are still consumed.
                KeyEvent.ACTION_DOWN -> GameLink.padBottom = GameLink.padBottom or bit
                KeyEvent.ACTION_UP -> GameLink.padBottom = GameLink.padBottom and bit.inv()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun keyBit(k: Int): Int = when (k) {
        KeyEvent.KEYCODE_BUTTON_A -> Keys.A; KeyEvent.KEYCODE_BUTTON_B -> Keys.B
        KeyEvent.KEYCODE_BUTTON_SELECT -> Keys.SELECT; KeyEvent.KEYCODE_BUTTON_START -> Keys.START
        KeyEvent.KEYCODE_DPAD_RIGHT -> Keys.RIGHT; KeyEvent.KEYCODE_DPAD_LEFT -> Keys.LEFT
        KeyEvent.KEYCODE_DPAD_UP -> Keys.UP; KeyEvent.KEYCODE_DPAD_DOWN -> Keys.DOWN
        KeyEvent.KEYCODE_BUTTON_R1 -> Keys.R; KeyEvent.KEYCODE_BUTTON_L1 -> Keys.L
        KeyEvent.KEYCODE_BUTTON_X -> Keys.X; KeyEvent.KEYCODE_BUTTON_Y -> Keys.Y
        else -> 0
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the pad bits stops a button that was held at teardown from staying pressed.
        if (GameLink.bottomSink != null) GameLink.bottomSink = null
        GameLink.padBottom = 0
        Log.i("MPDS-life", "BottomScreenActivity destroyed")
    }

    /**
     * Aspect-locked surface so the 256x192 frame is never stretched.
     */
    class AspectSurface(ctx: Context) : SurfaceView(ctx) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val aw = MeasureSpec.getSize(widthMeasureSpec)
            val ah = MeasureSpec.getSize(heightMeasureSpec)
            var h = ah
            // The view fills the available height first and narrows if that is too wide. For
            // 1920x1080 this gives 1440x1080. For 800x1080, w=1440 is more than 800, so the result
            // is 800x600.
            var w = h * DS_W / DS_H
            if (w > aw) { w = aw; h = w * DS_H / DS_W }
            setMeasuredDimension(w, h)
        }
    }
}
