/*
 * Starts the activity through Drive and checks that it opens in the menu with the green start
 * button drawn, and that Back pressed in the menu finishes the activity.
 */
package com.telvenix.nikola

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @Test
    fun launchesIntoMenuAndBackInTheMenuFinishes() {
        // Drive is made inside the test, so close() is called at its end.
        val d = Drive()
        assertTrue(d.v.menu)
        d.frames()
        // The green СТАРТ button, left of its label.
        assertEquals(0xFF5AC878.toInt(), d.px(d.w * 0.5f - d.w * 0.15f, d.h * 0.83f))
        assertFalse(d.a.isFinishing)
        d.key(KeyEvent.KEYCODE_BACK)
        assertTrue(d.a.isFinishing)
        d.close()
    }
}
