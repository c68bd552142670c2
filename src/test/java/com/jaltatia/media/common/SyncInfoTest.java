/*
 * Checks two SyncInfo rules: each half keeps only the first start time set for it, and
 * updateFromSyncInfo copies the video half, the audio half or both from another instance.
 */
package com.jaltatia.media.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SyncInfoTest {

    @Test
    public void startTimeIsKeptOnce() {
        SyncInfo info = new SyncInfo(-1, -1, -1, -1);
        info.setAVStartTime(100, SyncInfo.SYNCINFO_TYPE_VIDEO);
        info.setAVStartTime(200, SyncInfo.SYNCINFO_TYPE_VIDEO);
        // Video already holds 100, so BOTH sets only the audio start time, to 300; the later 400
        // for audio is then ignored.
        info.setAVStartTime(300, SyncInfo.SYNCINFO_TYPE_BOTH);
        info.setAVStartTime(400, SyncInfo.SYNCINFO_TYPE_AUDIO);

        assertEquals(100, info.getAVStartTime(SyncInfo.SYNCINFO_TYPE_VIDEO));
        assertEquals(300, info.getAVStartTime(SyncInfo.SYNCINFO_TYPE_AUDIO));
    }

    @Test
    public void copiesTheVideoTheAudioOrBothHalves() {
        SyncInfo source = new SyncInfo(-1, -1, -1, -1);
        source.updateVideoInfo(1000, 5000, 40);
        source.updateAudioInfo(2000, 60);
        // Start times 7 and 8 differ so each copy can be checked for carrying its own half's
        // value.
        source.setAVStartTime(7, SyncInfo.SYNCINFO_TYPE_VIDEO);
        source.setAVStartTime(8, SyncInfo.SYNCINFO_TYPE_AUDIO);

        SyncInfo video = new SyncInfo(-1, -1, -1, -1);
        video.updateFromSyncInfo(source, SyncInfo.SYNCINFO_TYPE_VIDEO);
        assertEquals(1000, video.getVideoPTS());
        assertEquals(5000, video.getVideoUTC());
        assertEquals(40, video.getVideoBufferedDuration());
        assertEquals(7, video.getAVStartTime(SyncInfo.SYNCINFO_TYPE_VIDEO));
        // The half not copied is left as constructed: its PTS stays -1, while its start time reads
        // 0.
        assertEquals(-1, video.getAudioPTS());
        assertEquals(0, video.getAVStartTime(SyncInfo.SYNCINFO_TYPE_AUDIO));

        SyncInfo audio = new SyncInfo(-1, -1, -1, -1);
        audio.updateFromSyncInfo(source, SyncInfo.SYNCINFO_TYPE_AUDIO);
        assertEquals(2000, audio.getAudioPTS());
        assertEquals(60, audio.getAudioBufferedDuration());
        assertEquals(8, audio.getAVStartTime(SyncInfo.SYNCINFO_TYPE_AUDIO));
        assertEquals(-1, audio.getVideoPTS());

        SyncInfo both = new SyncInfo(-1, -1, -1, -1);
        both.updateFromSyncInfo(source, SyncInfo.SYNCINFO_TYPE_BOTH);
        assertEquals(1000, both.getVideoPTS());
        assertEquals(2000, both.getAudioPTS());
    }
}
