/*
 * An IOException, so callers catching IOException also catch serial failures.
 */
package com.galrelin.common.serialize;

import java.io.IOException;

public class SerializeException extends IOException
{
    public SerializeException(String message)
    {
        super(message);
    }
}
