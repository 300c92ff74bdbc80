package com.dorvario.esptotcore.callbacks;

/**Generic Callback which can pass an String
 */
public interface CallbackMsg
{
    /**
     * Callback that passes a String to the receiver.
     */
    void call(String message);
}
