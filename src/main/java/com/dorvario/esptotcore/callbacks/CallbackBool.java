package com.dorvario.esptotcore.callbacks;

/**Generic Callback which can pass a boolean
 */
public interface CallbackBool
{
    /**
     * Callback that passes a boolean to the receiver.
     */
    void call(boolean callback);
}
