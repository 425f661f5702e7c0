/*
 * Checks where MarsView draws art. After Drive draws frames, it compares single screen pixels with
 * the same pixel decoded from the placeholder under assets/game. It covers the menu cards, the
 * side view and the cockpit view. heroI, levelI and fpSeed are set by reflection, so the level
 * does not follow the hero the way a menu pick would.
 */
package com.telvenix.nikola

import android.graphics.Color
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The placeholders under assets/game where MarsView draws art, on the 800x450 screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtTest {
    private val d = Drive()
    /**
     * Copies the n×n block with its top-left corner at x, y from the last drawn frame, row by row,
     * so two frames can be compared.
     */
    private fun crop(x: Int, y: Int, n: Int) = IntArray(n * n).also { d.screen.getPixels(it, 0, n, x, y, n, n) }
    @After fun close() = d.close()

    @Test
    fun menuCardsShowEachHerosPhotoWithTheNameOnADarkStripBelow() {
        // With heroI set directly, hero 1 sits in the centre card and the next hero, c70, in the
        // right one.
        d["heroI"] = 1; d.frames()
        assertEquals(d.art("hero_c69", 5, 5), d.px(400f, 150f))
        assertEquals(d.art("hero_c70", 5, 5), d.px(615f, 120f))
        val strip = d.px(300f, 292f)
        assertTrue(Color.red(strip) < 100 && Color.green(strip) < 100 && Color.blue(strip) < 100)
    }

    @Test
    fun theSideViewDrawsCutOutsPhotosAndCountryBackgrounds() {
        d.run(1)
        assertEquals(d.art("cut_c69", 200, 100), d.px(200f, 345f))
        // The wheel block is taken before one more frame is drawn; since the run keeps moving, the
        // same block must then differ.
        val wheel = crop(156, 359, 18)
        d.frames()
        assertFalse(wheel.contentEquals(crop(156, 359, 18)))      // the wheels turn with distance
        assertEquals(0xFFAA5038.toInt(), d.px(700f, 440f))           // Mars: the level's own ground
        // Cut-outs from c104 up are pack-only (see GamePack.packOnly), so with no pack hero 32 is
        // drawn as a framed photo over level 1's bg_japan.
        d["levelI"] = 1; d["heroI"] = 32; d.frames()
        assertEquals(d.art("bg_japan", 5, 500), d.px(700f, 440f))
        assertEquals(d.art("hero_c104", 5, 5), d.px(200f, 310f))     // no cut-out: the photo in its frame
    }

    @Test
    fun theCockpitViewDrawsItsImageAndTurningWheelOverItsOwnHorizon() {
        d.run(0, fp = true)
        assertEquals(d.art("cockpit_classic", 10, 630), d.px(20f, 440f))
        assertEquals(d.art("bgfp_mars_a", 5, 500), d.px(10f, 100f))
        assertTrue(d.px(10f, 150f) in listOf(0xFFAC5037.toInt(), 0xFFBD583C.toInt()))   // ground below its horizon
        assertEquals(d.art("wheel_classic", 100, 100), d.px(196f, 272f))
        // Holding right for six frames puts the cut wheel image at 196, 272, and the plain wheel
        // art is then found at x 252.
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT, up = false); d.frames(6)
        assertEquals(d.art("wheelcut_classic", 100, 100), d.px(196f, 272f))
        assertEquals(d.art("wheel_classic", 100, 100), d.px(252f, 272f))
        d["levelI"] = 5
        // fpSeed picks one of level 5's two cockpit backgrounds: 0 gives the a image, 1 the b
        // image.
        for (i in 0..1) { d["fpSeed"] = i; d.frames(); assertEquals(d.art("bgfp_scotland_" + "ab"[i], 5, 500), d.px(10f, 100f)) }
        // Level 2 shows its side background, bg_tabor, behind the cockpit.
        d["levelI"] = 2; d.frames()
        assertEquals(d.art("bg_tabor", 5, 500), d.px(10f, 100f))
    }
}
