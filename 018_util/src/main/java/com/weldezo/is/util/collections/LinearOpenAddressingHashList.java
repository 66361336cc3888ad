package com.weldezo.is.util.collections;

import com.weldezo.is.util.Disposable;
import com.weldezo.is.util.serializers.Serializer;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of a list with an underlying dynamic open addressing hash implementation using linear probes to resolve collisions.  
 * Insertion, removal, lookup have O(1) average time complexity and O(n) worst case time complexity.
 * Iteration and operations involving all items in the list (i.e. sort) have a worst case time complexity of O(n).
 *
 * This data structure does not allow for duplicate entries (i.e. it is in fact a set)
 * Note: Extending this class is dangerous because extensions are not guaranteed internal consistency.
 * Note: equality and hashing for this class implement the set equality semantics -- see Set.
 * 
 */
public class LinearOpenAddressingHashList<T> implements List<T>, SetWithSettableCapacity<T>, Serializable, Disposable {

    /**
     * This is the sentinel for an absent head, tail, prev or next link. Valid slot indexes are 0
     * to capacity - 1.
     */
    private static final int NULL = -1;

    /**
     * A hash table holding the entries together with their previous and next links. A slot with no links (and not the
     * head) is empty.
     */
    private LruBuffer<T> data;

    /** Number of objects in the list */
    private int size;

    /** Indexes to the current head of the list */
    private int headIndex = NULL;

    /** Indexes to the current tail of the list */
    private int tailIndex = NULL;

    /** The maximum percentage of storage used before growing */
    private final float loadFactor;

    /** The constant by which to grow the hash table by when table size exceeds load factor */
    private final double growthFactor = 1.5;

    /** Stores the number of modifications to the list, used for concurrent modification checks during iteration */
    private int numModifications = 0;

    /** Use a good hash, that is 0 for the uniqueBuckets is sane value */
    private final boolean useGoodHash;

    /** Mask applied to the object hash when calculating the bucket that an item falls into */
    private final int uniqueBuckets;

    /** Sets if self validating code will be run */
    private final boolean selfValidate = false;

    public LinearOpenAddressingHashList(Serializer<T> serializer, int initialCapacity) {
        this(serializer, initialCapacity, 0.75f);
    }

    public LinearOpenAddressingHashList(Serializer<T> serializer, int initialCapacity, float loadFactor) {
        this(serializer, initialCapacity, loadFactor, 0);
    }

    public LinearOpenAddressingHashList(Serializer<T> serializer, int initialCapacity, float loadFactor, int uniqueBuckets) {
        this(new SimpleLruBuffer<T>(initialCapacity, serializer), loadFactor, uniqueBuckets);
    }

    public LinearOpenAddressingHashList(LruBuffer<T> buffer) {
        this(buffer, 0.75f);
    }

    public LinearOpenAddressingHashList(LruBuffer<T> buffer, float loadFactor) {
        this(buffer, loadFactor, 0);
    }

    public LinearOpenAddressingHashList(LruBuffer<T> buffer, float loadFactor, int uniqueBuckets) {
        assert uniqueBuckets >= 0;
        this.data = buffer;
        this.size = 0;
        this.loadFactor = loadFactor;
        // A uniqueBuckets value of 0 selects the mixing hash. Any other value is used as a bit
        // mask on the raw hash code.
        this.useGoodHash = uniqueBuckets == 0;
        this.uniqueBuckets = uniqueBuckets;

        clear();
    }

    public void dispose() {
        data.dispose();
    }    

    /**
     * An extensible list iterator with desired requirements outlined in ListIterator
     */
    class LinearOpenAddressingHashListIterator implements ListIterator<T> {
        /** Tracks the element immediately prior to the current one */
        private int previousArrayIndex = NULL;

        /**
         * Tracks the current element, this is initialized in a null state to prevent issues involving remove before
         * next is called
         */
        private int currentArrayIndex = NULL;

        /** Tracks the element after the current one */
        private int nextArrayIndex = headIndex;

        /** Tracks the index of the next element */
        private int nextIndex = 0;

        /** Stores the number of modifications to the list, used for concurrent modification checks during iteration */
        private int state = numModifications;

        /**
         * Tests that the current state of the list is the same as when this iterator was created
         */
        private void ensureUnmodified() {
            if (state != numModifications) {
                throw new ConcurrentModificationException();
            }
        }

        /** @return a bool indicating if we have a next element */
        public boolean hasNext() {
            return nextArrayIndex != NULL;
        }

        /** @return a bool indicating if we have a previous element */
        public boolean hasPrevious() {
            return previousArrayIndex != NULL;
        }

        @NotNull
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            T result = data.get(nextArrayIndex);
            // After a remove, currentArrayIndex is NULL and removeObjectAtIndex has already set
            // the neighbours, so previousArrayIndex must not be overwritten.
            if (currentArrayIndex != NULL) {
                previousArrayIndex = currentArrayIndex;
            }
            currentArrayIndex = nextArrayIndex;
            nextArrayIndex = data.next(nextArrayIndex);
            nextIndex++;
            // The check runs after the cursor has advanced, so on failure the iterator state has
            // already moved.
            ensureUnmodified();
            return result;
        }

        public T previous() {
            if (!hasPrevious()) {
                throw new NoSuchElementException();
            }
            T result = data.get(previousArrayIndex);
            // Same as next(): after a remove, the neighbours left by the removal stay in place.
            if (currentArrayIndex != NULL) {
                nextArrayIndex = currentArrayIndex;
            }
            currentArrayIndex = previousArrayIndex;
            previousArrayIndex = data.prev(previousArrayIndex);
            nextIndex--;
            ensureUnmodified();
            return result;
        }

        public int nextIndex() {
            return nextIndex;
        }

        public int previousIndex() {
            return nextIndex - 1;
        }

        public void remove() {
            // Removal is allowed once per next() or previous(), since remove() resets
            // currentArrayIndex to NULL.
            requireState(currentArrayIndex != NULL, "Double removal");
            final int[] prevAndNext = removeObjectAtIndex(currentArrayIndex);
            previousArrayIndex = prevAndNext[0];
            nextArrayIndex = prevAndNext[1];
            currentArrayIndex = NULL;
            nextIndex--;
            // This matches the numModifications++ in removeObjectAtIndex, so this iterator stays
            // valid while other open iterators fail.
            state++;
            ensureUnmodified();
        }

        public void add(@SuppressWarnings({"UnusedDeclaration"}) T e) {
            throw new UnsupportedOperationException("iterator");
        }

        public void set(@SuppressWarnings({"UnusedDeclaration"}) T e) {
            throw new UnsupportedOperationException("iterator");
        }

        /** @return a string representation of the iterator that displays the immediate neighbors in the iterator */
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(previousArrayIndex == NULL ? "?" : data.get(previousArrayIndex)).append(" <- ");
            builder.append(currentArrayIndex == NULL ? "?" : data.get(currentArrayIndex)).append(" -> ");
            builder.append(nextArrayIndex == NULL ? "?" : data.get(nextArrayIndex));
            return builder.toString();
        }
    }

    public int getCapacity() {
        return data.size();
    }

    public void setCapacity(int capacity) {
        if (capacity != data.size()) {
            require(capacity > 0, "capacity must be positive");
            require(capacity > size, "capacity of " + capacity + " is less than current size of " + size);
            // The new capacity must hold the current size within the load factor. For example,
            // size 6 with load factor 0.75 needs a capacity of at least 8.
            require(size <= capacity * loadFactor, "capacity of " + capacity + " with size of " + size + " exceeds load factor of " + loadFactor);
            realloc(capacity);
        }
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        // The asserts tie size to head and tail: both are NULL exactly when the list is empty.
        if (size == 0) {
            assert headIndex == NULL;
            assert tailIndex == NULL;
        } else {
            assert headIndex != NULL;
            assert tailIndex != NULL;
        }
        return size == 0;
    }

    @Nullable
    public T extract(@NotNull Object object) {
        int hash = hashCode(object);
        int arrayIndex = arrayIndexFor(hash);

        while (!isEmpty(arrayIndex)) {
            T storedObject = data.get(arrayIndex);
            if (areEqual(storedObject, object)) {
                return storedObject;
            }
            // Linear probe to the next slot
            arrayIndex = ++arrayIndex % data.size();
        }
        return null;
    }

    public boolean contains(@NotNull Object object) {
        return extract(object) != null;
    }

    @NotNull
    public Iterator<T> iterator() {
        return new LinearOpenAddressingHashListIterator();
    }

    @NotNull
    public Object[] toArray() {
        final Object[] objectArray = new Object[size];
        int arrayIndex = headIndex;
        for (int i = 0; arrayIndex != NULL; i++) {
            objectArray[i] = data.get(arrayIndex);
            arrayIndex = data.next(arrayIndex);
        }
        return objectArray;
    }

    @SuppressWarnings({"unchecked"})
    @NotNull
    public <T> T[] toArray(@NotNull T[] array) {
        if (array.length < size)
            array = (T[]) Array.
                    newInstance(array.getClass().getComponentType(), size);
        // Per the Collection contract, the slot after the last element is nulled when the array is
        // larger than the size.
        if (array.length > size)
            array[size] = null;

        int arrayIndex = headIndex;
        for (int i = 0; arrayIndex != NULL; i++) {
            array[i] = (T) data.get(arrayIndex);
            arrayIndex = data.next(arrayIndex);
        }
        return array;
    }

    public boolean add(@NotNull T object) {
        // The growth check runs before probing, so the table can grow even when the object turns
        // out to be a duplicate. With capacity 8 and load factor 0.75, adding a seventh entry
        // gives 7/8 = 0.875 > 0.75, and the table regrows to (int)(1.5 * 8) = 12.
        if (((float) (size + 1) / (float) data.size()) > loadFactor) {
            realloc((int) (growthFactor * (data.size())));
        }
        int arrayIndex;

        int hash = hashCode(object);
        arrayIndex = arrayIndexFor(hash);
        // Probing stops only at a match or an empty slot, so it relies on the load factor leaving
        // at least one slot free.
        while (!(isEmpty(arrayIndex))) {
            T storedObject = data.get(arrayIndex);
            if (areEqual(storedObject, object)) {
                return false;
            }

            arrayIndex = ++arrayIndex % data.size();
        }
        data.put(arrayIndex, object);
        // New entries always go to the tail, so list order is insertion order, independent of slot
        // positions.
        data.setPrev(arrayIndex, tailIndex);
        if (tailIndex != NULL) {
            data.setNext(tailIndex, arrayIndex);
        }
        data.setNext(arrayIndex, NULL);

        // Maintain head and tail
        if (headIndex == NULL) {
            headIndex = arrayIndex;
        }

        tailIndex = arrayIndex;

        numModifications++;
        size++;
        return true;
    }

    public boolean remove(@NotNull Object o) {
        int hash = hashCode(o);
        int arrayIndex = arrayIndexFor(hash);
        boolean found = false;
        while (!isEmpty(arrayIndex)) {
            T storedObject = data.get(arrayIndex);
            if (areEqual(storedObject, o)) {
                found = true;
                break;
            }
            arrayIndex = ++arrayIndex % data.size();
        }

        if (!found) {
            return false;
        }
        removeObjectAtIndex(arrayIndex);
        return true;
    }

    /**
     * Removes object in the data field at the specified index, trailing elements back as needed.
     * @param arrayIndex the index to remove from
     * @return the index of the previous element (or NULL) and the index of the next element (or NULL)
     */
    private int[] removeObjectAtIndex(int arrayIndex) {
        assert !isEmpty(arrayIndex);
        if (arrayIndex < 0 || arrayIndex >= data.size()) {
            throw new NoSuchElementException(String.valueOf(arrayIndex));
        }

        numModifications++;
    
        // Maintain head and tail before removing pointers
        if (arrayIndex == tailIndex) {
            tailIndex = data.prev(arrayIndex);
            data.setNext(tailIndex, NULL);
        }
        if (arrayIndex == headIndex) {
            headIndex = data.next(arrayIndex);
            data.setPrev(headIndex, NULL);
        }

        // Remove pointers in the current entry
        int prevIndex = data.prev(arrayIndex);
        int nextIndex = data.next(arrayIndex);
        if (prevIndex != NULL) {
            data.setNext(prevIndex, nextIndex);
        }
        if (nextIndex != NULL) {
            data.setPrev(nextIndex, prevIndex);
        }

        // Move trailing values back if the removal breaks this traversal
        data.setPrev(arrayIndex, NULL);
        data.setNext(arrayIndex, NULL);
        // endIndex is the first empty slot after the removed one, so the probe cluster runs from
        // emptyIndex up to it, wrapping around. Only entries inside it can have probed past the
        // gap.
        int emptyIndex = arrayIndex;
        int endIndex = (arrayIndex + 1) % data.size();
        while (!isEmpty(endIndex)) {
            endIndex = (endIndex + 1) % data.size();
        }

        // This is backward-shift deletion. Each pass moves the first cluster entry whose probe
        // path crosses the gap into it, and the vacated slot becomes the new gap. It stops when a
        // full scan to endIndex moves nothing, so no lookup hits an empty slot before its entry.
        boolean moreToDo = true;
        while (moreToDo) {
            int i = (emptyIndex + 1) % data.size();
            for (; i != endIndex; i = (i + 1) % data.size()) {
                final T tmpObject = data.get(i);
                final int hashIndex = arrayIndexFor(hashCode(tmpObject));
                final boolean move = needToMove(emptyIndex, hashIndex, i);
                if (move) {
                    if (i == tailIndex) {
                        tailIndex = emptyIndex;
                    }

                    if (i == headIndex) {
                        headIndex = emptyIndex;
                    }

                    // The neighbours returned to the iterator must follow their entries when they
                    // move, or the cursor would point at a vacated slot.
                    if (i == nextIndex) {
                        nextIndex = emptyIndex;
                    }

                    if (i == prevIndex) {
                        prevIndex = emptyIndex;
                    }

                    // The entry keeps its list position. Only its slot changes, so both neighbours
                    // are repointed at the new slot and the old slot's links are cleared to mark
                    // it empty.
                    data.put(emptyIndex, tmpObject);
                    data.setPrev(emptyIndex, data.prev(i));
                    data.setNext(emptyIndex, data.next(i));
                    int j = data.next(i);
                    data.setPrev(j, emptyIndex);
                    j = data.prev(i);
                    data.setNext(j, emptyIndex);
                    data.setPrev(i, NULL);
                    data.setNext(i, NULL);
                    emptyIndex = i;
                    break;
                }
            }
            if (i == endIndex) {
                moreToDo = false;
            }
        }
        size--;

        return new int[]{prevIndex, nextIndex};
    }

    public boolean containsAll(@NotNull Collection<?> c) {
        for (Object element : c) {
            if (!contains(element)) {
                return false;
            }
        }
        return true;
    }

    public boolean addAll(@NotNull Collection<? extends T> c) {
        boolean added = false;
        for (T element : c) {
            // add is evaluated first so the short-circuit never skips an element.
            added = add(element) || added;
        }
        return added;
    }

    public boolean addAll(@SuppressWarnings({"UnusedDeclaration"}) int index, Collection<? extends T> c) {
        throw new UnsupportedOperationException("addAll");
    }

    public boolean removeAll(@NotNull Collection<?> c) {
        boolean removed = false;
        for (Object element : c) {
            // remove is evaluated first so the short-circuit never skips an element.
            removed = remove(element) || removed;
        }
        return removed;
    }

    /**
     * The retained elements are rebuilt in c's iteration order, not this list's order. Duplicates
     * in c are dropped by add.
     */
    public boolean retainAll(@NotNull Collection<?> c) {
        int oldSize = size;
        final Collection<Object> newCollection = new LinkedList<Object>();

        for (Object object : c) {
            if (contains(object)) {
                newCollection.add(object);
            }
        }

        clear();
        for (Object object : newCollection) {
            @SuppressWarnings({"unchecked"}) T testObject = (T) object;
            add(testObject);
        }
        return size != oldSize;
    }

    public void clear() {
        // clear using the meta data
        data.clear();
        numModifications++;
        size = 0;
        headIndex = NULL;
        tailIndex = NULL;
    }

    public T get(int index) {
        // The list has no positional array, so access walks from the head in O(index).
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("get of index " + index + " is negative or larger than " + (size + 1));
        }
        int num = 0, arrayIndex = headIndex;
        while (num < index) {
            num++;
            arrayIndex = data.next(arrayIndex);
        }
        return data.get(arrayIndex);
    }

    public T set(@SuppressWarnings({"UnusedDeclaration"}) int index, @SuppressWarnings({"UnusedDeclaration"}) T element) {
        throw new UnsupportedOperationException("iterator");
    }

    public void add(@SuppressWarnings({"UnusedDeclaration"}) int index, @SuppressWarnings({"UnusedDeclaration"}) T element) {
        throw new UnsupportedOperationException("add");
    }

    public T remove(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("remove of index " + index + " is negative or larger than " + (size + 1));
        }
        // This walks the list to the index and then probes by value, so the cost is O(index) plus
        // a lookup.
        T object = get(index);
        remove(object);
        return object;
    }

    public int indexOf(Object object) {
        int index = 0; 
        for (int arrayIndex = headIndex; arrayIndex != NULL; arrayIndex = data.next(arrayIndex)) {
            T tmpObject = data.get(arrayIndex);
            if (areEqual(tmpObject, object)) {
                return index;
            } else {
                index++;
            }
        }
        return -1;
    }

    public int lastIndexOf(Object object) {
        // Entries are unique, so the first match is also the last
        return indexOf(object);
    }

    public ListIterator<T> listIterator() {
        return new LinearOpenAddressingHashListIterator();
    }

    public ListIterator<T> listIterator(@SuppressWarnings({"UnusedDeclaration"}) int index) {
        throw new UnsupportedOperationException("listIterator");
    }

    public List<T> subList(@SuppressWarnings({"UnusedDeclaration"}) int fromIndex, @SuppressWarnings({"UnusedDeclaration"}) int toIndex) {
        throw new UnsupportedOperationException("subList");
    }

    /** Validates the fields after default deserialization. */
    @SuppressWarnings({"RedundantCast"})
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();

        // The deserialized structure is rejected unless the forward walk, the backward walk and
        // the count of occupied slots all equal size. The load factor must lie in [0, 1).
        if (data.size() < 0 || size < 0 ||
            size > data.size() ||
            headIndex < NULL || headIndex >= data.size() ||
            tailIndex < NULL || tailIndex >= data.size() ||
            loadFactor < 0 || loadFactor >= 1.0f ||
            size != testForwardsSize() ||
            size != testBackwardsSize() ||
            (size != testEmptySize())) {

            throw new InvalidObjectException("invalid fields");
        }
    }

    /** A simple, fast hash that masks the underlying object hash with the given bucket mask.  */
    private static int badHash(@Nullable Object x, int uniqueBuckets) {
        // Only the bits set in uniqueBuckets survive, so at most uniqueBuckets + 1 distinct hashes
        // exist. A null hashes to uniqueBuckets itself.
        final int h = (x != null) ? x.hashCode() : 0xffffffff;
        return h & uniqueBuckets;
    }

    /** A well behaved hash that performs a few operations to remove likely collisions */
    private static int goodHash(@Nullable Object x) {
        // A null hashes as -1 before mixing. The shifts spread high bits into the low bits that
        // the modulo by table size keeps.
        int h = (x != null) ? x.hashCode() : 0xffffffff;

        h += ~(h << 9);
        h ^= (h >>> (9+5));
        h += (h << 4);
        h ^= (h >>> (3+7));

        return h;
    }

    private int hashCode(@SuppressWarnings({"UnusedDeclaration"}) Object x) {
        return useGoodHash ? goodHash(x) : badHash(x, uniqueBuckets);
    }

    private int arrayIndexFor(int hash) {
        // Java's % keeps the sign of the hash, so negative hashes are shifted into range. For
        // example, -3 % 8 is -3, which becomes 5.
        int value = hash % data.size();
        if (value < 0) {
            value += data.size();
        }
        return value;
    }

    /**
     * Only prev and next links mark a slot as used, and a sole entry has neither, so the head slot
     * must count as occupied. This is also why callers update headIndex before clearing a removed
     * slot's links.
     */
    private boolean isEmpty(int arrayIndex) {
        if (arrayIndex == headIndex) {
            return false;
        }
        return data.prev(arrayIndex) == NULL && data.next(arrayIndex) == NULL;
    }

    /**
     * Helper function that determines if we need to move elements that appear to the right side of a hash index back a slot.
     * Here be dragons...
     * @param emptyIndex the location that created the gap, in the current window (which may be long)
     * @param hashIndex the actual hash
     * @param actualIndex the current location of the object
     * @return true if we need to move
     */
    private boolean needToMove(int emptyIndex, int hashIndex, int actualIndex) {
        // An entry in its home slot never moves. Otherwise it moves when the gap lies in the
        // cyclic range [hashIndex, actualIndex). For example, with 8 slots, hashIndex 6 and
        // actualIndex 1 (unwrapped to 9), an emptyIndex of 7 gives 6 <= 7 < 9. An emptyIndex of 0
        // fails the first test but passes as 8, so the entry moves.
        if (hashIndex == actualIndex) {
            return false;
        }

        actualIndex = actualIndex < hashIndex ? actualIndex + data.size() : actualIndex;
        if (hashIndex <= emptyIndex &&  emptyIndex < actualIndex) {
            return true;
        }
        emptyIndex += data.size();
        if (hashIndex <= emptyIndex && emptyIndex < actualIndex) {
            return true;
        }

        return false;
    }

    private boolean areEqual(T object1, Object object2) {
        if (object1 == null && object2 == null) {
            return true;
        }
        if (object1 == null || object2 == null) {
            return false;
        }
        return object1.equals(object2);
    }

    /**
     * Resizes the hash table to contain space for the requested number of entries.
     * @param initialCapacity the requested capacity
     */
    private void realloc(int initialCapacity) {
        LruBuffer<T> oldData = data;
        int oldArrayIndex = headIndex;
        // Entries are re-added in list order, so the new table keeps the same iteration order.
        // Every add bumps numModifications, so open iterators fail afterwards.
        data = oldData.newInstance(initialCapacity);
        try {
            clear();
            while (oldArrayIndex != NULL) {
                T object = oldData.get(oldArrayIndex);
                add(object);
                oldArrayIndex = oldData.next(oldArrayIndex);
            }
        } finally {
            oldData.dispose();
        }
    }

    public boolean equals(Object object){
        // Set semantics apply: the list is equal only to a Set with the same elements, regardless
        // of order.
        if(object == this)
            return true;
        if(!(object instanceof Set))
            return false;
        final Collection collection = (Collection)object;
        if(collection.size() != this.size())
            return false;
        try{
            return this.containsAll(collection);
        }catch(ClassCastException unused){
            return false;
        }catch(NullPointerException unused){
            return false;
        }
    }

    public int hashCode() {
		// The sum of element hashes matches the Set.hashCode contract, so equal sets hash alike.
		int h = 0;
		final Iterator<T> i = iterator();
		while (i.hasNext()) {
		    final T obj = i.next();
		    h += obj.hashCode();
		}
		return h;
    }

    /**
     * Forces validation of invariants maintained by this implementation.
     */
    public void validate() {
        validatePointers();
        assert (size == testForwardsSize());
        assert (size == testBackwardsSize());
        assert (size == testEmptySize());
        validateHasNoDuplicates();
        validateContains();
    }

    /**
     * Validate that all pointers are within bounds.
     */
    private void validatePointers() {
        for (int i = 0; i < data.size(); i++) {
            final int nextPtr = data.next(i);
            final int previousPtr = data.prev(i);
            assert (nextPtr >= NULL && nextPtr < data.size());
            assert (previousPtr >= NULL && previousPtr < data.size());
        }
    }

    /**
     * Forces computation of number of entries by starting from the head of the list.
     *
     * @return number of buckets utilized
     */
    public final int testForwardsSize() {
        int num = 0;
        int arrayIndex = headIndex;
        while (arrayIndex != NULL) {
            num++;
            arrayIndex = data.next(arrayIndex);
        }
        return num;
    }

    /**
     * Forces computation of number of entries by starting from the back of the list.
     *
     * @return number of buckets utilized
     */
    public final int testBackwardsSize() {
        int num = 0;
        int arrayIndex = tailIndex;
        while (arrayIndex != NULL) {
            num++;
            arrayIndex = data.prev(arrayIndex);
        }
        return num;
    }

    /**
     * Forces computation of number of entries by walking the entire table.
     *
     * @return number of buckets utilized
     */
    public final int testEmptySize() {
        int num = 0;
        for (int i = 0; i < data.size(); i++) {
            if (!isEmpty(i)) {
                num++;
            }
        }
        return num;
    }

    /**
     * Validate that there are no duplicates in the list.
     *
     * @return true if there are no duplicates.
     */
    public boolean validateHasNoDuplicates() {
        int arrayIndex = headIndex;
        while (arrayIndex != NULL) {
            T firstObject = data.get(arrayIndex);
            int nextArrayIndex = data.next(arrayIndex);
            while (nextArrayIndex != NULL) {
                T secondObject = data.get(nextArrayIndex);
                // This is O(n^2) and intended only for validation.
                assert !areEqual(firstObject, secondObject);
                nextArrayIndex = data.next(nextArrayIndex);
            }
            arrayIndex = data.next(arrayIndex);
        }
        return true;
    }

    /**
     * Validate that all objects in the list can be obtained properly from the table.
     */
    public void validateContains() {
        int arrayIndex = headIndex;
        while (arrayIndex != NULL) {
            T object = data.get(arrayIndex);
            assert (contains(object));
            arrayIndex = data.next(arrayIndex);
        }
    }

    private static void require(boolean cond, Object message){
        if(!cond)
	    throw new IllegalArgumentException(String.valueOf(message));
    }

    private static void requireState(boolean cond, Object message){
        if(!cond)
	    throw new IllegalStateException(String.valueOf(message));
    }
}
