package com.prirara.utils;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * 先进先出的缓冲队列
 */
public class ByteBufferList {
    private final LinkedList<ByteBuffer> mList = new LinkedList<ByteBuffer>();

    public synchronized void put(ByteBuffer buffer) {
        mList.addLast(buffer);
    }

    /**
     * Returns the oldest buffer, or null when the list is empty.
     */
    public synchronized ByteBuffer get() {
        return mList.pollFirst();
    }

    public synchronized boolean isEmpty() {
        return mList.isEmpty();
    }
}
