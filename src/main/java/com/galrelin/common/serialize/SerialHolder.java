/*
 * Carries one value out of a Reader read; only code in this package can set it, and get and
 * getValue return the same value.
 */
package com.galrelin.common.serialize;

/** One value, set by a Reader: null when the name was absent or unreadable. */
public class SerialHolder<T>
{
    T value;

    public T get()
    {
        return value;
    }

    public T getValue()
    {
        return value;
    }
}
