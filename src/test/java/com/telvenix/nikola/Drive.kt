package com.telvenix.nikola

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import org.robolectric.Robolectric

/**
 * Test helper: starts MarsGameActivity as Android does (create, start, resume) and drives its
 * MarsView with keys, touches, gamepad motion and frames.
 */
internal class Drive {
    val ctl = Robolectric.buildActivity(MarsGameActivity::class.java).setup()
    val a: MarsGameActivity = ctl.get()
    val v = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as MarsView
    val w = v.width.toFloat(); val h = v.height.toFloat()
    val screen: Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)

    /** Frames of 0.05 s each: with lastT at 0, onDraw's delta is its 0.05 s cap on any machine. */
    fun frames(n: Int = 1) = repeat(n) { this["lastT"] = 0L; v.draw(Canvas(screen)) }
    fun px(x: Float, y: Float) = screen.getPixel(x.toInt(), y.toInt())
    /** The pixel at x, y of the placeholder assets/game/name.webp. */
    fun art(name: String, x: Int, y: Int) = a.assets.open("game/$name.webp").use { BitmapFactory.decodeStream(it) }.getPixel(x, y)

    fun key(code: Int, up: Boolean = true) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        if (up) a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
    fun touch(action: Int, x: Float, y: Float) = a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    fun tap(x: Float, y: Float) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y) }
    fun pad(vararg axes: Pair<Int, Float>): Boolean {
        val pc = MotionEvent.PointerCoords().apply { axes.forEach { (k, x) -> setAxisValue(k, x) } }
        val pp = MotionEvent.PointerProperties().apply { id = 0 }
        return a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(pp), arrayOf(pc),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0))
    }

    /** Starts a run with hero i and no random spawns. */
    fun run(i: Int = 0, fp: Boolean = false) {
        this["heroI"] = i; v.fp = fp; v.press(); this["spawnIn"] = 1e9f; frames()
    }
    /** Puts a side-view item (0 rock, 1 heart, 2 boulder, 3 cone) at x, y. */
    fun item(kind: Int, x: Float, y: Float) = this.get<ArrayList<Any>>("items").add(
        Class.forName("com.telvenix.nikola.MarsView\$Item").getDeclaredConstructor(Float::class.java, Int::class.java, Float::class.java)
            .apply { isAccessible = true }.newInstance(x, kind, y))
    /** Puts a cockpit item at lateral lat and depth d. */
    fun fitem(kind: Int, lat: Float, d: Float) = this.get<ArrayList<Any>>("fitems").add(
        Class.forName("com.telvenix.nikola.MarsView\$FItem").getDeclaredConstructor(Float::class.java, Float::class.java, Int::class.java)
            .apply { isAccessible = true }.newInstance(lat, d, kind))

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(name: String): T = field(name).get(v) as T
    operator fun set(name: String, value: Any?) = field(name).set(v, value)
    private fun field(n: String) = MarsView::class.java.getDeclaredField(n).apply { isAccessible = true }

    fun close() { ctl.pause().stop().destroy() }
}
