/*
 * Fixed-size circular byte queue whose synchronized methods share one lock. Equal read and write
 * positions mean empty. Writing stops one slot before the read position, so at most capacity-1
 * bytes are held, and available()+free() always equals capacity-1.
 */
package com.evremex.health.core.codec;

public class RingBuffer {
    private volatile byte[] buffer;
    private int capacity;

    // 写指针 下一个要写的数据的地址
    private volatile int writePos;
    // 读指针 下一个要读的数据的地址
    private volatile int readPos;

    public RingBuffer(int capacity) {
        this.buffer = new byte[capacity];
        this.capacity = capacity;
        this.writePos = 0;
        this.readPos = 0;
    }

    // 只读取数据，不移动读指针
    public synchronized int read(byte[] dest, int len) {
        int i = 0;
        int curPos = this.readPos;
        while (i < len && curPos != this.writePos) {
            dest[i] = this.buffer[curPos];
            curPos = (curPos + 1) % this.capacity;
            i++;
        }
        return i;
    }

    /**
     * Unlike read, this consumes bytes by advancing readPos, so a peek followed by readDirect of
     * the same length returns the same bytes.
     */
    public synchronized int readDirect(byte[] dest, int len) {
        int i = 0;
        while (i < len && this.readPos != this.writePos) {
            dest[i] = this.buffer[this.readPos];
            this.readPos = (this.readPos + 1) % this.capacity;
            i++;
        }
        return i;
    }

    public synchronized int available() {
        if (this.readPos <= this.writePos) {
            return this.writePos - this.readPos;
        }
        // Wrapped case: with capacity 8, readPos 6 and writePos 2, the count is 8-6+2=4.
        return this.capacity - this.readPos + this.writePos;
    }

    /**
     * Resets both positions without zeroing buffer, so old bytes stay but are unreachable.
     */
    public synchronized void clear() {
        this.writePos = 0;
        this.readPos = 0;
    }

    /**
     * Stops early when full and returns the count actually copied; the caller must handle a short
     * write.
     */
    public synchronized int write(byte[] src, int len) {
        int i = 0;
        while (i < len && (this.writePos + 1) % this.capacity != this.readPos) {
            this.buffer[this.writePos] = src[i];
            this.writePos = (this.writePos + 1) % this.capacity;
            i++;
        }
        return i;
    }

    public synchronized int free() {
        if (this.writePos >= this.readPos) {
            // With capacity 8, writePos 5 and readPos 2, 3 bytes are held and 8-5+2-1=4 are free.
            return this.capacity - this.writePos + this.readPos - 1;
        }
        return this.readPos - this.writePos - 1;
    }
}
