package com.fenvetra.ee.util.javaspecific.collections;

import java.lang.reflect.Array;
import java.util.Date;

/**
 * A collection of specific type objects.  This is very similar to an array but provides
 * the ability to expand as needed.
 */
public class ADArrayMap<T>
{
    public final static int DEFAULT_INCREMENT = 10;
    public final static int DEFAULT_INITIAL_SIZE = 10;
    
    T[] array = null;
    private final int initialSize;
    private final int increment;

    /**
     * Creates a new array configured to usefully small size but with a grow by factor that should
     * provide for resizing a limited number of times in most applications.
     */
    public ADArrayMap()
    {
        this(DEFAULT_INITIAL_SIZE);
    }
    
    /**
     * Initializes the array that is grown by the {@link #DEFAULT_INCREMENT} if the need arises.
     * 
     * @param initialSize
     */
    public ADArrayMap(int initialSize)
    {
        this(initialSize, DEFAULT_INCREMENT);
    }
    
    /**
     * Initializes the array
     * @param initialSize
     * @param increment
     */
    public ADArrayMap(int initialSize, int increment)
    {
        this.initialSize = initialSize;
        this.increment = increment;
    }

    /**
     * Allows a value to be reset to null.  Indices outside the current array are ignored.
     * 
     * @param index
     */
    public synchronized void reset(int index)
    {
        // An index past the current length already reads as empty, so nothing is allocated just to
        // clear it; a negative index is not checked here and reaches the array store.
        if (array == null || index >= array.length)
        {
            // this is fine because we are setting a zero value id.
            return;
        }
        array[index] = null;
    }
    
    /**
     * Sets the idx'th value of the array to the specified object.  If the array needs to be expanded
     * based on the set, this method will do it for you.  Setting to null resets the entry.
     * 
     * @param idx the id of the element
     * @param ADActor the object to set
     */
    public synchronized void put(int idx, T ADActor)
    {
        if (ADActor == null)
        {
            reset(idx);
            return;
        }
        // Growth happens only for a non-null value, so the element class can be taken from that
        // value.
        if (array == null || idx >= array.length)
        {
            expandArray(idx, ADActor);
        }
        array[idx] = ADActor;
    }

    /**
     * Returns the idx'th object stored in this structure.
     * @param idx
     * @return
     */
    public T get(int idx)
    {
        // No bounds or null check: before the first put, or for an index at or past the length,
        // this throws rather than returning null.
        return array[idx];
    }

    /**
     * Allocates an array large enough to hold an object with id idx.  Each new slot
     * in the array is initially set to null.
     * @param idx The id of the object to be stored.
     * @param ADActor The object to be stored; its class is the element type of the array.
     */
    private void expandArray(int idx, T ADActor)
    {
        if (array == null)
        {
            // The element type is the runtime class of the first value stored, so a later value of
            // a sibling subclass fails with ArrayStoreException.
            array = createEmptyArray(ADActor.getClass(), initialSize);
        }
        // The initial array may already cover idx, in which case no second allocation is needed.
        if (idx >= array.length)
        {
            // number entries to expand
            int expandFactor = idx + increment;
            // calculation for keeping values aligned on increment
            int newSize = expandFactor - (expandFactor % increment);
            T[] newarr = createEmptyArray(ADActor.getClass(), newSize);
            // Only the old length is copied; the new tail stays null.
            System.arraycopy(array, 0, newarr, 0, array.length);
            array = newarr;
        }
    }

    /**
     * Creates a fully allocated array of the type specified.  All values in the array
     * will be set to null.  No means currently exists for retrieving the actual
     * class of the array.
     * @param cl
     * @param size the number of elements in the array.
     * @return A cast instance of an array of type T that is initialized to null pointers
     * of size size.
     */
    @SuppressWarnings("unchecked")
    private T[] createEmptyArray(Class cl, int size)
    {
        // Array.newInstance builds an array of the given runtime class, which the unchecked cast
        // then labels as T[].
        T[] newarr = (T[])Array.newInstance(cl, size);
        //$$$$ Note: Array.newInstance does a bzero, no need to null out the array,
        // nonetheless it does us no harm to assure a memory barrier here.
        for (int i = 0; i < newarr.length; i++)
        {
            newarr[i] = null;
        }
        return newarr;
    }

    public static void main(String[] args)
    {
        ADArrayMap<Date> arr = new ADArrayMap<Date>();
        arr.put(0, new Date(0));
        arr.put(10, new Date(1));
        arr.put(10, new Date(3));
        arr.put(33, new Date(4));
        // Index 33 with the default increment of 10 must grow the array to 40, per the rounding in
        // expandArray.
        if (arr.array.length != 40)
        {
            throw new AssertionError("Map length not 40");
        }
        if (arr.get(0).getTime() != 0)
        {
            throw new AssertionError("Fail");
        }
        if (arr.get(10).getTime() != 3)
        {
            throw new AssertionError("Fail");
        }
        if (arr.get(33).getTime() != 4)
        {
            throw new AssertionError("Fail");
        }
    }
}
