/*
 * Holds one shared instance each of DeflateCodec and PlainCodec.
 */
package com.mi.drariro.sdk.compression;

public class CodecHolder
{
    public static final DeflateCodec zlibCodec = new DeflateCodec();
    public static final PlainCodec plainCodec = new PlainCodec();

}
