/*
 * Listens to DriveSound through HearingAudioTrack, a Robolectric shadow that keeps every written
 * sample in one shared list. The shadow sleeps as long as playing those samples would take. The
 * tests sample that list over wall-clock time: written but silent output in the menu, a louder
 * engine at higher speed, a fade on return to the menu, no writes after pause, and the ding and
 * thump levels.
 */
package com.telvenix.nikola

import android.media.AudioTrack
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.sqrt

/**
 * Test-only shadow: hears the samples that DriveSound writes with write(short[], int, int), which
 * Robolectric's own shadow does not record, and takes as long as a 22050 Hz device would.
 */
@Implements(AudioTrack::class)
class HearingAudioTrack : ShadowAudioTrack() {
    @Implementation
    fun write(data: ShortArray, offset: Int, size: Int): Int {
        // heard is filled by whichever thread writes the track and read by the test, so both sides
        // lock it.
        synchronized(heard) { for (i in offset until offset + size) heard += data[i] }
        // For example, 2205 samples sleep 100 ms, which paces writes at 22050 Hz.
        Thread.sleep(size * 1000L / 22050)
        return size
    }
    companion object { val heard = ArrayList<Short>() }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HearingAudioTrack::class])
class SoundTest {
    private val heard = HearingAudioTrack.heard
    /** Root mean square of what the last half of ms brought, and how many samples ms brought. */
    private fun listen(ms: Long): Pair<Double, Int> {
        synchronized(heard) { heard.clear() }
        Thread.sleep(ms)
        val s = synchronized(heard) { heard.toShortArray() }
        // RMS is taken over the second half only; maxOf(1, …) keeps an empty take at 0 instead of
        // dividing by zero.
        val tail = s.copyOfRange(s.size / 2, s.size)
        return sqrt(tail.sumOf { it.toDouble() * it } / maxOf(1, tail.size)) to s.size
    }

    @Test
    fun theEngineSoundsOnlyInARunFollowsItsSpeedAndStopsOnPause() {
        val d = Drive()
        d.frames()
        val (menu, n) = listen(300)
        // In the menu samples keep coming, but every one is 0.
        assertTrue(n > 0); assertEquals(0.0, menu, 0.0)
        d["levelI"] = 3; d.run()
        val slow = listen(500).first
        // Raising dist speeds the run up, and the engine's level must then grow more than 1.3
        // times.
        d["dist"] = 12000f; d.frames()
        val fast = listen(500).first
        assertEquals(3, d.v.sfx.env)
        assertTrue("$slow $fast", slow > 300 && fast > slow * 1.3)
        d.key(KeyEvent.KEYCODE_BACK); d.frames()
        assertTrue(listen(500).first < 30)          // the menu fades it out
        // After pause and 100 ms to settle, not one sample may arrive in 200 ms. Stop and destroy
        // are then called directly, since pause has already run.
        d.ctl.pause()
        Thread.sleep(100)
        assertEquals(0, listen(200).second)
        d.ctl.stop().destroy()
    }

    @Test
    fun aHitThumpsAndAHeartChimes() {
        val d = Drive()
        d.run()
        // Reads a private float of DriveSound by reflection, such as the ding and thump levels.
        fun sfx(n: String) = DriveSound::class.java.getDeclaredField(n).apply { isAccessible = true }.getFloat(d.v.sfx)
        d.item(1, d.get("carX"), d.get("carY")); d.frames()
        assertTrue(sfx("ding") > 0.001f)
        d.item(0, d.get("carX"), d.get("carY")); d.frames()
        assertTrue(sfx("thump") > 0.001f)
        d.close()
    }
}
