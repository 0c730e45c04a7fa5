/*
 * Holds what one server call needs: its method name, its parameters, the delegate for its result,
 * and whether it runs synchronously (false unless set).
 */
package com.belratix.base;

/**
 * One queued call to the server.
 */
public class ApiCall {
    public String method;
    public StormHashMap parameters;
    public StormApiRequestDelegate delegate;
    public boolean synchronously;

    public ApiCall(String method, StormHashMap parameters, StormApiRequestDelegate delegate) {
        this.method = method;
        this.parameters = parameters;
        this.delegate = delegate;
    }
}
