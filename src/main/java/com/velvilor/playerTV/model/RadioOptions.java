/*
 * Two-way answer choice with only yes and no.
 */
package com.velvilor.playerTV.model;

public enum RadioOptions {
    Yes, No
}
