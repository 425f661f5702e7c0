/*
 * Works the menu with taps, keys and gamepad motion on the 800x450 screen, then reads heroI,
 * levelI, fp and menu from MarsView. Picking a hero sets levelI to that hero's default level.
 * Heroes wrap over 62 entries and countries over 7. A stick push or key press steps only once.
 */
package com.telvenix.nikola

import android.graphics.Color
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The menu on its 800x450 screen: arrows at x 44 and 756, side cards, chips, view and СТАРТ buttons. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MenuTest {
    private val d = Drive()
    private val cy = 173f
    /**
     * Centre of country chip i. Chips are 102.56 wide with 10.26 gaps, so chip(3) = 10.26 + 338.46
     * + 51.28 = 400, and seven chips with eight gaps fill all 800 px.
     */
    private fun chip(i: Int) = 10.26f + i * 112.82f + 51.28f
    private fun hero() = d.get<Int>("heroI")
    private fun level() = d.get<Int>("levelI")
    @After fun close() = d.close()

    @Test
    fun menuPicksHeroCountryAndViewAndStarts() {
        d.frames()
        d.tap(756f, cy); d.frames()
        assertEquals(1, hero()); assertEquals(6, level())   // Фараон and his Персия
        d.tap(44f, cy); d.frames()
        assertEquals(0, hero()); assertEquals(0, level())
        d.tap(615f, cy); d.frames()                          // the right card
        assertEquals(1, hero())
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT); assertEquals(2, hero())
        // The stick must come back to 0 before it steps again, so one push left is a single step
        // back to hero 1.
        d.pad(MotionEvent.AXIS_X to -1f); d.pad(MotionEvent.AXIS_X to 0f); assertEquals(1, hero())
        d.frames(); d.tap(chip(3), 332f); assertEquals(3, level())
        // Down moves the country forward, from 3 to 4.
        d.key(KeyEvent.KEYCODE_DPAD_DOWN); assertEquals(4, level())
        // The 240x20 view label at 24, 380 is copied before the view button at 144, 389 is tapped,
        // so the next frame can be checked for a change.
        val label = IntArray(240 * 20).also { d.screen.getPixels(it, 0, 240, 24, 380, 240, 20) }
        d.tap(144f, 389f); assertTrue(d.v.fp)
        d.frames()
        assertFalse(label.contentEquals(IntArray(240 * 20).also { d.screen.getPixels(it, 0, 240, 24, 380, 240, 20) }))
        // Y picks the side view and X the cockpit; the later tap at 400, 389 hits СТАРТ.
        d.key(KeyEvent.KEYCODE_BUTTON_Y); assertFalse(d.v.fp)
        d.key(KeyEvent.KEYCODE_BUTTON_X); assertTrue(d.v.fp)
        d.tap(400f, 389f); assertFalse(d.v.menu)
        d.key(KeyEvent.KEYCODE_BACK); assertTrue(d.v.menu)
        d.key(KeyEvent.KEYCODE_BUTTON_START); assertFalse(d.v.menu)
    }

    @Test
    fun heroAndCountryWrapAtBothEnds() {
        d["levelI"] = 3
        d.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(61, hero()); assertEquals(0, level())  // 62/62, Жёлтый, sets Марс
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT); assertEquals(0, hero())
        // Up from country 0 wraps to 6, and down from 6 wraps back to 0.
        d.key(KeyEvent.KEYCODE_DPAD_UP); assertEquals(6, level())
        d.key(KeyEvent.KEYCODE_DPAD_DOWN); assertEquals(0, level())
    }

    @Test
    fun aHeldStickOrKeyStepsOnceAtTheEdge() {
        // A step needs more than 0.6 in either direction. Holding at 0.9 adds none, and only after
        // falling back to 0.3 does 0.7 step again.
        for ((x, want) in listOf(0.6f to 0, 0.61f to 1, 0.9f to 1, 0.3f to 1, 0.7f to 2, -0.6f to 2, -0.61f to 1, -1f to 1))
            { d.pad(MotionEvent.AXIS_X to x); assertEquals(want, hero()) }
        // The last argument is a repeat count of 1.
        d.a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 1))
        assertEquals(6, level())   // a repeat moves no level: hero 1 keeps his Персия
    }

    @Test
    fun aCardWithoutPhotoShowsTheNameAtItsBottom() {
        d.frames()
        // Никола, drawn by car(): the name's white pixels lie in the card's bottom tenth.
        val white = (300..500).count { x -> (270..295).any { y -> d.px(x.toFloat(), y.toFloat()) == Color.WHITE } }
        assertNotEquals(0, white)
    }
}
