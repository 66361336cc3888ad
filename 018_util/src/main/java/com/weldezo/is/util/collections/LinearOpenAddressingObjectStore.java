package com.weldezo.is.util.collections;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.collections.serialized.ObjectStore;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class implements an open addressing algorithm where adding, updating, removing, and checking
 * for an object take a constant number of steps O/LoadFactor, using arrays since array index
 * calcuation are simpler, each value is probed by increasing the the array index by 1,
 *
 */
public class LinearOpenAddressingObjectStore<K, V>
        implements ObjectStore<K, MapEntry<K, V>> {
    /**
     * Slots hold entries at their probed index, and null marks an empty slot. The list always has
     * exactly capacity slots.
     */
    private Factory<? extends List<MapEntry<K, V>>> listFactory;
    protected List<MapEntry<K, V>> list;
    protected int size; //number of non-null objects in the hash table
    protected int capacity;
    private final float loadFactor;
    private static final double GROWTH_FACTOR = 1.5;
    private final boolean useGoodHash;
    private final int uniqueBuckets;

    /**
     * Counts inserts of new keys and removals, but not replacement of an existing key's value.
     * Iterators compare against it to detect changes.
     */
    protected int numModifications;

    //Factory method
    public static <K, V> LinearOpenAddressingObjectStore<K, V> create(@NotNull Factory<? extends List<MapEntry<K, V>>> listFactory,
                                                                     int initialCapacity) {
        return create(listFactory, initialCapacity, 0.75F);
    }

    @NotNull
    public static <K, V> LinearOpenAddressingObjectStore<K, V> create(@NotNull Factory<? extends List<MapEntry<K, V>>> listFactory,
                                                                     int initialCapacity,
                                                                     float loadFactor) {
        return create(listFactory, initialCapacity, loadFactor, 0);
    }

    @NotNull
    public static <K, V> LinearOpenAddressingObjectStore<K, V> create(@NotNull Factory<? extends List<MapEntry<K, V>>> listFactory,
                                                                     int initialCapacity,
                                                                     float loadFactor,
                                                                     int uniqueBuckets) {
        return new LinearOpenAddressingObjectStore<K, V>(listFactory,
                                                         initialCapacity,
                                                         loadFactor,
                                                         uniqueBuckets);
    }

    protected LinearOpenAddressingObjectStore(@NotNull Factory<? extends List<MapEntry<K, V>>> listFactory,
                                              int initialCapacity,
                                              float loadFactor,
                                              int uniqueBuckets) {
        this.listFactory = listFactory;
        this.capacity = initialCapacity;
        this.loadFactor = loadFactor;
        size = 0;
        // A uniqueBuckets of 0 selects goodHash. Any other value selects badHash masked with
        // uniqueBuckets.
        useGoodHash = (uniqueBuckets == 0);
        this.uniqueBuckets = uniqueBuckets;
        // With list null, realloc only builds the empty table and has nothing to reinsert.
        list = null; //No previous entries for realloc to rehash
        realloc(initialCapacity);
    }

    protected class NullFilter implements ObjectFilter<MapEntry<K, V>> {
        public boolean accept(MapEntry<K, V> value) {
            return value != null;
        }
    }

    public Iterator<MapEntry<K, V>> iterator() {
        //The nested iterator walks a copy of the slots, skips empty ones and removes through this
        //store, whose removal shifts later entries back into slots already passed
        return new ObjectStoreFilteringIterator(new ArrayList<MapEntry<K, V>>(list));
    }

    public int size() {
        return size;
    }
    public boolean isEmpty() {
        return (size == 0);
    }

    public boolean contains(@NotNull Object key) {
        int hash = hashCode(key);
        int arrayIndex = arrayIndexFor(hash);
        MapEntry<K, V> currentEntry = list.get(arrayIndex);
        // Probing stops at the first empty slot, so every entry must be reachable from its home
        // index without crossing a null. removeObjectAtIndex keeps this true.
        while (currentEntry != null) {
            if (areEqual(currentEntry.getKey(), key))
                return true;
            arrayIndex++;
            arrayIndex = arrayIndex % capacity;
            currentEntry = list.get(arrayIndex);
        }
        return false;
    }

    @Nullable
    public MapEntry<K, V> get(@NotNull Object key) {
        int hash = hashCode(key);
        int arrayIndex = arrayIndexFor(hash);
        MapEntry<K, V> currentEntry = list.get(arrayIndex);
        while (currentEntry != null) {
            if (areEqual(currentEntry.getKey(), key))
                return currentEntry;
            arrayIndex++;
            arrayIndex = arrayIndex % capacity;
            currentEntry = list.get(arrayIndex);
        }
        return null;
    }

    public void put(@NotNull K key, @NotNull MapEntry<K, V> value) {
        // Growth is checked before probing, so even a put that only replaces an existing key can
        // trigger it. Example: capacity 4, load factor 0.75, size 3 gives 4/4 = 1.0 > 0.75, so the
        // table grows to (int)(1.5 * 4) = 6.
        if ((float) (size + 1) / (float) capacity > loadFactor || size + 1 >= capacity)
            realloc(Math.max(capacity + 1, (int) (GROWTH_FACTOR * capacity)));

        int hash = hashCode(key);
        int arrayIndex = arrayIndexFor(hash);
        MapEntry<K, V> currentEntry = list.get(arrayIndex);
        while (currentEntry != null) {
            if (areEqual(currentEntry.getKey(), key)) {
                // Replacing keeps size and numModifications unchanged, so open iterators stay
                // valid.
                list.set(arrayIndex, value);
                return;   //new value is stored, return
            }
            arrayIndex++;
            arrayIndex = arrayIndex % capacity;
            currentEntry = list.get(arrayIndex);
        }
        //An empty spot is found, store the value here.
        list.set(arrayIndex, value);
        numModifications++;    //Update for iterator.
        size++;
    }

    public void remove(@NotNull Object key) {
        //Calculate the hash search the hash table using linear probing.
        //Remove the object and shift following entries back if required
        int hash = hashCode(key);
        int arrayIndex = arrayIndexFor(hash);
        boolean found = false;  //set to true the key is found
        MapEntry<K, V> currentEntry = list.get(arrayIndex);
        while (currentEntry != null) {
            if (areEqual(currentEntry.getKey(), key)) {
                found = true;   //key is found
                break;
            }
            arrayIndex++;
            arrayIndex = arrayIndex % capacity;
            currentEntry = list.get(arrayIndex);
        }
        if (!found)
            return;

        // Clearing the slot alone would cut the probe run, and later keys in it would no longer be
        // found.
        removeObjectAtIndex(arrayIndex);  //Remove the object form the array list, shift forward if required
    }

    public void clear() {
        // The slots are refilled with nulls in place, so capacity is kept.
        list.clear();    //Do not make list null.
        initList(capacity);
        assert (capacity == list.size());
        size = 0;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        if (capacity == this.capacity)
            return;
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        } else if (capacity < size) {
            throw new IllegalArgumentException("capacity of " + capacity +
                    " is less than current size of " + size);
        } else if (size > (int) (capacity * loadFactor)) {
            throw new IllegalArgumentException("capacity of " + capacity +
                    " with size of " + size +
                    " exceeds load factor of " + loadFactor);
        }
        realloc(capacity);
    }

    //private methods
    private void realloc(int listSize) {
        // Slot positions depend on capacity, so every old entry is reinserted with put rather than
        // copied by index.
        List<MapEntry<K, V>> oldList = list;
        list = listFactory.getProduct();
        initList(listSize);
        assert (listSize == list.size());
        // Reset before reinserting because put increments size for each entry.
        size = 0;
        capacity = listSize;
        if (oldList != null) {
            for (MapEntry<K, V> entry : oldList) {
                if (entry != null) put(entry.getKey(), entry);
            }
        }
    }

    private void initList(int size) {
        for (int i = 0; i < size; i++) {
            list.add(null);
        }
    }

    /**
    * Get the position of the specified array index of the specified hash.
    *
    * @param hash hash computed by hashCode
    * @return the array row index for the hash value
    */
    protected int arrayIndexFor(int hash) {
        // Java's % keeps the sign of the hash. Example: hash -7 with capacity 10 gives -7, which
        // is corrected to 3.
        int value = hash % capacity;
        if (value < 0)
            value += capacity;
        return value;
    }

    //Keeps only the bits of the key's hash code that are set in numBuckets; null keys start from -1.
    private static int badHash(Object x, int numBuckets) {
        int h;
        if (x != null)
            h = x.hashCode();
        else
            h = -1;

        // The result ranges from 0 to numBuckets. Example: numBuckets 7 keeps the low three bits,
        // and a null key (-1) lands on 7.
        h = h & numBuckets;
        return h;
    }

    /**
     * Apply a supplemental hash function to a given hashCode, which
     * defends against poor quality hash functions. Null keys start from -1.
     */
    private static int goodHash(Object x) {
        int h;
        if (x != null)
            h = x.hashCode();
        else
            h = -1;
        // Spreads high bits into the low bits, so hash % capacity depends on the whole hash code.
        h +=  ~(h << 9);
        h ^=  (h >>> 14);
        h +=  (h << 4);
        h ^=  (h >>> 10);
        return h;
    }

    protected int hashCode(Object x) {
        if (useGoodHash)
            return goodHash(x);
        else
            return badHash(x, uniqueBuckets);
    }

    /**
     * Null-safe comparison. Two nulls are equal.
     */
    protected static boolean areEqual(Object object1, Object object2) {
        if (object1 == null && object2 == null)
            return true;
        if (object1 != null && object2 != null)
            return object1.equals(object2);
        return false;
    }

    /*
    * Empties the slot at arrayIndex, then moves later entries of the same probe run back into the
    * gap when their hash index allows it, so get and contains still find them.
    */
    private void removeObjectAtIndex(int arrayIndex) {

        MapEntry<K, V> currentEntry = list.get(arrayIndex);
        assert currentEntry != null;

        numModifications++;    //Update for iterator.
        list.set(arrayIndex, null);

        // The run ends at the first null after the gap. That slot exists because arrayIndex was
        // just emptied.
        int emptyIndex = arrayIndex;
        int endIndex = (arrayIndex + 1) % capacity;
        MapEntry<K, V> endEntry = list.get(endIndex);
        while (endEntry != null) {
            endIndex = (endIndex + 1) % capacity;
            endEntry = list.get(endIndex);
        }

        boolean moreToDo = true;
        // Each pass moves one entry from later in the run into the gap, and the gap then moves to
        // that entry's old slot. It stops when a scan reaches endIndex without moving anything.
        while (moreToDo) {
            int i = (emptyIndex + 1) % capacity;
            while (i != endIndex) {
                MapEntry<K, V> tmpObject = list.get(i);
                int hashIndex = arrayIndexFor(hashCode(tmpObject.getKey()));
                if (needToMove(emptyIndex, hashIndex, i)) {
                    moveElementToEmptyLocation(i, emptyIndex);
                    emptyIndex = i;
                    break;
                }
                i = (i + 1) % capacity;
            }

            if (i == endIndex)
                moreToDo = false;
        }

        size--;
    }

    protected void moveElementToEmptyLocation(int fromIndex, int toIndex) {
        assert (toIndex >= 0 && toIndex < list.size()) && (fromIndex >= 0 && fromIndex < list.size());
        MapEntry<K, V> elementToMove = list.get(fromIndex);
        assert elementToMove != null;
        assert list.get(toIndex) == null;

        list.set(toIndex, elementToMove);
        list.set(fromIndex, null);
    }

    /**
     * The entry may fill the gap only if emptyIndex lies cyclically in [hashIndex, actualIndex).
     * Example with capacity 8, home 6 and slot 1: slot 1 becomes 9. A gap at 7 fits as 6 <= 7 < 9,
     * and a gap at 0 fits as 8 after wrapping.
     */
    protected boolean needToMove(int emptyIndex, int hashIndex, int actualIndex) {
        // An entry already at its home slot never moves.
        if (hashIndex == actualIndex)
            return false;
        actualIndex = (actualIndex < hashIndex) ? actualIndex + capacity : actualIndex;  //Consider wrap around.
        if (hashIndex <= emptyIndex && emptyIndex < actualIndex)  //Normal (non-wrap around).
            return true;
        emptyIndex = emptyIndex + capacity; //Consider wrap around case for emptyIndex.
        if (hashIndex <= emptyIndex && emptyIndex < actualIndex)  //wrap around scenario.
            return true;
        return false;
    }


    private class ObjectStoreFilteringIterator implements Iterator<MapEntry<K, V>> {
        private boolean validToRemove = true;
        /**
         * Snapshot of the modification count when iteration starts. Any put of a new key or any
         * remove made outside this iterator makes next throw.
         */
        private int state = numModifications;
        @NotNull
        private final Iterator<MapEntry<K, V>> delegate;
        @Nullable
        private MapEntry<K, V> currentValue;

        private ObjectStoreFilteringIterator(@NotNull List<MapEntry<K, V>> list) {
            Iterator<MapEntry<K, V>> listIterator = list.iterator();
            delegate = new FilteringIterator<MapEntry<K, V>>(listIterator, new NullFilter());
        }

        public boolean hasNext() {
            return delegate.hasNext();
        }

        public MapEntry<K, V> next() {
            if (state != numModifications) {
                throw new ConcurrentModificationException();
            }
            // Allows exactly one remove after each next.
            validToRemove = true;
            MapEntry<K, V> result = delegate.next();
            currentValue = result;
            return result;
        }

        public void remove() {
            if (currentValue == null) {
                throw new NoSuchElementException();
            }
            if (!validToRemove) {
                throw new IllegalStateException("multiple removes without intervening next");
            }
            if (state != numModifications) {
                throw new ConcurrentModificationException();
            }
            validToRemove = false;
            K key = currentValue.getKey();// must get this prior to calling remove
            LinearOpenAddressingObjectStore.this.remove(key);
            // Resync after its own removal so the next call to next does not throw.
            state = numModifications;
        }
    }

}
