/*
 * Plays side-view runs and reads MarsView's private state by reflection: carX, carY, dist, score,
 * best, lives, hearts, curSp and items. Drive.item places items at the car's own position, and
 * Drive.run holds off random spawns. Each frame is exactly 0.05 s, so distances and hit timing can
 * be checked to the frame.
 */
package com.telvenix.nikola

import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Side-view runs on the 800x450 screen: the road band is y 342..418.5, the car starts at x 200. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SideRunTest {
    private val d = Drive()
    private fun int(n: String) = d.get<Int>(n)
    private fun float(n: String) = d.get<Float>(n)
    private val items get() = d.get<ArrayList<Any>>("items")
    /**
     * Reads an item's private x by reflection.
     */
    private fun itemX(o: Any) = o.javaClass.getDeclaredField("x").apply { isAccessible = true }.getFloat(o)
    /** Frames in which the classic car's white body shows. */
    private fun carShown(n: Int) = (1..n).count { d.frames(); (150..250).any { x -> d.px(x.toFloat(), 345f) == 0xFFF5F4FA.toInt() } }
    @After fun close() = d.close()

    @Test
    fun aRunScoresLosesItsLivesEndsAndRestarts() {
        d.run(); d.frames(10)
        val x = float("carX"); val y = float("carY")
        // Score is dist / 40, truncated.
        assertEquals((float("dist") / 40).toInt(), int("score"))
        d.item(1, x, y); d.frames(2)
        // A heart adds 25 on top of the distance score.
        assertEquals(1, int("hearts")); assertEquals((float("dist") / 40).toInt() + 25, int("score"))
        val sky = d.px(10f, 200f)
        // Each rock costs one life. The 28 frames between rocks, 1.4 s, outlast the 1.3 s without
        // hits, so every rock counts.
        repeat(3) { d.item(0, x, y); d.frames(28) }
        assertEquals(0, int("lives")); assertTrue(d.get("over"))
        assertEquals(int("score"), int("best"))
        // and 0xFF keeps the blue byte, which the veil makes smaller than the sky's.
        assertTrue(d.px(10f, 200f) and 0xFF < sky and 0xFF)   // the game-over veil
        // Space restarts in place: lives back to 3 and score to 0.
        d.key(KeyEvent.KEYCODE_SPACE)
        assertFalse(d.get("over")); assertEquals(3, int("lives")); assertEquals(0, int("score"))
        val best = int("best")
        d.key(KeyEvent.KEYCODE_BACK)
        assertTrue(d.v.menu); assertEquals(best, int("best"))
    }

    @Test
    fun speedRisesWithDistanceUpToItsCap() {
        d.run()
        // One frame from dist 0 covers 9.6. From 12000 and from 30000 it is 25.6, the cap. curSp
        // is the step over 800 × 0.05, times 1.4: 0.336 and 0.896.
        for ((from, step) in listOf(0f to 9.6f, 12000f to 25.6f, 30000f to 25.6f)) {
            d["dist"] = from; d.frames()
            assertEquals(step, float("dist") - from, 0.01f)
            assertEquals(step / 800 / 0.05f * 1.4f, float("curSp"), 0.001f)
        }
    }

    @Test
    fun theCarFollowsTheFingerAndTheStickWithinItsClamps() {
        d.run()
        // A finger at 760, 0 pulls the car to its clamps: x 600 and the road's top, y 342. A
        // finger at 10, 450 gives x 64 and y 418.5.
        d.touch(MotionEvent.ACTION_DOWN, 760f, 0f); d.frames(2)
        assertEquals(600f, float("carX"), 0.01f); assertEquals(342f, float("carY"), 0.01f)
        d.touch(MotionEvent.ACTION_MOVE, 10f, 450f); d.frames(2)
        assertEquals(64f, float("carX"), 0.01f); assertEquals(418.5f, float("carY"), 0.01f)
        // The finger is lifted first so only the held keys steer; twelve frames bring the car back
        // to 600, 342.
        d.touch(MotionEvent.ACTION_UP, 10f, 450f)
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT, up = false); d.key(KeyEvent.KEYCODE_DPAD_UP, up = false); d.frames(12)
        assertEquals(600f, float("carX"), 0.01f); assertEquals(342f, float("carY"), 0.01f)
    }

    @Test
    fun hitBoxesAndTheWindowWithoutHits() {
        d.run()
        val x = float("carX"); val y = float("carY")
        d.item(0, x, y + 16f); d.frames()          // below the thin vertical window
        assertEquals(3, int("lives")); assertEquals(1, items.size)
        items.clear(); d.item(0, x, y); d.frames()
        assertEquals(2, int("lives")); assertEquals(0, items.size)
        d.item(3, x, y); d.item(1, x, y + 20f); d.frames()   // a cone within 1.3 s misses; a heart's box is wider
        assertEquals(2, int("lives")); assertEquals(1, int("hearts")); assertEquals(1, items.size)
        items.clear()
        // While hits are off the car blinks: in the 24 frames after the hit it shows in some
        // frames but not all.
        assertTrue(carShown(24) in 1..23)          // the car blinks
        // Three frames later, 28 frames or 1.4 s have passed since the hit, and the car shows in
        // every frame.
        d.frames(3); assertEquals(4, carShown(4))
        // A boulder, kind 2, costs a life once hits count again.
        d.item(2, x, y); d.frames()
        assertEquals(1, int("lives"))
    }

    @Test
    fun itemsSpawnPastTheRightEdgeAndSlideIn() {
        // spawnIn at 0 spawns one item at x 800 + 0.15 × 450 = 867.5, and the same frame slides it
        // 9.6 left, to 857.9.
        d.run(); d["spawnIn"] = 0f; d.frames()
        assertEquals(1, items.size)
        val x0 = itemX(items[0])
        assertEquals(800f + 0.15f * 450 - 9.6f, x0, 0.5f)
        // With spawns held off again, five frames move it 5 × 9.6 = 48 px left.
        d["spawnIn"] = 1e9f; d.frames(5)
        assertEquals(x0 - 5 * 9.6f, itemX(items[0]), 0.5f)
    }

    @Test
    fun theRecordKeepsTheBestRunAndATouchRestarts() {
        // dist 4000 plus one frame's 9.6 gives 4009.6 / 40 = 100.24, so score and record are 100
        // when the last life goes.
        d.run(); d["dist"] = 4000f; d["lives"] = 1
        d.item(0, float("carX"), float("carY")); d.frames()
        val best = int("best")
        assertEquals(100, best)
        d.frames(3); assertEquals(best, int("score"))     // the world stands still after the end
        // A touch also restarts after the end.
        d.touch(MotionEvent.ACTION_DOWN, 400f, 300f)
        assertFalse(d.get("over"))
        // The second run ends near dist 0 with a lower score, so best stays 100.
        d.frames(); d["lives"] = 1; d.item(0, float("carX"), float("carY")); d.frames()
        assertTrue(d.get("over")); assertEquals(best, int("best"))
    }
}
