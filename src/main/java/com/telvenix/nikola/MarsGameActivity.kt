/*
 * Hosts one full-screen MarsView and routes key and gamepad input into its fields and methods.
 * Creation keeps the screen on, starts the art sync and builds the view. onResume and onPause
 * switch the view's running flag and its sound loop together, and resume also asks for a new
 * animation frame. Held keys set gas, brk, dir and dirY until release, while sticks and triggers
 * write dir, dirY and trig directly.
 */
package com.telvenix.nikola

import android.app.Activity
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager

class MarsGameActivity : Activity() {
    private lateinit var game: MarsView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        GamePack.sync(this)
        game = MarsView(this)
        setContentView(game)
    }
    override fun onResume() { super.onResume(); game.running = true; game.sfx.start(); game.postInvalidateOnAnimation() }
    override fun onPause() { super.onPause(); game.running = false; game.sfx.stop() }

    override fun onKeyDown(code: Int, e: KeyEvent): Boolean {
        when (code) {
            // If game.back() returns false, the key falls through to the default Activity
            // handling.
            KeyEvent.KEYCODE_BACK -> { if (game.back()) return true; return super.onKeyDown(code, e) }
            // Volume keys stay with Android.
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> return super.onKeyDown(code, e)
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2 -> {
                // gas stays true through held repeats, but press() fires only on the first down
                // event, where repeatCount is 0.
                game.gas = true; if (e.repeatCount == 0) game.press(); return true
            }
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2 -> { game.brk = true; return true }
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y -> {      // toggle view in the menu, else press
                if (e.repeatCount == 0) {
                    if (game.menu) game.toggleView() else game.press()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> { game.dir = -1f; return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { game.dir = 1f; return true }
            // In the menu, up and down step the level selection once per press; during play they
            // set dirY, which onKeyUp clears.
            KeyEvent.KEYCODE_DPAD_UP -> { if (game.menu) { if (e.repeatCount == 0) game.menuLevel(-1) } else game.dirY = -1f; return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { if (game.menu) { if (e.repeatCount == 0) game.menuLevel(1) } else game.dirY = 1f; return true }
            else -> { if (e.repeatCount == 0) game.press(); return true }
        }
    }
    override fun onKeyUp(code: Int, e: KeyEvent): Boolean {
        return when (code) {
            // Releasing either key of a pair zeroes the axis even if the other key is still held.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> { game.dir = 0f; true }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> { game.dirY = 0f; true }
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2 -> { game.gas = false; true }
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2 -> { game.brk = false; true }
            else -> super.onKeyUp(code, e)
        }
    }

    // Analog: steer stick + triggers. Each trigger takes the max of its two axes.
    override fun dispatchGenericMotionEvent(ev: MotionEvent): Boolean {
        // Only joystick move events are read here; any other motion event goes to the default
        // dispatch.
        if (ev.source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK &&
            ev.action == MotionEvent.ACTION_MOVE) {
            val x = ev.getAxisValue(MotionEvent.AXIS_X)
            val hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X)
            val z = ev.getAxisValue(MotionEvent.AXIS_Z)   // right stick X
            // Hat first, then left stick, then right stick, each with a deadzone.
            game.dir = if (Math.abs(hx) > 0.5f) hx
                       else if (Math.abs(x) > 0.2f) x else if (Math.abs(z) > 0.2f) z else 0f
            // For example, with the hat at 0, left stick Y at 0.1 and right stick Y at -0.6, dirY
            // becomes -0.6, because the left stick is inside its 0.2 deadzone.
            val y = ev.getAxisValue(MotionEvent.AXIS_Y)
            val hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y)
            val ry = ev.getAxisValue(MotionEvent.AXIS_RZ) // right stick Y
            // Forward/back: same priority and deadzones as steering.
            game.dirY = if (Math.abs(hy) > 0.5f) hy
                        else if (Math.abs(y) > 0.2f) y else if (Math.abs(ry) > 0.2f) ry else 0f
            val rt = Math.max(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                              ev.getAxisValue(MotionEvent.AXIS_GAS))
            val lt = Math.max(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                              ev.getAxisValue(MotionEvent.AXIS_BRAKE))
            // With trigger axes reporting 0 to 1, trig spans -1 to 1; for example RT 0.8 and LT
            // 0.3 give 0.5, and equal triggers cancel to 0.
            game.trig = rt - lt   // RT = forward throttle, LT = reverse
            return true
        }
        return super.dispatchGenericMotionEvent(ev)
    }
}
