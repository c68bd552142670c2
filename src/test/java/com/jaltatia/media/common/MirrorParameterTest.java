/*
 * updateParameter is expected to copy the given flags, the first constructor argument being
 * vertical and the second horizontal, and to return true only when one of them changes; a default
 * instance starts with both false.
 */
package com.jaltatia.media.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MirrorParameterTest {

    @Test
    public void mirrorUpdateReportsOnlyAChange() {
        MirrorParameter mirror = new MirrorParameter();
        assertFalse(mirror.updateParameter(new MirrorParameter(false, false)));
        assertTrue(mirror.updateParameter(new MirrorParameter(false, true)));
        assertTrue(mirror.horizontalValue);
        assertFalse(mirror.updateParameter(new MirrorParameter(false, true)));
        assertTrue(mirror.updateParameter(new MirrorParameter(true, true)));
        assertTrue(mirror.verticalValue);
    }
}
