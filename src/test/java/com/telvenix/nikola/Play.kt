package com.telvenix.nikola

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric hosts MarsGameActivity on a landscape screen and this draws its game view
 * frame by frame. Each key named in -Dkeys (KeyEvent names without KEYCODE_) goes down, about half
 * a second of frames runs, it goes up, and the screen lands in target/play/NN-KEY.png.
 * Run by `mvn -q test -Dtest=Play -Dkeys=...`; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Play {
    @Test
    fun play() {
        val d = Drive()
        val out = File("target/play").apply { mkdirs() }
        fun run(ms: Long) { val end = System.currentTimeMillis() + ms; do d.v.draw(Canvas(d.screen)) while (System.currentTimeMillis() < end) }
        fun shot(name: String) = File(out, name).outputStream().use { d.screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        run(500); shot("00-menu.png")
        System.getProperty("keys").orEmpty().split(',').filter { it.isNotBlank() }.forEachIndexed { i, k ->
            val code = KeyEvent.keyCodeFromString("KEYCODE_" + k.trim())
            d.key(code, up = false)
            run(500)
            d.a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            run(30)
            shot("%02d-%s.png".format(i + 1, k.trim()))
        }
        println("screens in " + out.absolutePath)
        d.close()
    }
}
