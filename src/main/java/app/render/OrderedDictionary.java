/*
 * Maps non-null String keys to values through parallel slot arrays. hashes, next, keys and values
 * share one slot index, and buckets holds each chain's head slot. Lookups hash the key, pick a
 * bucket by remainder and walk next until both the stored hash and the key match. Removal marks a
 * slot with hash -1 and pushes it on the free list, which insert reuses before appending at count.
 * Enumeration walks slots 0 to count-1 and skips marked ones. Each change bumps version, so open
 * enumerators fail fast.
 */
package app.render;

import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

// String-keyed hash map with chained buckets and a free list of removed slots
public final class OrderedDictionary<TValue> {
    /**
     * Head slot index for each bucket, or -1 when the bucket is empty. Its length is the divisor
     * for bucket choice.
     */
    public int[] buckets;
    public int[] next;
    /**
     * Number of slots used since the last clear, counting removed ones. Live entries are count
     * minus freeCount.
     */
    public int count;
    /**
     * Head of the removed-slot list, chained through next, or -1 when the list is empty.
     */
    public int freeList;
    public int freeCount;
    public int version;
    /**
     * Non-negative hash stored for each live slot, or -1 once the slot is removed.
     */
    public int[] hashes;
    /**
     * Kept as long as hashes and padded with nulls, so set works on any slot index.
     */
    public ArrayList<String> keys;
    public ArrayList<TValue> values;
    public OrderedDictionary<TValue>.KeyIterable keysView;
    public OrderedDictionary<TValue>.ValueIterable valuesView;
    /**
     * True selects CollectionUtils.hashOf with StringUtil.areEqual; false selects String.hashCode
     * with StringFormat.areEqual.
     */
    public boolean useFastHash;

    public OrderedDictionary(int capacity, boolean ordinalComparer) {
        CharUtil.requireNonNegative(capacity, "capacity");
        // A positive capacity allocates now. Zero leaves buckets null until the first insert.
        if (capacity > 0) initialize(capacity);
        useFastHash = true; // ordinalComparer is not used
    }

    public OrderedDictionary(OrderedDictionary<TValue> dictionary, byte flag) {
        // size is read before the null check so this(...) can run first. A null source then fails
        // in requireNonNull.
        this(dictionary != null ? dictionary.size() : 0);
        // The copy always uses the fast hash, whatever the source's setting.
        useFastHash = true;
        Objects.requireNonNull(dictionary, "dictionary");
        int expectedVersion = dictionary.version;

        // Iterate over occupied slots
        int i = -1;
        // The source must not change during the copy; any version change ends the loop and throws
        // below.
        while (expectedVersion == dictionary.version) {
            // MoveNext
            boolean found = false;
            while (i + 1 < dictionary.count) {
                i++;
                // Skips removed slots, whose hash is -1.
                if (dictionary.hashes[i] >= 0) { found = true; break; }
            }
            if (!found) return;
            // Access Current (will throw if i == -1, but that's guaranteed not to happen after MoveNext)
            String key;
            TValue val;
            if (i != -1) {
                key = dictionary.keys.get(i);
            } else {
                throw new IllegalStateException("An enumeration should be started before accessing current key or value.");
            }
            if (i != -1) {
                val = dictionary.values.get(i);
            } else {
                throw new IllegalStateException("An enumeration should be started before accessing current key or value.");
            }
            // Inserts with add set to true, so a key seen twice throws.
            insert(key, val, true);
        }
        throw new IllegalStateException("The dictionary has been changed, the enumeration can not proceed.");
    }

    public OrderedDictionary(boolean ordinalComparer) {
        this(0);
        // Passing ordinalComparer as true turns the fast hash off.
        useFastHash = !ordinalComparer;
    }

    public OrderedDictionary() {
        // Goes through the int constructor, which leaves useFastHash false, so this form hashes
        // with String.hashCode.
        this(0);
    }

    public OrderedDictionary(int capacity) {
        CharUtil.requireNonNegative(capacity, "capacity");
        if (capacity > 0) initialize(capacity);
    }

    public static void fillNegative(int[] array) {
        int len = array.length;
        for (int i = 0; i < len; i++) array[i] = -1;
    }

    public final void clear() {
        // Returns at once when empty, including before allocation; version is not bumped in that
        // case.
        if (count == 0) return;
        fillNegative(buckets);
        ByteArrays.clear(hashes, 0, count);
        ByteArrays.clear(next, 0, count);
        // Nulls the references so cleared keys and values are no longer held.
        for (int i = 0; i < count; i++) keys.set(i, null);
        for (int i = 0; i < count; i++) values.set(i, null);
        freeList = -1;
        count = 0;
        freeCount = 0;
        // Invalidates any running enumerator.
        version++;
    }

    public final boolean containsKey(String key) {
        return findEntry(key) >= 0;
    }

    public final Iterable<String> keys() {
        // Created once and cached; each iterator it hands out runs its own enumeration.
        if (keysView == null) keysView = new KeyIterable(this);
        return keysView;
    }

    public final boolean remove2(String key) {
        Objects.requireNonNull(key, "key");
        if (buckets != null) {
            int hashCode = hash(key);
            // hash is non-negative, so the remainder is a valid bucket index.
            int bucket = hashCode % buckets.length;
            int last = -1;
            int i = buckets[bucket];
            while (i >= 0) {
                if (hashes[i] == hashCode && keysEqual(keys.get(i), key)) {
                    // Unlinks the slot from its chain: a head slot is replaced in buckets,
                    // otherwise the predecessor's link skips it.
                    if (last < 0) buckets[bucket] = next[i];
                    else next[last] = next[i];
                    // -1 marks the slot free for enumerators and keeps it from matching any
                    // lookup, since real hashes are non-negative.
                    hashes[i] = -1;
                    // Pushes the slot on the free list. count is left unchanged, which is why size
                    // subtracts freeCount.
                    next[i] = freeList;
                    keys.set(i, null);
                    values.set(i, null);
                    freeList = i;
                    freeCount++;
                    version++;
                    return true;
                }
                last = i;
                i = next[i];
            }
        }
        return false;
    }

    public final TValue get(String key) {
        int idx = findEntry(key);
        // A missing key and a stored null both return null; containsKey tells them apart.
        if (idx >= 0) return values.get(idx);
        return null;
    }

    public final int size() {
        return count - freeCount;
    }

    public final void initialize(int capacity) {
        int slots = FloatUtil.nextCapacity(capacity);
        buckets = new int[slots]; fillNegative(buckets);
        hashes = new int[slots];
        next = new int[slots];
        keys = new ArrayList<>(slots);
        // Filled with nulls because ArrayList.set accepts only indexes below the list size.
        for (int i = 0; i < slots; i++) CollectionUtils.add(keys, null);
        values = new ArrayList<>(slots);
        for (int i = 0; i < slots; i++) CollectionUtils.add(values, null);
        freeList = -1;
    }

    public final Iterable<TValue> values() {
        if (valuesView == null) valuesView = new ValueIterable(this);
        return valuesView;
    }

    public final int hash(String key) {
        int h = useFastHash ? CollectionUtils.hashOf(key) : key.hashCode();
        // Clearing the sign bit keeps bucket indexes non-negative and leaves -1 free to mark
        // removed slots; for example, -5 becomes 2147483643.
        return h & 0x7FFFFFFF;
    }

    public final boolean keysEqual(String a, String b) {
        return useFastHash ? StringUtil.areEqual(a, b) : StringFormat.areEqual(a, b, 5);
    }

    public final int findEntry(String key) {
        Objects.requireNonNull(key, "key");
        if (buckets != null) {
            int hashCode = hash(key);
            int i = buckets[hashCode % buckets.length];
            while (i >= 0) {
                // Compares the stored hash first, so key equality runs only on likely matches.
                if (hashes[i] == hashCode && keysEqual(keys.get(i), key)) return i;
                i = next[i];
            }
        }
        return -1;
    }

    public final void insert(String key, TValue value, boolean add) {
        Objects.requireNonNull(key, "key");
        if (buckets == null) initialize(0);
        int hashCode = hash(key);
        int i = buckets[hashCode % buckets.length];
        while (i >= 0) {
            if (hashes[i] == hashCode && keysEqual(keys.get(i), key)) {
                // With add set to false, the existing key's value is overwritten instead, and
                // version still changes.
                if (add) throw new IllegalStateException("A value with the specified key has already been added.");
                values.set(i, value);
                version++;
                return;
            }
            i = next[i];
        }

        int index;
        // Reuses the most recently freed slot first, popping it from the free list.
        if (freeCount > 0) {
            index = freeList;
            freeList = next[index];
            freeCount--;
        } else {
            // Growth happens only when no slot is free, so every slot below count is live and safe
            // to rehash.
            if (count == hashes.length) {
                int newSize = FloatUtil.nextCapacity(count * 2);
                int[] newBuckets = new int[newSize];
                fillNegative(newBuckets);
                int[] newHashes = new int[newSize];
                ByteArrays.copy(hashes, 0, newHashes, 0, count);
                int[] newNext = new int[newSize];
                for (int j = count; j < newSize; j++) CollectionUtils.add(keys, null);
                for (int j = count; j < newSize; j++) CollectionUtils.add(values, null);
                // Rebuilds the chains for the new bucket count. Slot indexes stay the same, so
                // enumeration order is kept.
                for (int j = 0; j < count; j++) {
                    int bucket = newHashes[j] % newSize;
                    newNext[j] = newBuckets[bucket];
                    newBuckets[bucket] = j;
                }
                buckets = newBuckets;
                hashes = newHashes;
                next = newNext;
            }
            index = count;
            count++;
        }

        int bucket = hashCode % buckets.length;
        hashes[index] = hashCode;
        // Links the new slot at the head of its bucket chain.
        next[index] = buckets[bucket];
        keys.set(index, key);
        values.set(index, value);
        buckets[bucket] = index;
        version++;
    }

    public final class ValueIterable implements Iterable<TValue> {
        public OrderedDictionary<TValue> dictionary;

        public ValueIterable(OrderedDictionary<TValue> dict) {
            dictionary = dict;
        }

        @Override
        public final Iterator<TValue> iterator() {
            return new ValueIterator(dictionary);
        }

        public final class ValueIterator implements Iterator<TValue> {
            public OrderedDictionary<TValue>.DictionaryEnumerator enumerator;

            public ValueIterator(OrderedDictionary<TValue> dict) {
                // Each iterator has its own enumerator, tied to the dictionary's version at
                // creation.
                enumerator = dict.new DictionaryEnumerator(dict);
            }

            @Override
            public final boolean hasNext() {
                // hasNext itself advances the position, so it must be called exactly once before
                // each next; a second call skips an element.
                return enumerator.moveNext();
            }

            @Override
            public final void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public final TValue next() {
                return enumerator.currentValue();
            }
        }
    }

    public final class KeyIterable implements Iterable<String> {
        public OrderedDictionary<TValue> dictionary;

        public KeyIterable(OrderedDictionary<TValue> dict) {
            dictionary = dict;
        }

        @Override
        public final Iterator<String> iterator() {
            return new KeyIterator(dictionary);
        }

        public final class KeyIterator implements Iterator {
            public OrderedDictionary<TValue>.DictionaryEnumerator enumerator;

            public KeyIterator(OrderedDictionary<TValue> dict) {
                enumerator = dict.new DictionaryEnumerator(dict);
            }

            @Override
            public final boolean hasNext() {
                return enumerator.moveNext();
            }

            @Override
            public final void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public final Object next() {
                // Returns the key at the slot reached by the last hasNext. Calling next before any
                // hasNext throws IllegalStateException.
                return enumerator.currentKey();
            }
        }
    }

    public final class DictionaryEnumerator {
        public OrderedDictionary<TValue> dictionary;
        public int version;
        public int index;

        public DictionaryEnumerator(OrderedDictionary<TValue> dict) {
            dictionary = dict;
            version = dict.version;
            index = -1;
        }

        public final boolean moveNext() {
            // Any insert, overwrite, removal or clear since creation makes further steps throw.
            if (version != dictionary.version)
                throw new IllegalStateException("The dictionary has been changed, the enumeration can not proceed.");
            while (++index < dictionary.count) {
                if (dictionary.hashes[index] >= 0) return true;
            }
            // Back at -1, the current accessors throw, and a further moveNext would start again
            // from slot 0.
            index = -1;
            return false;
        }

        public final TValue currentValue() {
            if (index == -1) throw new IllegalStateException("An enumeration should be started before accessing current key or value.");
            return dictionary.values.get(index);
        }

        public final String currentKey() {
            if (index == -1) throw new IllegalStateException("An enumeration should be started before accessing current key or value.");
            return dictionary.keys.get(index);
        }
    }
}
