/*
 * Turns Android MotionEvents into one- and two-finger gesture callbacks with down, moved and up
 * phases. A gesture is announced only after a finger moves at least the system touch slop from
 * where it went down, unless setAlwaysSendActionDown makes a one-finger down go out at once.
 * mActionDownIsSent tracks whether the current gesture was announced, so moves and the up are sent
 * only for announced gestures. Events whose pointer count differs from the one recorded at the
 * last down send nothing, and neither do events with three or more fingers.
 */
package com.jaltatia.media.common;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.jaltatia.foundation.TPLog;
import com.jaltatia.foundation.TPUtils;

public class TPGLTouchHandler {
    private static final String TAG = TPGLTouchHandler.class.getSimpleName();

    private Context mContext;

    private OnTouchListener mTouchListener;

    public interface OnTouchListener {
        void onSingleTouch(int touchAction, int x, int y);

        void onDoubleTouch(int touchAction, int x1, int y1, int x2, int y2);
    }


    private final int mTouchSlop;
    private int mPointerCountOfDown;
    private PointF mPointsDown[];
    private PointF mPointsMove[];
    private boolean mActionDownIsSent;
    private boolean mAlwaysSendActionDown;


    /**
     * The slop comes from ViewConfiguration in pixels for this display; the two PointF slots for
     * down and move positions are reused for every event.
     */
    public TPGLTouchHandler(Context context, OnTouchListener listener) {
        mContext = context;
        mTouchListener = listener;

        final ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mTouchSlop = configuration.getScaledTouchSlop();

        mPointerCountOfDown = 0;
        mActionDownIsSent = false;
        mAlwaysSendActionDown = false;
        mPointsDown = new PointF[2];
        mPointsMove = new PointF[2];
        for (int i = 0; i < 2; i++) {
            mPointsDown[i] = new PointF();
            mPointsMove[i] = new PointF();
        }
    }


    public void setAlwaysSendActionDown(boolean alwaysSendActionDown) {
        mAlwaysSendActionDown = alwaysSendActionDown;
    }

    // touch actions passed to the listener: 0 = down, 1 = moved, 2 = up
    public void onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits, so a second finger's down or up matches the
        // POINTER cases whatever its index.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                TPLog.v(TAG, "ACTION_DOWN, pointerCount = " + event.getPointerCount());
                mPointerCountOfDown = 1;
                mPointsDown[0].set(event.getX(0), event.getY(0));
                // With the flag set, the down goes out at once and later moves skip the slop test.
                if (mAlwaysSendActionDown) {
                    mActionDownIsSent = true;
                    mTouchListener.onSingleTouch(0, (int)mPointsDown[0].x, (int)mPointsDown[0].y);
                    TPLog.v(TAG, "ACTION_DOWN, send immediately");
                } else {
                    mActionDownIsSent = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                TPLog.v(TAG, "ACTION_POINTER_DOWN: pointerCount = " + event.getPointerCount());
                // A single-finger gesture already under way is ended before the fingers change.
                if (mPointerCountOfDown == 1 && mActionDownIsSent && mTouchListener != null) {
                    mTouchListener.onSingleTouch(2, (int)event.getX(0), (int)event.getY(0));
                }
                // The number of fingers now down decides which branch later moves take; a new
                // two-finger pair must pass the slop again before it is announced.
                mPointerCountOfDown = event.getPointerCount();
                if (event.getPointerCount() == 2) {
                    for (int i = 0; i < 2; i++) {
                        mPointsDown[i].set(event.getX(i), event.getY(i));
                    }
                    mActionDownIsSent = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                TPLog.v(TAG, "ACTION_MOVE");
                if (event.getPointerCount() == mPointerCountOfDown) {
                    if (mTouchListener != null) {
                        if (mPointerCountOfDown == 2) {
                            if (!mActionDownIsSent) {
                                boolean isMove = false;
                                for (int i = 0; i < 2; i++) {
                                    mPointsMove[i].set(event.getX(i), event.getY(i));
                                    // Either finger reaching the slop is enough, e.g. with a slop
                                    // of 16 px, one finger moving 20 px announces the pair.
                                    if (TPUtils.getDistanceBetween(mPointsMove[i], mPointsDown[i]) >= mTouchSlop) {
                                        isMove = true;
                                    }
                                }
                                if (!isMove) {
                                    // 最大距离没有超过touchSlop, 不向GLThread发消息
                                    break;
                                } else {
                                    mActionDownIsSent = true;
                                    // The announced down carries the positions stored at pointer
                                    // down, and the current positions follow in the same event as
                                    // a move.
                                    mTouchListener.onDoubleTouch(0, (int)mPointsDown[0].x, (int)mPointsDown[0].y, (int)mPointsDown[1].x, (int)mPointsDown[1].y);
                                }
                            }
                            mTouchListener.onDoubleTouch(1, (int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));
                        } else if (mPointerCountOfDown == 1){
                            if (!mActionDownIsSent) {
                                mPointsMove[0].set(event.getX(0), event.getY(0));
                                if (TPUtils.getDistanceBetween(mPointsMove[0], mPointsDown[0]) >= mTouchSlop) {
                                    mActionDownIsSent = true;
                                    // As with two fingers, the down reports where the finger first
                                    // touched, then this event's position goes out as a move.
                                    mTouchListener.onSingleTouch(0, (int)mPointsDown[0].x, (int)mPointsDown[0].y);
                                } else {
                                    break;
                                }
                            }
                            mTouchListener.onSingleTouch(1, (int)event.getX(0), (int)event.getY(0));
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                TPLog.v(TAG, "ACTION_UP");
                // A one-finger up is sent only if that gesture was announced; a pair has already
                // ended at pointer up, since ACTION_UP then reports one pointer against a recorded
                // two.
                if (event.getPointerCount() == mPointerCountOfDown) {
                    if (mPointerCountOfDown == 1 && mTouchListener != null && mActionDownIsSent) {
                        mTouchListener.onSingleTouch(2, (int)event.getX(0), (int)event.getY(0));
                    }
                }
                break;
            // The lifting finger is still counted here, so a pair reports 2 and both positions go
            // out with the up. The recorded count stays 2, so the remaining finger's moves no
            // longer match and send nothing.
            case MotionEvent.ACTION_POINTER_UP:
                TPLog.v(TAG, "ACTION_POINTER_UP");
                if (event.getPointerCount() == mPointerCountOfDown) {
                    if (mPointerCountOfDown == 2) {
                        if (mTouchListener != null && mActionDownIsSent) {
                            mTouchListener.onDoubleTouch(2, (int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
