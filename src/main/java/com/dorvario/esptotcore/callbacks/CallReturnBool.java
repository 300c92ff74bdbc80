package com.dorvario.esptotcore.callbacks;

/**Generic Callback which returns a boolean value
 */
public interface CallReturnBool
{
    /**
     * Callback whose result the caller uses.
     */
    boolean call();
}
