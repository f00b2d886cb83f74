/*
 * Callback contract that reports a final value, a bare completion, or progress values.
 */
package com.zenrifen.nettool.HDsbridge;

public interface CompletionHandler<T> {

    void complete(T retValue);

    void complete();

    void setProgressData(T value);
}
