package com.galririo.common;

import org.junit.Test;

/** The script's arithmetic ('k'): a term ending in an operator is refused. */
public class CalculatorTest {

    @Test(expected = CalculatorException.class)
    public void refusesADanglingMultiply() throws Exception {
        Calculator.evaluate("1+3*");
    }
}
