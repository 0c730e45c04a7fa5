package com.belratix.base;

/**
 * Receives one call's callResult on the main thread.
 */
public interface StormApiRequestDelegate {
    void apiCalledWithResult(StormHashMap callResult);
}
