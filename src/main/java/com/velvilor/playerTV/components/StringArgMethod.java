/*
 * Callback interface whose act method receives one String argument.
 */
package com.velvilor.playerTV.components;

public interface StringArgMethod {

    void act(String arg);
}
