/*
 * Marker interface that adds no members to RequestConfig; BaseSession implements it.
 */
package com.mi.drariro.sdk.session2;

public interface PushConfig extends RequestConfig {
}
