package com.jaltatia.stubs;

import com.jaltatia.applibs.util.NativeMemory;
import com.jaltatia.applibs.util.NativeMessageQueue;
import com.jaltatia.applibs.util.TPByteArrayJNI;
import com.jaltatia.applibs.util.TPMessage;
import com.jaltatia.applibs.util.TPMessageJNI;
import com.jaltatia.applibs.util.TPMessageQueueJNI;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the TPMediaKit engine stand-in (stubs/): the engine's end of the four message queues
 * that a RenderComponent is driven through, and the messages it sends.
 */
public final class EngineLink {
    public static final long ANSWER_TIMEOUT_MS = 5000;

    /** Queue handles: the RenderComponent's FromRE, ToRE, FromPE and ToPE. */
    public final long toRC4RE, fromRC4RE, toRC4PE, fromRC4PE;
    private final TPMessageQueueJNI mToRE, mFromRE, mToPE, mFromPE;
    /** Messages from the RenderComponent on the ToRE queue that no ask waited for. */
    private final List<TPMessageJNI> mOthers = new ArrayList<>();

    public EngineLink() {
        toRC4RE = NativeMessageQueue.create(NativeMessageQueue.DEFAULT_CAPACITY);
        fromRC4RE = NativeMessageQueue.create(NativeMessageQueue.DEFAULT_CAPACITY);
        toRC4PE = NativeMessageQueue.create(NativeMessageQueue.DEFAULT_CAPACITY);
        fromRC4PE = NativeMessageQueue.create(NativeMessageQueue.DEFAULT_CAPACITY);
        mToRE = new TPMessageQueueJNI(toRC4RE);
        mFromRE = new TPMessageQueueJNI(fromRC4RE);
        mToPE = new TPMessageQueueJNI(toRC4PE);
        mFromPE = new TPMessageQueueJNI(fromRC4PE);
    }

    /**
     * A message whose payload is the fields in order, little-endian: Integer, Long, Double, String
     * (NUL-terminated) or byte[] (as is).
     */
    public static TPMessageJNI message(int id, int param0, int param1, Object... fields) {
        ByteBuffer payload = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        for (Object field : fields) {
            if (field instanceof Integer) {
                payload.putInt((Integer) field);
            } else if (field instanceof Long) {
                payload.putLong((Long) field);
            } else if (field instanceof Double) {
                payload.putDouble((Double) field);
            } else if (field instanceof String) {
                payload.put(((String) field).getBytes(StandardCharsets.UTF_8)).put((byte) 0);
            } else {
                payload.put((byte[]) field);
            }
        }
        TPMessageJNI message = new TPMessageJNI();
        message.setID(id);
        message.setParam0(param0);
        message.setParam1(param1);
        message.setDataLength(payload.position());
        payload.flip();
        NativeMemory.at(((TPByteArrayJNI) message.array()).getBufferPointer()).put(payload);
        return message;
    }

    /**
     * Sends a message as the render engine (or the player engine) and waits for the answer whose
     * id is answerId; null when none came in time. Other messages that arrive meanwhile on the
     * render engine's queue are kept for {@link #others}.
     */
    public synchronized TPMessage ask(boolean fromPlayerEngine, TPMessage message, int answerId) {
        TPMessageQueueJNI to = fromPlayerEngine ? mToPE : mToRE;
        TPMessageQueueJNI from = fromPlayerEngine ? mFromPE : mFromRE;
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        while (!to.send(message)) {
            if (!pause(deadline)) {
                return null;
            }
        }
        TPMessageJNI answer = new TPMessageJNI();
        do {
            while (from.recv(answer)) {
                if (answer.getID() == answerId) {
                    return answer;
                }
                keep(answer);
            }
        } while (pause(deadline));
        return null;
    }

    /** Takes what the RenderComponent sent on the render engine's queue by itself. */
    public synchronized List<TPMessageJNI> others() {
        TPMessageJNI message = new TPMessageJNI();
        while (mFromRE.recv(message)) {
            keep(message);
            message = new TPMessageJNI();
        }
        List<TPMessageJNI> others = new ArrayList<>(mOthers);
        mOthers.clear();
        return others;
    }

    private synchronized void keep(TPMessageJNI message) {
        TPMessageJNI copy = new TPMessageJNI();
        copy.copyFrom(message);
        mOthers.add(copy);
    }

    private static boolean pause(long deadline) {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return System.currentTimeMillis() < deadline;
    }
}
