/*
 * Compresses and decompresses byte arrays in the zlib format with java.util.zip, streaming through
 * a 1 KB buffer into a ByteArrayOutputStream. Both methods log failures, including
 * OutOfMemoryError, to the logger chosen by mid and return null instead of throwing, so callers
 * must null-check the result.
 */
package com.mi.drariro.sdk.compression;

import com.mi.drariro.log.DrariRoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DeflateCodec
{
    public static final String TAG = "com.mi.drariro.sdk.q.e.c";

    public DeflateCodec()
    {
    }

    //对数据进行zlib压缩，失败时返回null
    public byte[] compress(int mid, byte[] def)
    {
        // Uses the default compression level. def must not be null: setInput and def.length run
        // before the try, so a null array throws instead of returning null.
        Deflater compresser = new Deflater();

        compresser.reset();
        compresser.setInput(def);
        // finish() marks the input as complete so deflate eventually reports finished(); without
        // it the loop below would never end.
        compresser.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(def.length);
        byte[] output = null;
        try
        {
            byte[] buf = new byte[1024];
            while (!compresser.finished())
            {
                // Each pass writes up to 1024 compressed bytes, so a 3000-byte compressed result
                // takes three passes of 1024, 1024 and 952.
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
        } catch (Exception e)
        {
            DrariRoLog.get(mid).e(TAG, "compress fail:%s", e.toString());
        } catch (OutOfMemoryError error)
        {
            DrariRoLog.get(mid).e(TAG, "compress out of memory:%s", error.toString());
        } finally
        {
            try
            {
                bos.close();
            } catch (IOException e)
            {
                DrariRoLog.get(mid).e(TAG, "close fail:%s", e.toString());
            }
        }
        // Releases the zlib state; it also runs after a failure, since exceptions and
        // OutOfMemoryError are caught above.
        compresser.end();
        return output;
    }

    public byte[] decompress(int mid, byte[] def)
    {
        if (def == null)
        {
            return null;
        }
        byte[] output = null;
        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(def);
        ByteArrayOutputStream o = new ByteArrayOutputStream(def.length);
        try
        {
            byte[] buf = new byte[1024];
            // Loops until the end of the zlib stream; the output starts with room for the
            // compressed size and grows as the inflated data exceeds it.
            while (!decompresser.finished())
            {
                int i = decompresser.inflate(buf);
                // A truncated stream, or one that needs a preset dictionary, makes no progress.
                if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
                {
                    throw new DataFormatException("incomplete zlib data");
                }
                o.write(buf, 0, i);
            }
            output = o.toByteArray();
        } catch (Exception e)
        {
            DrariRoLog.get(mid).e(TAG, "decompress fail:%s", e.toString());
        } catch (OutOfMemoryError error)
        {
            DrariRoLog.get(mid).e(TAG, "decompress out of memory:%s", error.toString());
        } finally
        {
            try
            {
                o.close();
            } catch (IOException e)
            {
                DrariRoLog.get(mid).e(TAG, "close fail:%s", e.toString());
            }
        }

        decompresser.end();
        return output;
    }
}
