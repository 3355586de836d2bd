package com.mi.drariro.sdk.session;

/**
 * Marker interface with no members; BaseLink casts its owner to DrariRoClient2.ProxyClient when it
 * needs to call back.
 */
public interface LinkOwner {

}
