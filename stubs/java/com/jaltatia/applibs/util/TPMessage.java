package com.jaltatia.applibs.util;

/**
 * Stand-in (stubs/) for the maker's applibs message, which can't be had: an id, three parameters
 * and a payload.
 */
public interface TPMessage {
    int getID();

    void setID(int id);

    int getParam0();

    void setParam0(int param0);

    int getParam1();

    void setParam1(int param1);

    long getParamL();

    void setParamL(long paramL);

    /** Sizes the payload to length zeroed bytes, at position 0. */
    void setDataLength(int length);

    /** The payload: the same object for the message's whole life. */
    TPByteArray array();

    /** Copies the id, the parameters and the payload of message. */
    void copyFrom(TPMessage message);
}
