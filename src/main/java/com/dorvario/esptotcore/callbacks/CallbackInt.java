package com.dorvario.esptotcore.callbacks;

/**Generic Callback which can pass an int
 */
public interface CallbackInt
{
    /**
     * Callback that passes an int to the receiver.
     */
    void call(int callback);
}
