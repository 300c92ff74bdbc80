/*
 * Parameterless callback with no return value, for plain notifications.
 */
package com.dorvario.esptotcore.callbacks;

/**Generic Callback
 */
public interface Callback
{
    void call();
}
