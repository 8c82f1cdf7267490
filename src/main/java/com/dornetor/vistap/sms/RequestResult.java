package com.dornetor.vistap.sms;

/**
 * Result of an asynchronous HTTP request, filled in by HttpRequestThread.
 */
public class RequestResult
{
    public boolean completed = false;
    public String response = null;
}
