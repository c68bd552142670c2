/*
 * Keeps audio and video sync state: for each stream a timestamp, a buffered duration and a start
 * time, plus a UTC value for video only. The update methods overwrite the current values, and
 * setAVStartTime fills each start time only while it is still 0. updateFromSyncInfo copies the
 * video half, the audio half or both from another instance.
 */
package com.jaltatia.media.common;

public class SyncInfo {
    public static final int SYNCINFO_TYPE_VIDEO = 0;
    public static final int SYNCINFO_TYPE_AUDIO = 1;
    public static final int SYNCINFO_TYPE_BOTH = 2;

    public static final int SYNCINFO_PTS_INITIAL_VALUE = -1;
    public static final int SYNCINFO_UTC_INITIAL_VALUE = -1;
    public static final int SYNCINFO_BUFFER_DURATION_INITIAL_VALUE = -1;

    private long mVideoPTS;
    private long mVideoUTC;
    private int mVideoBufferedDuration;

    private long mAudioPTS;
    private int mAudioBufferedDuration;

    private long mVideoStartTime;
    private long mAudioStartTime;

    public SyncInfo(long videoPTS, int videoBufferedDuration, long audioPTS, int audioBufferedDuration) {
        mVideoPTS = videoPTS;
        // The constructor takes no UTC, so it stays at -1 until updateVideoInfo or
        // updateFromSyncInfo sets it; both start times begin at 0, which setAVStartTime reads as
        // unset.
        mVideoUTC = SYNCINFO_UTC_INITIAL_VALUE;
        mVideoBufferedDuration = videoBufferedDuration;
        mAudioPTS = audioPTS;
        mVideoStartTime = 0;
        mAudioStartTime = 0;
        mAudioBufferedDuration = audioBufferedDuration;
    }


    public long getVideoPTS() {
        return mVideoPTS;
    }

    public long getVideoUTC() {
        return mVideoUTC;
    }

    public int getVideoBufferedDuration() {
        return mVideoBufferedDuration;
    }

    public long getAudioPTS() {
        return mAudioPTS;
    }

    public int getAudioBufferedDuration() {
        return mAudioBufferedDuration;
    }

    public void updateVideoInfo(long videoPTS, long videoUTC, int videoBufferedDuration) {
        mVideoPTS = videoPTS;
        mVideoUTC = videoUTC;
        mVideoBufferedDuration = videoBufferedDuration;
    }

    public void updateAudioInfo(long audioPTS, int audioBufferedDuration) {
        mAudioPTS = audioPTS;
        mAudioBufferedDuration = audioBufferedDuration;
    }

    /**
     * Any avType other than SYNCINFO_TYPE_VIDEO, BOTH included, writes the audio start time; a
     * startTime of 0 leaves the slot open for a later call.
     */
    public void setAVStartTime(long startTime, int avType) {
        if (avType == SYNCINFO_TYPE_VIDEO) {
            if (mVideoStartTime == 0) {
                mVideoStartTime = startTime;
            }
        } else {
            if (mAudioStartTime == 0) {
                mAudioStartTime = startTime;
            }
        }
    }

    public long getAVStartTime(int avType) {
        if (avType == SYNCINFO_TYPE_VIDEO) {
            return mVideoStartTime;
        } else {
            return mAudioStartTime;
        }
    }

    /**
     * Start times are copied as they are, even 0, bypassing the set-once rule; an updateWhich
     * outside 0 to 2 copies nothing.
     */
    public void updateFromSyncInfo(SyncInfo syncInfo, int updateWhich) {
        if (updateWhich == SYNCINFO_TYPE_VIDEO || updateWhich == SYNCINFO_TYPE_BOTH) {
            this.mVideoPTS = syncInfo.getVideoPTS();
            this.mVideoUTC = syncInfo.getVideoUTC();
            this.mVideoBufferedDuration = syncInfo.getVideoBufferedDuration();
            this.mVideoStartTime = syncInfo.getAVStartTime(SYNCINFO_TYPE_VIDEO);
        }

        if (updateWhich == SYNCINFO_TYPE_AUDIO || updateWhich == SYNCINFO_TYPE_BOTH) {
            this.mAudioPTS = syncInfo.getAudioPTS();
            this.mAudioBufferedDuration = syncInfo.getAudioBufferedDuration();
            this.mAudioStartTime = syncInfo.getAVStartTime(SYNCINFO_TYPE_AUDIO);
        }

    }
}
