/*
 * Mutable holder for one snapshot's outcome: an int result, a URI string, a finished flag and a
 * long of extra info, each with a plain getter and setter; all start at Java defaults of 0, null
 * and false.
 */
package com.jaltatia.media.common;

public class SnapshotInfo {
    private long snapshotExtraInfo;
    private int snapshotResult;
    private String snapshotUri;
    private boolean isSnapshotFinish;

    public boolean isSnapshotFinish() {return isSnapshotFinish;}

    public int getSnapshotResult() {return snapshotResult;}

    public String getSnapshotUri() {return snapshotUri;}

    public long getSnapshotExtraInfo() { return snapshotExtraInfo; }

    public void setSnapshotFinish(boolean snapshotFinish) { isSnapshotFinish = snapshotFinish; }

    public void setSnapshotResult(int snapshotResult) { this.snapshotResult = snapshotResult; }

    public void setSnapshotUri(String snapshotUri) { this.snapshotUri = snapshotUri; }

    public void setSnapshotExtraInfo(long snapshotExtraInfo) { this.snapshotExtraInfo = snapshotExtraInfo; }
}
