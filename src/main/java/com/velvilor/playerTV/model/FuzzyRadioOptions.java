/*
 * Three-way answer choice: yes, no, or don't know.
 */
package com.velvilor.playerTV.model;

public enum FuzzyRadioOptions {
    Yes,
    No,
    DontKnow
}
