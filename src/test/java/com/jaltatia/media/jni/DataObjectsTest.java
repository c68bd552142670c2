/*
 * Checks that the DewarpParameter slots of a JNIDewarpParameterList sit one object size apart in
 * native memory, and that TPPlayerDisplayUtils maps device coordinates to the screen and back for
 * both boxing modes.
 */
package com.jaltatia.media.jni;

import static org.junit.Assert.assertEquals;

import com.jaltatia.media.common.DewarpParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataObjectsTest {

    @Test
    public void dewarpListSlotsReadBackThroughAttachedParameters() {
        JNIDewarpParameterList list = new JNIDewarpParameterList(3);
        for (int i = 0; i < 3; i++) {
            DewarpParameter p = list.getDewarpParameter(i);
            p.widthPre = 640 * (i + 1);
            p.heightPre = 360 * (i + 1);
            p.k1 = 0.1f * i;
            p.focal2y = 100f + i;
            p.k4 = -i;
        }
        // The fields set above are pushed to native memory here, before the slots are read through
        // their own pointers.
        list.syncToNative();

        for (int i = 0; i < 3; i++) {
            // Slot i sits i object sizes past the list's pointer; the long cast makes the
            // multiplication happen in long.
            JNIDewarpParameter slot = new JNIDewarpParameter(list.getNativePointer() + (long) i * JNIDewarpParameter.nativeObjectSize());
            assertEquals(640 * (i + 1), slot.getWidthPre());
            assertEquals(360 * (i + 1), slot.getHeightPre());
            assertEquals(0.1f * i, slot.getK1(), 0);
            assertEquals(100f + i, slot.getFocal2Y(), 0);
            assertEquals(-i, slot.getK4(), 0);
        }
    }

    /**
     * Only the point, the image and window aspect values and the boxing mode vary; the other
     * arguments stay fixed.
     */
    private static float[] toScreen(float x, float y, float imageHW, int boxing, float windowHW) {
        return TPPlayerDisplayUtils.TPDisplayTransferDeviceCoordinatesToScreen(x, y, 0, 0, 0, true, 1, 1, imageHW, boxing, windowHW);
    }

    @Test
    public void deviceToScreenAndBackGivesThePoint() {
        for (int boxing = 0; boxing < 2; boxing++) {
            float[] screen = toScreen(0.2f, 0.7f, 0.75f, boxing, 2f);
            float[] device = TPPlayerDisplayUtils.TPDisplayTransferScreenCoordinatesToDevice(screen[0], screen[1], 0, 0, 0, true, 1, 1, 0.75f, boxing, 2f);
            assertEquals(0.2f, device[0], 1e-5);
            assertEquals(0.7f, device[1], 1e-5);
        }
    }

    @Test
    public void pointLandsWhereTheBoxingModePutsThePicture() {
        // a 4:3 picture on a tall window (height = 2 x width): letterboxed it spans the width and
        // 3/8 of the height; filled it spans the height and 8/3 of the width
        float[] letterboxed = toScreen(0f, 0f, 0.75f, 0, 2f);
        assertEquals(0f, letterboxed[0], 1e-5);
        // Letterboxed, the picture's top edge sits at 0.5 - 0.1875 = 0.3125 of the window height.
        assertEquals(0.5f - 0.75f / 4, letterboxed[1], 1e-5);

        float[] filled = toScreen(0f, 0f, 0.75f, 1, 2f);
        // Filled, its left edge sits at 0.5 - 1.333 = -0.833, outside the window.
        assertEquals(0.5f - 4f / 3, filled[0], 1e-5);
        assertEquals(0f, filled[1], 1e-5);
    }
}
