/*
 * Feeds hand-built MotionEvents to TPGLTouchHandler and records each callback as a string. The
 * tests check that one- and two-finger gestures are reported only once they move past a slop, and
 * then as down, move and up, with the down carrying the coordinates where the gesture began.
 */
package com.jaltatia.media.common;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TPGLTouchHandlerTest {
    /**
     * JUnit builds a new instance for each test, so this list and the handler start empty every
     * time.
     */
    private final List<String> events = new ArrayList<>();
    private final TPGLTouchHandler handler = new TPGLTouchHandler(RuntimeEnvironment.getApplication(),
            new TPGLTouchHandler.OnTouchListener() {
                @Override
                public void onSingleTouch(int touchAction, int x, int y) {
                    events.add("single " + touchAction + " " + x + "," + y);
                }

                @Override
                public void onDoubleTouch(int touchAction, int x1, int y1, int x2, int y2) {
                    events.add("double " + touchAction + " " + x1 + "," + y1 + " " + x2 + "," + y2);
                }
            });

    /**
     * Builds an event with one pointer for each x,y pair, with ids 0, 1 and so on and precision 1,
     * and all other fields zero; three pairs would give three pointers.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void singleTouchIsHeldBackUntilItPassesTheSlop() {
        handler.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        // A move of 2,1 pixels stays inside the slop, so nothing is sent yet.
        handler.onTouchEvent(event(MotionEvent.ACTION_MOVE, 102, 101));
        assertEquals(0, events.size());

        handler.onTouchEvent(event(MotionEvent.ACTION_MOVE, 150, 100));
        handler.onTouchEvent(event(MotionEvent.ACTION_UP, 160, 100));
        // The held-back down is sent with the first touch point, 100,100, just before the move
        // that crossed the slop.
        assertEquals(List.of("single 0 100,100", "single 1 150,100", "single 2 160,100"), events);
    }

    @Test
    public void tapWithinTheSlopSendsNothing() {
        handler.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        handler.onTouchEvent(event(MotionEvent.ACTION_UP, 101, 100));
        assertEquals(0, events.size());
    }

    @Test
    public void twoFingersSendDownMoveAndUp() {
        handler.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        // The second pointer's index, 1, goes into the action's pointer index bits.
        handler.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
        handler.onTouchEvent(event(MotionEvent.ACTION_MOVE, 101, 100, 201, 200));
        assertEquals(0, events.size());

        handler.onTouchEvent(event(MotionEvent.ACTION_MOVE, 80, 80, 240, 240));
        handler.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 70, 250, 250));
        // The double down reports both fingers where they were when the second one landed, not
        // where the crossing move put them.
        assertEquals(List.of("double 0 100,100 200,200", "double 1 80,80 240,240", "double 2 70,70 250,250"), events);
    }

    @Test
    public void alwaysSendActionDownSendsTheDownAtOnce() {
        handler.setAlwaysSendActionDown(true);
        handler.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        handler.onTouchEvent(event(MotionEvent.ACTION_MOVE, 102, 100));
        // With the flag set, even a 2-pixel move is forwarded.
        assertEquals(List.of("single 0 100,100", "single 1 102,100"), events);
    }
}
