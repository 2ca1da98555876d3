// Stand-in for androidx.collection's MutableIntSet, in its ScatterSet layout (placeholder name).
package unnamed;

import java.util.Arrays;

/**
 * An open-addressing set of ints. Slot i holds elements[i], and its state is byte (i & 7) of
 * metadata[i >> 3]: 0x80 empty, 0xFE deleted, below 0x80 full (the low 7 bits of the element's
 * hash). The capacity is 2^n - 1; the byte after the last slot is the sentinel 0xFF, and metadata
 * has one group more than the slots need.
 */
public final class IntHashSet {
    private static final long EMPTY = 0x80L;
    private static final long DELETED = 0xFEL;
    private static final long SENTINEL = 0xFFL;

    public int[] elements;
    public long[] metadata;
    private int capacity;
    private int size;
    private int deleted;

    public IntHashSet(int initialCapacity) {
        allocate(Math.max(7, -1 >>> Integer.numberOfLeadingZeros(initialCapacity)));
    }

    public int size() {
        return this.size;
    }

    /**
     * Adds element; returns false when it was already present.
     */
    public boolean add(int element) {
        if (find(element) >= 0) {
            return false;
        }
        if (this.size + this.deleted + 1 > this.capacity - this.capacity / 8 - 1) {
            int[] old = this.elements;
            long[] oldMetadata = this.metadata;
            int oldCapacity = this.capacity;
            allocate(this.size * 2 + 1 > oldCapacity - oldCapacity / 8 - 1 ? oldCapacity * 2 + 1 : oldCapacity);
            for (int slot = 0; slot < oldCapacity; slot++) {
                if (state(oldMetadata, slot) < EMPTY) {
                    insert(old[slot]);
                }
            }
        }
        insert(element);
        return true;
    }

    /**
     * Removes element, leaving a deleted slot; returns false when it was absent.
     */
    public boolean remove(int element) {
        int slot = find(element);
        if (slot < 0) {
            return false;
        }
        setState(slot, DELETED);
        this.size--;
        this.deleted++;
        return true;
    }

    public void clear() {
        Arrays.fill(this.metadata, 0x8080808080808080L);
        setState(this.capacity, SENTINEL);
        this.size = 0;
        this.deleted = 0;
    }

    private void allocate(int capacity) {
        this.capacity = capacity;
        this.elements = new int[capacity];
        this.metadata = new long[(capacity + 1 + 7 + 7) >>> 3];
        clear();
    }

    private void insert(int element) {
        int hash = hash(element);
        int slot = (hash >>> 7) % this.capacity;
        long current;
        while ((current = state(this.metadata, slot)) < EMPTY) {
            slot = (slot + 1) % this.capacity;
        }
        if (current == DELETED) {
            this.deleted--;
        }
        this.elements[slot] = element;
        setState(slot, hash & 0x7F);
        this.size++;
    }

    private int find(int element) {
        int hash = hash(element);
        int slot = (hash >>> 7) % this.capacity;
        long current;
        while ((current = state(this.metadata, slot)) != EMPTY) {
            if (current == (hash & 0x7F) && this.elements[slot] == element) {
                return slot;
            }
            slot = (slot + 1) % this.capacity;
        }
        return -1;
    }

    private static int hash(int element) {
        int h = element * 0x9E3779B9;
        return (h ^ (h >>> 16)) & Integer.MAX_VALUE;
    }

    private static long state(long[] metadata, int slot) {
        return (metadata[slot >> 3] >>> ((slot & 7) << 3)) & 0xFFL;
    }

    private void setState(int slot, long state) {
        int shift = (slot & 7) << 3;
        this.metadata[slot >> 3] = (this.metadata[slot >> 3] & ~(0xFFL << shift)) | (state << shift);
    }
}
