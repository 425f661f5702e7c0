/*
 * Sends joystick motion through the activity and checks how MarsView turns hat, sticks and
 * triggers into dir, dirY, trig and car movement. Motion from other sources must be refused.
 */
package com.telvenix.nikola

import android.view.InputDevice
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GamepadTest {
    private val d = Drive()
    @After fun close() = d.close()

    @Test
    fun hatThenLeftThenRightStickSteerAndTheTriggersThrottle() {
        d.run()
        // A hat at ±1 wins over the left stick on both axes.
        d.pad(MotionEvent.AXIS_HAT_X to -1f, MotionEvent.AXIS_X to 0.9f, MotionEvent.AXIS_HAT_Y to 1f, MotionEvent.AXIS_Y to -0.9f)
        assertEquals(-1f, d.v.dir); assertEquals(1f, d.v.dirY)
        // A hat at 0.5 is not taken, and the left stick's 0.3 then wins over the right stick's Z
        // and RZ.
        d.pad(MotionEvent.AXIS_HAT_X to 0.5f, MotionEvent.AXIS_X to 0.3f, MotionEvent.AXIS_Z to -0.9f,
              MotionEvent.AXIS_HAT_Y to 0.5f, MotionEvent.AXIS_Y to -0.3f, MotionEvent.AXIS_RZ to 0.9f)
        assertEquals(0.3f, d.v.dir); assertEquals(-0.3f, d.v.dirY)
        // At 0.2 neither stick counts on Y; on X the left stick's 0.2 gives way to the right
        // stick's −0.25.
        d.pad(MotionEvent.AXIS_X to 0.2f, MotionEvent.AXIS_Z to -0.25f, MotionEvent.AXIS_Y to 0.2f, MotionEvent.AXIS_RZ to 0.2f)
        assertEquals(-0.25f, d.v.dir); assertEquals(0f, d.v.dirY)
        d.frames(3)
        // Three 0.05 s frames at dir −0.25 move the car 3 × 0.25 × 800 × 1.6 × 0.05 = 48 px left,
        // from x 200 to 152.
        assertEquals(200f - 3 * 0.25f * 800 * 1.6f * 0.05f, d.get<Float>("carX"), 0.01f)
        // 0.5 equals 0.8 − 0.3: the 0.2 on GAS adds nothing beside the larger right trigger.
        d.pad(MotionEvent.AXIS_RTRIGGER to 0.8f, MotionEvent.AXIS_GAS to 0.2f, MotionEvent.AXIS_BRAKE to 0.3f)
        assertEquals(0.5f, d.v.trig, 1e-6f)
        // Unlisted axes read 0 in a new event, so GAS 0.4 against LTRIGGER 0.9 gives −0.5.
        d.pad(MotionEvent.AXIS_GAS to 0.4f, MotionEvent.AXIS_LTRIGGER to 0.9f)
        assertEquals(-0.5f, d.v.trig, 1e-6f)
    }

    @Test
    fun motionFromOtherSourcesIsNotTaken() {
        // A mouse-sourced event is not consumed and leaves dir at 0.
        val e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 1f, 0).apply { source = InputDevice.SOURCE_MOUSE }
        assertFalse(d.a.dispatchGenericMotionEvent(e))
        assertEquals(0f, d.v.dir)
    }
}
