/*
 * Empty interface that BaseLink implements. It declares no methods.
 */
package com.mi.drariro.sdk.session;

public interface LinkContract {
}
