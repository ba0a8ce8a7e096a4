/*
 * Wraps a stream so a consumer can close its own view while the underlying stream stays open for
 * its owner. close only sets a flag, and afterwards both read methods throw IOException.
 */
package com.galrelin.common.serialize.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Hands a parser one entry of a larger stream (a zip): close() ends this view, not the stream under it. */
public class XmlInputStream extends FilterInputStream
{
    private boolean closed;

    public XmlInputStream(InputStream in)
    {
        super(in);
    }

    private void check() throws IOException
    {
        if (closed) throw new IOException("Stream closed");
    }

    @Override
    public int read() throws IOException
    {
        check();
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        check();
        return super.read(b, off, len);
    }

    @Override
    public void close()
    {
        // The wrapped stream is not closed here; only this view's flag is set.
        closed = true;
    }
}
