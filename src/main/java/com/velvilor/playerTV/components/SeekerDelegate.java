package com.velvilor.playerTV.components;

/**
 * Callback that SeekerRunnable calls repeatedly, passing a step from its steps table.
 */
public interface SeekerDelegate {
    void seek(int val);
}
