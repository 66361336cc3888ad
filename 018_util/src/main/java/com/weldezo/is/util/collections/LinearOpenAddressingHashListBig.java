/*
 * Wraps a LinearOpenAddressingHashList whose slots live in a SegmentedLruBuffer, translating an
 * entry capacity into a slot count through slots and the load factor. add checks the entry count
 * against capacity before delegating, and then either raises IllegalStateException or grows the
 * capacity by half; the other operations go straight to the inner list. SegmentedLruBuffer maps
 * each global slot index onto one of nBuffers SimpleLruBuffers, so no single buffer has to hold
 * every slot.
 */
package com.weldezo.is.util.collections;

import com.weldezo.is.util.Disposable;
import com.weldezo.is.util.serializers.Serializer;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * A LinearOpenAddressingHashList for many entries: its slots are spread over several buffers, and
 * its capacity counts entries rather than slots. Unless it grows automatically, adding a new
 * value beyond the capacity fails.
 */
public class LinearOpenAddressingHashListBig<T> extends AbstractCollection<T>
        implements SetWithSettableCapacity<T>, Serializable, Disposable {

    private static final long serialVersionUID = 1L;

    private static final double GROWTH_FACTOR = 1.5;

    @NotNull
    private final LinearOpenAddressingHashList<T> list;
    private final float loadFactor;
    private int capacity;
    private boolean autoGrow = true;

    public LinearOpenAddressingHashListBig(@NotNull Serializer<T> serializer, int capacity, int nBuffers, float loadFactor) {
        this.loadFactor = loadFactor;
        this.capacity = capacity;
        list = new LinearOpenAddressingHashList<T>(new SegmentedLruBuffer<T>(slots(capacity), nBuffers, serializer), loadFactor);
    }

    public void setAutoGrow(boolean autoGrow) {
        this.autoGrow = autoGrow;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        // The inner list is resized first, so if that throws, the capacity field keeps its old
        // value.
        list.setCapacity(slots(capacity));
        this.capacity = capacity;
    }

    @Override
    public boolean add(@NotNull T value) {
        // Adding a value already present never grows or fails, because it adds no entry.
        if (list.size() >= capacity && !list.contains(value)) {
            if (!autoGrow) {
                throw new IllegalStateException("Capacity of " + capacity + " entries reached");
            }
            // Example: capacity 1000 grows to (int)(1.5 * 1000) + 1 = 1501; the + 1 makes a
            // capacity of 1 grow to 2 rather than stay at 1.
            setCapacity((int) (GROWTH_FACTOR * capacity) + 1);
        }
        return list.add(value);
    }

    @Override
    public boolean remove(@NotNull Object value) {
        return list.remove(value);
    }

    @Override
    public boolean contains(@NotNull Object value) {
        return list.contains(value);
    }

    @NotNull
    @Override
    public Iterator<T> iterator() {
        return list.iterator();
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void clear() {
        list.clear();
    }

    public void dispose() {
        list.dispose();
    }

    /**
     * Enough slots that the list holds capacity entries without growing.
     */
    private int slots(int capacity) {
        // Example: capacity 1000 with load factor 0.75 gives ceil(1333.33) + 1 = 1335 slots.
        return (int) Math.ceil(capacity / loadFactor) + 1;
    }

    /**
     * Slots split into consecutive runs, one SimpleLruBuffer each.
     */
    private static final class SegmentedLruBuffer<T> implements LruBuffer<T> {

        private static final long serialVersionUID = 1L;

        @NotNull
        private final Serializer<T> serializer;
        @NotNull
        private final SimpleLruBuffer<T>[] buffers;
        private final int slots;
        private final int segmentSize;

        @SuppressWarnings("unchecked")
        SegmentedLruBuffer(int slots, int nBuffers, @NotNull Serializer<T> serializer) {
            this.serializer = serializer;
            this.slots = slots;
            // Rounded-up division, so that nBuffers segments cover every slot: 1335 slots over 4
            // buffers give segments of 334.
            this.segmentSize = (slots + nBuffers - 1) / nBuffers;
            this.buffers = new SimpleLruBuffer[nBuffers];
            for (int i = 0; i < nBuffers; ++i) {
                // The last buffers take what is left, never below zero: 1335 slots give 334, 334,
                // 334 and 333, while 5 slots over 4 buffers give 2, 2, 1 and 0.
                buffers[i] = new SimpleLruBuffer<T>(Math.max(0, Math.min(segmentSize, slots - i * segmentSize)), serializer);
            }
        }

        public T get(int index) {
            // Index 700 with segments of 334 goes to buffer 2, local slot 32.
            return buffers[index / segmentSize].get(index % segmentSize);
        }

        public void put(int index, T value) {
            buffers[index / segmentSize].put(index % segmentSize, value);
        }

        public int next(int index) {
            return buffers[index / segmentSize].next(index % segmentSize);
        }

        public int prev(int index) {
            return buffers[index / segmentSize].prev(index % segmentSize);
        }

        public void setNext(int index, int next) {
            // For index -1, Java's truncating division and remainder give buffer 0 and local index
            // -1, so the no-op for -1 in SimpleLruBuffer still applies.
            buffers[index / segmentSize].setNext(index % segmentSize, next);
        }

        public void setPrev(int index, int prev) {
            buffers[index / segmentSize].setPrev(index % segmentSize, prev);
        }

        public int size() {
            return slots;
        }

        public void clear() {
            for (SimpleLruBuffer<T> buffer : buffers) {
                buffer.clear();
            }
        }

        public void dispose() {
            for (SimpleLruBuffer<T> buffer : buffers) {
                buffer.dispose();
            }
        }

        @NotNull
        public LruBuffer<T> newInstance(int capacity) {
            // Keeps the buffer count, so a resized buffer is split the same number of ways.
            return new SegmentedLruBuffer<T>(capacity, buffers.length, serializer);
        }
    }
}
