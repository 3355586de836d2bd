/*
 * Pulls one value out of a text asset whose file name comes from the app's manifest meta-data.
 * extractValue drives the flow: readAssetText resolves the name through getMetaDataString, opens
 * the asset and passes the stream to readStream, which returns the whole text. extractValue then
 * scans that text for the key token and cuts out the value after it. Nothing is cached, so each
 * call rereads the asset.
 */
package com.ad.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class AssetConfigReader {
    // Reads the asset file name from the application's meta-data; empty on any failure.
    private static String getMetaDataString(Context context) {
        try {
            return
                    context.getPackageManager().getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA
                    ).metaData.getString(
                            com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("c182c717f3f413")
                    );
        } catch (Exception e) {
            // Any failure lands here, including absent meta-data, where the getString call on a
            // null bundle throws.
            return "";
        }
    }

    private static String readAssetText(Context context) {
        AssetManager assets = context.getAssets();
        InputStream is = null;
        try {
            is = assets.open(getMetaDataString(context));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readStream(is);
    }

    // Finds the quoted key in the asset text and returns the value that follows it, without surrounding quotes.
    public static String extractValue(Context context, String key) {
        // The key is wrapped on both sides by the same decoded token, so only a delimited
        // occurrence matches.
        String keyToken = com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("80") + key + com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("80");
        String text = readAssetText(context);
        String value = null;

        int startIndex = text.indexOf(keyToken);
        // A match at index 0, or no match at all, leaves value null, and null is returned.
        if (startIndex > 0) {
            // The value begins one character past the first separator token found at or after the
            // key.
            int valueStart = text.indexOf(com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("98"), startIndex) + 1;
            int nextComma = text.indexOf(com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("8e"), startIndex);
            int nextRightBrace = text.indexOf(com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("df"), startIndex);

            if (nextComma < 0) nextComma = text.length();
            // The value ends at the earlier terminator, with nextComma taken as the text length
            // when absent; e.g. key at 10, separator at 14, nextComma 20, nextRightBrace 25 gives
            // substring(15, 20).
            int valueEnd = Math.min(nextComma, nextRightBrace);
            value = text.substring(valueStart, valueEnd);

            // At most one wrapping token is stripped from each end; inner ones stay.
            if (value.startsWith(com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("80"))) {
                value = value.substring(1);
            }
            if (value.endsWith(com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("80"))) {
                value = value.substring(0, value.length() - 1);
            }
        }
        return value;
    }

    private static String readStream(InputStream is) {
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(is, com.xiaomi.aaaOaaaaaOo.aaaaOaaaaaao("d799cf5ca2"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader br = new BufferedReader(isr);
        String line;
        StringBuffer sb = new StringBuffer("");
        try {
            // Each line gets a newline back, so non-empty text ends with one; an IOException
            // midway keeps what was read and skips close.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
