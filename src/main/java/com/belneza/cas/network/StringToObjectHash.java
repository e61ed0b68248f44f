/*
 * Wraps a raw Hashtable of String keys to Object values, adding put overloads that box int,
 * boolean and long values.
 */
package com.belneza.cas.network;

import java.util.Enumeration;
import java.util.Hashtable;

public class StringToObjectHash
{
    /**
     * Hashtable rejects null keys and values with NullPointerException, so put, get and
     * containsKey fail on null.
     */
    private Hashtable impl = new Hashtable();

    public StringToObjectHash()
    {
    }

    public void clear()
    {
        impl.clear();
    }

    /**
     * Searches the values, not the keys, as Hashtable.contains does.
     */
    public boolean contains(Object value)
    {
        return impl.contains(value);
    }

    public boolean containsKey(String key)
    {
        return impl.containsKey(key);
    }

    public Object get(String key)
    {
        return impl.get(key);
    }

    public Enumeration elements()
    {
        return impl.elements();
    }

    public boolean isEmpty()
    {
        return impl.isEmpty();
    }

    public void put(String key, Object value)
    {
        impl.put(key, value);
    }

    public void put(String key, int value)
    {
        // Integer and Long are boxed with their constructors, so each put creates a new object.
        put(key, new Integer(value));
    }

    public void put(String key, boolean value)
    {
        put(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public void put(String key, long value)
    {
        put(key, new Long(value));
    }

    @Override
    public String toString()
    {
        return impl.toString();
    }
}
