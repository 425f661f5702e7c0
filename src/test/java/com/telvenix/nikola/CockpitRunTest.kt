/*
 * Drives cockpit runs of hero 1 and reads private MarsView state by reflection: the speed factor
 * that auto() recovers from one frame's distance, the lateral carLat, lives, hearts, invuln and
 * the fitems list. Drive.run(1, fp = true) holds off random spawns, so only items that fitem()
 * places can reach the car. Lives start at 3.
 */
package com.telvenix.nikola

import android.graphics.Color
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Cockpit-view runs with Фараон (hero 1), who has no cockpit image: the hood is procedural. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CockpitRunTest {
    private val d = Drive()
    private fun int(n: String) = d.get<Int>(n)
    private fun lat() = d.get<Float>("carLat")
    private val fitems get() = d.get<ArrayList<Any>>("fitems")
    /**
     * Element 0 of the HSV triple is the hue in degrees, so two colours can be compared within 2
     * degrees whatever their brightness.
     */
    private fun hue(c: Int) = FloatArray(3).also { Color.colorToHSV(c, it) }[0]
    /** Speed factor from one frame's distance at dist 0: (0.42 × auto) × 800 × 0.9 × 0.05. */
    private fun auto(): Float { d["dist"] = 0f; d.frames(); return d.get<Float>("dist") / 15.12f }
    @After fun close() = d.close()

    @Test
    fun aCockpitRunSteersByFingerAndMeetsItemsAtTheCar() {
        d.run(1, fp = true)
        // A finger goes down, then moves 88 px right. While it is down the factor is 1.1, and by
        // the end of auto()'s frame carLat has reached 0.5.
        d.touch(MotionEvent.ACTION_DOWN, 400f, 300f); d.touch(MotionEvent.ACTION_MOVE, 488f, 300f)
        assertEquals(1.1f, auto(), 0.001f)
        assertEquals(0.5f, lat(), 0.001f)
        val hood = d.px(232f, 405f)
        // heroColor is private, so it is called by reflection; the procedural hood at 232, 405
        // must carry its hue.
        val col = MarsView::class.java.getDeclaredMethod("heroColor").apply { isAccessible = true }.invoke(d.v) as Int
        assertEquals(hue(col), hue(hood), 2f)
        // A heart and then a rock, each placed at the car's lateral 0.5 and depth 0.06, reach the
        // car within one frame: hearts goes to 1, then lives drops from 3 to 2.
        d.fitem(1, 0.5f, 0.06f); d.frames()
        assertEquals(1, int("hearts"))
        d.fitem(0, 0.5f, 0.06f); d.frames()
        assertEquals(2, int("lives"))
    }

    @Test
    fun speedFollowsStickButtonsAndTriggersWithinItsLimits() {
        d.run(1, fp = true)
        assertEquals(1f, auto(), 0.001f)
        // Each check is one frame from dist 0: up held gives 1.5, and up with A gives 1.6. B with
        // down gives 0.4. Keys are released before the next pair, so none stays held.
        d.key(KeyEvent.KEYCODE_DPAD_UP, up = false); assertEquals(1.5f, auto(), 0.001f)
        d.key(KeyEvent.KEYCODE_BUTTON_A, up = false); assertEquals(1.6f, auto(), 0.001f)
        d.key(KeyEvent.KEYCODE_DPAD_UP); d.key(KeyEvent.KEYCODE_BUTTON_A)
        d.key(KeyEvent.KEYCODE_BUTTON_B, up = false); d.key(KeyEvent.KEYCODE_DPAD_DOWN, up = false)
        assertEquals(0.4f, auto(), 0.001f)
        d.key(KeyEvent.KEYCODE_BUTTON_B); d.key(KeyEvent.KEYCODE_DPAD_DOWN)
        // A 0.6 right trigger gives 1.3. The touch then gives 1.1, even though no pad event has
        // cleared the trigger.
        d.pad(MotionEvent.AXIS_RTRIGGER to 0.6f); assertEquals(1.3f, auto(), 0.001f)
        d.touch(MotionEvent.ACTION_DOWN, 400f, 300f); assertEquals(1.1f, auto(), 0.001f)
    }

    @Test
    fun theStickSteersWithinTheRoad() {
        d.run(1, fp = true)
        // A full stick right moves carLat by 0.35 in two frames. Eight more frames at that rate
        // would go well past 0.95, so 0.95 is the bound.
        d.pad(MotionEvent.AXIS_X to 1f); d.frames(2)
        assertEquals(0.35f, lat(), 0.001f)
        d.frames(8); assertEquals(0.95f, lat(), 0.001f)
    }

    @Test
    fun itemsAreTestedOnceNearTheCar() {
        d.run(1, fp = true)
        d.fitem(0, 0.21f, 0.06f); d.fitem(1, -0.29f, 0.06f); d.frames()   // the rock just misses; the heart's box is wider
        assertEquals(3, int("lives")); assertEquals(1, int("hearts")); assertEquals(1, fitems.size)
        d["carLat"] = 0.21f; d.frames(2)
        assertEquals(3, int("lives"))                 // passed once: no second test
        // Five frames later the rock is gone from fitems: items that have passed the car are
        // dropped.
        d.frames(5); assertEquals(0, fitems.size)
        d.fitem(0, 0.19f, 0.06f); d.fitem(2, 0f, 0.07f); d.frames(2)     // a hit, then nothing for 1.3 s
        // Two frames after the hit, invuln is still above 1 s, so the kind-2 item placed a little
        // deeper found the car unhittable.
        assertEquals(2, int("lives")); assertTrue(d.get<Float>("invuln") > 1f)
    }
}
