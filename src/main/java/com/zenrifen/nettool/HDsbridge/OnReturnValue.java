/*
 * Single-method callback that hands over a typed return value.
 */
package com.zenrifen.nettool.HDsbridge;

public interface OnReturnValue<T> {

    void onValue(T retValue);
}
