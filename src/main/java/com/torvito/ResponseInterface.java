package com.torvito;

/**
 * Receives an AdRequest's result on the main thread.
 */
public interface ResponseInterface {
    void onResponse(AdResult result);
}
