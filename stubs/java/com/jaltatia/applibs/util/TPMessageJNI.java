package com.jaltatia.applibs.util;

/**
 * Stand-in (stubs/) for the maker's applibs message over native memory, which can't be had.
 */
public class TPMessageJNI implements TPMessage {
    private int mID;
    private int mParam0;
    private int mParam1;
    private long mParamL;
    private final TPByteArrayJNI mPayload = new TPByteArrayJNI(0);

    @Override
    public int getID() {
        return mID;
    }

    @Override
    public void setID(int id) {
        mID = id;
    }

    @Override
    public int getParam0() {
        return mParam0;
    }

    @Override
    public void setParam0(int param0) {
        mParam0 = param0;
    }

    @Override
    public int getParam1() {
        return mParam1;
    }

    @Override
    public void setParam1(int param1) {
        mParam1 = param1;
    }

    @Override
    public long getParamL() {
        return mParamL;
    }

    @Override
    public void setParamL(long paramL) {
        mParamL = paramL;
    }

    @Override
    public void setDataLength(int length) {
        mPayload.resize(length);
    }

    @Override
    public TPByteArray array() {
        return mPayload;
    }

    @Override
    public void copyFrom(TPMessage message) {
        TPByteArrayJNI payload = (TPByteArrayJNI) message.array();
        mID = message.getID();
        mParam0 = message.getParam0();
        mParam1 = message.getParam1();
        mParamL = message.getParamL();
        mPayload.resize(payload.size());
        NativeMemory.copy(mPayload.getBufferPointer(), payload.getBufferPointer(), payload.size());
    }
}
