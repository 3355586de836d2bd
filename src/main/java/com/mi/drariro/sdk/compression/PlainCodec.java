/*
 * Declares a class with no members; CodecHolder keeps one shared instance.
 */
package com.mi.drariro.sdk.compression;

public class PlainCodec
{
}
