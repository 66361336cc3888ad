/*
 * An IPP exception built from a status and an exception stack, passing null as the superclass's
 * third argument. getTopMostError reports the first stack element, and toString shows the whole
 * stack.
 */
package com.weldezo.is.sleng.ipp;

import org.jetbrains.annotations.NotNull;

public class IppGenericException extends LocalizedIppAccessException {

    public IppGenericException(int status, IppExceptionStackElement[] exceptionStack) {
        super(status, exceptionStack, null);
    }

    public String getTopMostError() {
        // Element 0 is the top of the stack. An empty stack throws ArrayIndexOutOfBoundsException.
        return getExceptionStack()[0].getMessage();
    }

    @Override
    @NotNull
    public String toString() {
        return "IppGenericException{" +
                "exceptionStack='" + getStringExceptionStack() + '\'' +
                '}';
    }
}
