package com.belratix.base;

/**
 * Hears every call's callResult on the main thread, before and after the call's own delegate.
 */
public interface StormApiDelegate {
    void willReceiveResult(StormHashMap callResult);

    void didReceiveResult(StormHashMap callResult);
}
