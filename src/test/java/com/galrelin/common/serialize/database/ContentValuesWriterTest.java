/*
 * Checks that a failed write leaves the target ContentValues empty. Nesting an element must throw
 * SerializeException, and finish must then throw too. The value "a" written before the failure
 * must not remain in values.
 */
package com.galrelin.common.serialize.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;

import com.galrelin.common.serialize.SerializeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentValuesWriterTest
{
    @Test
    public void failedWriteLeavesValuesEmpty() throws Exception
    {
        ContentValues values = new ContentValues();
        ContentValuesWriter w = new ContentValuesWriter(values);
        w.write("a", 1);
        try
        {
            w.beginElement("nested");
            fail();
        }
        catch (SerializeException expected) { }
        try
        {
            w.finish();
            fail();
        }
        catch (SerializeException expected) { }
        assertEquals(0, values.size());
    }
}
