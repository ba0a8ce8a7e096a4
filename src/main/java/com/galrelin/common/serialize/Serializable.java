/*
 * Routes readObject and writeObject to overridable pairs. A class that overrides neither pair
 * fails both ways: read returns false and write throws a SerializeException naming the class.
 */
package com.galrelin.common.serialize;

/**
 * Subclasses override either serialize/deserialize or write/read. writeObject and readObject call
 * serialize/deserialize, which call write/read unless overridden.
 */
public abstract class Serializable
{
    public void serialize(SerialWriter writer) throws SerializeException
    {
        write(writer);
    }

    public boolean deserialize(Reader reader)
    {
        return read(reader);
    }

    public void write(SerialWriter writer) throws SerializeException
    {
        throw new SerializeException(getClass().getName() + " has no serial form");
    }

    public boolean read(Reader reader)
    {
        return false;
    }
}
