package com.netease.nrtc.video;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/** Thread-safe FIFO ring buffer of encoded frames, bound to {@link #CAPACITY} elements.
 *
 *  <p>After {@link #drain()} only key frames are accepted until a key frame
 *  has entered the queue again.
 */
public class FrameRingBuffer {
    /**
     * When full, offers are rejected rather than overwriting the oldest frame.
     */
    private static final int CAPACITY = 10;

    private final EncodedFrame[] data = new EncodedFrame[FrameRingBuffer.CAPACITY];
    private final ReentrantLock lock = new ReentrantLock();

    private int head = 0;
    private int tail = 0;

    // Number of element in the queue
    private int size = 0;

    // If true all frames should be key frames to enter the queue.
    private boolean waitingForKeyFrame;


    /**
     * Thread-safe. Enqueues the data, passed as a param in to the queue.
     *
     * @param data should be copied if referenced further,
     * @return 0 if enqueued successfully,
     *       -1 if data is null or queue is full,
     *       -2 if queue is waiting for keyframe.
     */
    public int offer(final EncodedFrame data) {
        if (data == null) {
            return -1;
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // The full check runs first, so a full buffer returns -1 even while waiting for a key
            // frame.
            if (size == this.data.length) {
                return -1;
            }

            if (waitingForKeyFrame && !data.keyFrame) {
                return -2;
            }
            // While waiting, only a key frame reaches this line, so that frame ends the wait.
            waitingForKeyFrame = false;
            enqueue(data);
            return 0;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Thread-safe, removes the first element.
     * @return data contained in the first element, or null if nothing was polled,
     */
    public EncodedFrame poll() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if (size == 0) {
                return null;
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    /* Unsafe, stores the element after the last one and increments size. */
    private void enqueue(final EncodedFrame data) {
        this.data[tail] = data;
        ++tail;
        // wrap around
        if (tail == this.data.length) {
            tail = 0;
        }
        ++size;
    }

    /* Unsafe, retrieves the by head element. Necessary to check {@link #size} before
    * using this method.*/
    private EncodedFrame dequeue() {
        final EncodedFrame result = data[head];
        // Cleared so the ring does not keep a reference to a polled frame.
        data[head] = null;
        ++head;
        // wrap around
        if (head == data.length) {
            head = 0;
        }
        --size;
        return result;
    }

    /**
     * Thread-safe, removes all elements from the ring buffer.
     * @return data removed from ring buffer, an empty list if ring buffer is empty.
     */
    public List<EncodedFrame> drain() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            List<EncodedFrame> dataList = new ArrayList<>(size);
            if (size <= 0) {
                return dataList;
            }
            // A do-while loop is needed because a full buffer has head == tail. A plain while loop
            // would copy nothing in that case.
            final int end = tail;
            int i = head;
            do {
                dataList.add(data[i]);
                data[i] = null;

                ++i;
                // wrap around
                if (i == data.length) {
                    i = 0;
                }
            } while (i != end);
            // Leaves head == tail with size 0, which is the empty state.
            head = end;
            size = 0;
            return dataList;
        } finally {
            // Set in finally, so even draining an empty buffer makes the next accepted frame a key
            // frame.
            waitingForKeyFrame = true;
            lock.unlock();
        }
    }
}
