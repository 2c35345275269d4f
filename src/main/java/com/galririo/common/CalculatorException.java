package com.galririo.common;

/**
 * Checked exception for empty operands, trailing operators or unparsable numbers.
 */
public final class CalculatorException extends Exception {

    public CalculatorException() {
    }

    public CalculatorException(String message) {
        super(message);
    }
}
