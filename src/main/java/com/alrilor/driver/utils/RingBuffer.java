/*
 * A fixed-size FIFO byte queue whose methods are all synchronized, so one thread can write while
 * another reads.
 */
package com.alrilor.driver.utils;

/**
 * 定长环形字节缓存（先进先出）。写满后多出的字节丢弃。
 */
public class RingBuffer {
    private final byte[] data;
    private int head = 0;   // 下一个读位置
    private int count = 0;  // 已缓存字节数

    public RingBuffer(int capacity) {
        data = new byte[capacity];
    }

    /**
     * 写入 b[off, off+len)，返回实际写入的字节数
     */
    public synchronized int write(byte[] b, int off, int len) {
        // Free space is capacity minus count; input beyond it is dropped, and the return value
        // shows how much went in.
        int n = Math.min(len, data.length - count);
        for (int i = 0; i < n; i++) {
            // Writes go at the tail, head plus count, wrapping around: capacity 8, head 6, count 1
            // puts the first new byte at index 7 and the next at 0.
            data[(head + count + i) % data.length] = b[off + i];
        }
        count += n;
        return n;
    }

    /**
     * 读出最多 buf.length 个字节到 buf，返回实际读出的字节数
     */
    public synchronized int read(byte[] buf) {
        int n = Math.min(buf.length, count);
        for (int i = 0; i < n; i++) {
            buf[i] = data[(head + i) % data.length];
        }
        head = (head + n) % data.length;
        count -= n;
        return n;
    }

    public synchronized int size() {
        return count;
    }

    public synchronized void clear() {
        head = 0;
        count = 0;
    }
}
