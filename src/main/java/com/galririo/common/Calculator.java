package com.galririo.common;

import java.util.Stack;

/**
 * <p> Mathematical Calculator to evaluate "+,-,*,/" operators.</p>
 */
public final class Calculator {

    private static String MULTIPLY_OP = "*";
    private static String DIVIDE_OP = "/";
    private static String ADD_OP = "+";
    private static String SUBTRACT_OP = "-";
    private static int precision = 7;
    private static int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000};

    /**
     * Evaluates '+' and '-' strictly left to right over terms, and each term goes through
     * evaluateTerm, so '*' and '/' bind tighter. Every '+' or '-' counts as a binary operator, so
     * "-3" or "1e-5" throws. An empty string returns 0; a blank one throws.
     */
    public static double evaluate(String exp) throws CalculatorException {
        Stack operands = new Stack();
        Stack operators = new Stack();
        int index = 0;
        int pos = -1;
        String op = null;
        int plusPos = exp.indexOf(ADD_OP, index);
        int minusPos = exp.indexOf(SUBTRACT_OP, index);
        if ((plusPos > -1) && (minusPos > -1)) {
            // Takes whichever operator occurs first; op uses the same comparison, so pos and op
            // always point at the same character.
            pos = (plusPos > minusPos) ? minusPos : plusPos;
            op = (plusPos > minusPos) ? SUBTRACT_OP : ADD_OP;
        } else if ((plusPos == -1) && (minusPos >= 0)) {
            pos = minusPos;
            op = SUBTRACT_OP;
        } else if ((minusPos == -1) && (plusPos >= 0)) {
            pos = plusPos;
            op = ADD_OP;
        }

        while (pos > -1) {
            String val = exp.substring(index, pos).trim();
            if (val.length() == 0) {
                throw new CalculatorException("Empty value at index " + index);
            }
            operands.push(val);
            operators.push(op);

            // Operators are one character long, so the next operand starts right after pos.
            index = pos + op.length();
            plusPos = exp.indexOf(ADD_OP, index);
            minusPos = exp.indexOf(SUBTRACT_OP, index);
            if ((plusPos > -1) && (minusPos > -1)) {
                pos = (plusPos > minusPos) ? minusPos : plusPos;
                op = (plusPos > minusPos) ? SUBTRACT_OP : ADD_OP;
            } else if ((plusPos == -1) && (minusPos >= 0)) {
                pos = minusPos;
                op = SUBTRACT_OP;
            } else if ((minusPos == -1) && (plusPos >= 0)) {
                pos = plusPos;
                op = ADD_OP;
            } else {
                pos = -1;
            }
        }
        // When the text ends right after an operator, as in "1+", index equals the length and the
        // second branch throws because op still holds that operator.
        if (index < exp.length() && pos == -1) {
            String val = exp.substring(index, exp.length()).trim();
            if (val.length() == 0) {
                throw new CalculatorException("Empty value at index " + index);
            }
            operands.push(val);
        } else if (op != null) {
            throw new CalculatorException("Empty value at index " + index);
        }
        // Popping both stacks into new ones reverses them, so the first term and first operator
        // end up on top and the fold below runs left to right.
        Stack operandVals = new Stack();
        Stack operandOps = new Stack();
        while (!operands.empty()) {
            String val = (String) operands.pop();
            operandVals.push(new Double(evaluateTerm(val)));
            if (!operators.empty()) {
                operandOps.push(operators.pop());
            }
        }

        double result = 0;
        double val = 0;
        String oper = null;
        // A left fold with one more operand than operators: "10-2-3" gives 10, then 8, then 5,
        // never 10-(2-3).
        while (!operandVals.empty()) {
            val = ((Double) operandVals.pop()).doubleValue();
            if (oper == null) {
                result = val;
            } else {
                if (oper.equals(ADD_OP)) {
                    result += val;
                } else if (oper.equals(SUBTRACT_OP)) {
                    result -= val;
                }
            }
            if (!operandOps.empty()) {
                oper = ((String) operandOps.pop());
            }
        }

        return roundTo(result, precision);
    }

    // Evaluates terms that contain "*" or "/" operators, or any combination
    private static double evaluateTerm(String exp) throws CalculatorException {
        Stack operands = new Stack();
        Stack operators = new Stack();
        int index = 0;
        int pos = -1;
        String op = null;
        int multPos = exp.indexOf(MULTIPLY_OP, index);
        int divPos = exp.indexOf(DIVIDE_OP, index);
        if ((multPos > -1) && (divPos > -1)) {
            pos = (multPos > divPos) ? divPos : multPos;
            op = (multPos > divPos) ? DIVIDE_OP : MULTIPLY_OP;
        } else if ((multPos == -1) && (divPos >= 0)) {
            pos = divPos;
            op = DIVIDE_OP;
        } else if ((divPos == -1) && (multPos >= 0)) {
            pos = multPos;
            op = MULTIPLY_OP;
        }
        // Operands are boxed in Double because Stack holds objects.
        while (pos > -1) {
            String val = exp.substring(index, pos).trim();
            if (val.length() == 0) {
                throw new CalculatorException("Empty value at index " + index + " for exp \"" + exp + "\"");
            }

            // Text that is not a number is reported as CalculatorException, never as
            // NumberFormatException.
            try {
                operands.push(new Double(Double.parseDouble(val)));
            } catch (NumberFormatException e) {
                throw new CalculatorException("Invalid number at index " + index + " for " + val);
            }
            operators.push(op);

            index = pos + op.length();
            multPos = exp.indexOf(MULTIPLY_OP, index);
            divPos = exp.indexOf(DIVIDE_OP, index);
            if ((multPos > -1) && (divPos > -1)) {
                pos = (multPos > divPos) ? divPos : multPos;
                op = (multPos > divPos) ? DIVIDE_OP : MULTIPLY_OP;
            } else if ((multPos == -1) && (divPos >= 0)) {
                pos = divPos;
                op = DIVIDE_OP;
            } else if ((divPos == -1) && (multPos >= 0)) {
                pos = multPos;
                op = MULTIPLY_OP;
            } else {
                pos = -1;
            }
        }

        // As in evaluate, op still holds the last operator, so "3*" throws below.
        if (index < exp.length() && pos == -1) {
            String val = exp.substring(index, exp.length()).trim();
            if (val.length() == 0) {
                throw new CalculatorException("Empty value at " + index + " in " + exp);
            }
            try {
                operands.push(new Double(Double.parseDouble(val)));
            } catch (NumberFormatException e) {
                throw new CalculatorException("Invalid number at index " + index + " for " + val);
            }
        } else if (op != null) {
            throw new CalculatorException("Empty value at index " + index);
        }

        // Reverse the stacks so the terms are evaluated from left to right
        Stack operandVals = reverseStack(operands);
        Stack operandOps = reverseStack(operators);
        double result = 1;
        double val = 0;
        String oper = null;
        while (!operandVals.empty()) {
            val = ((Double) operandVals.pop()).doubleValue();
            if (oper == null) {
                result = val;
            } else {
                if (oper.equals(MULTIPLY_OP)) {
                    result *= val;
                } else if (oper.equals(DIVIDE_OP)) {
                    // Dividing by zero follows IEEE rules and yields Infinity or NaN rather than
                    // throwing.
                    result /= val;
                }
            }
            if (!operandOps.empty()) {
                oper = ((String) operandOps.pop());
            }
        }

        return result;
    }

    /**
     * Empties the given stack; the returned one holds the same items in reverse order.
     */
    private static Stack reverseStack(Stack stack) {
        Stack reversed = new Stack();
        while (!stack.empty()) {
            reversed.push(stack.pop());
        }
        return reversed;
    }

    /**
     * Scales by powersOfTen[decimalPos - 1], so the default precision 7 keeps six decimals:
     * 2.3456789 becomes 2345678.9, then 2345679, then 2.345679. Halves round toward positive
     * infinity, so -2.5 becomes -2. Any decimalPos above the table length is clamped to 7.
     */
    private static double roundTo(double value, int decimalPos) {
        // Zero, including -0.0, is returned without scaling.
        if (value == 0) {
            return value;
        }
        if (decimalPos > powersOfTen.length) {
            decimalPos = powersOfTen.length;
        }
        if (decimalPos < 0) {
            decimalPos = 0;
        }
        value = value * powersOfTen[decimalPos - 1];
        double rounded = Math.floor(value + .5);
        rounded = rounded / powersOfTen[decimalPos - 1];
        return rounded;
    }
}
