/*
 * Holds an ordered list of items behind synchronized methods, so all access through them is
 * serialized on the set's own lock; the subclasses add parceling on top of it.
 */
package com.mi.drariro.sdk.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DrariRoSet<T>
{
    private final ArrayList<T> mDataList;
    
    public DrariRoSet()
    {
        this.mDataList = new ArrayList<T>();
    }
    
    public DrariRoSet(int initialCapacity)
    {
        this.mDataList = new ArrayList<T>(initialCapacity);
    }
    
    /**
     * Copies the argument's elements into a new list, so later changes to the argument don't reach
     * the set; null gives an empty set.
     */
    public DrariRoSet(List<T> list)
    {
        if (list != null)
        {
            this.mDataList = new ArrayList<T>(list);
        }
        else
        {
            this.mDataList = new ArrayList<T>();
        }
    }
    
    public synchronized void add(T item)
    {
        // Nulls are dropped here, though the list constructor can still bring them in.
        if (item == null)
        {
            return;
        }
        this.mDataList.add(item);
    }
    
    public synchronized T get(int index)
    {
        return this.mDataList.get(index);
    }
    
    /**
     * Hands out the backing list itself, not a copy, so changes the caller makes to it show up in
     * the set.
     */
    public synchronized List<T> getAll()
    {
        return this.mDataList;
    }
    
    public synchronized int indexOf(T item)
    {
        return this.mDataList.indexOf(item);
    }
    
    public synchronized boolean isEmpty()
    {
        return this.mDataList.isEmpty();
    }
    
    public synchronized void remove(T item)
    {
        this.mDataList.remove(item);
    }
    
    public synchronized int size()
    {
        return this.mDataList.size();
    }
}
