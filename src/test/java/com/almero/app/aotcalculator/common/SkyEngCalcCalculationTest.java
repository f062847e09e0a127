/*
 * Checks SkyEngCalc_Calculation on plain strings of the calculator's symbols (× ÷ π √ ! CUBE ex
 * ln). Integer results come back with no decimal part and function results as doubles such as
 * "1.0". Failures come back as the strings "∞", "Error" or "OverNum", not as exceptions. It also
 * covers hex and decimal conversion of input strings.
 */
package com.almero.app.aotcalculator.common;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class SkyEngCalcCalculationTest {
    final SkyEngCalc_Calculation calc = new SkyEngCalc_Calculation();

    /** A result as a plain number, without the 300 places a division keeps. */
    String num(String expression) {
        // The result is parsed and stripped of trailing zeros, so 8÷2÷2 compares as "2".
        return new BigDecimal(calc.resultCalculation(expression)).stripTrailingZeros().toPlainString();
    }

    @Test
    public void calculatesExpressionsFunctionsAndHex() {
        // × binds tighter than +, so 2+3×4 is 14.
        assertEquals("14", calc.resultCalculation("2+3×4"));
        assertEquals("1024.0", calc.resultCalculation("2^10"));
        assertEquals("6.2831853071796", calc.resultCalculation("2×π"));
        assertEquals("1.0", calc.resultCalculation("sin(90)"));
        assertEquals("3.0", calc.resultCalculation("√(9)"));
        assertEquals("120", calc.resultCalculation("(5)!"));
        assertEquals("27", calc.resultCalculation("(3)CUBE"));
        assertEquals("255+1", calc.convertHexToDecInputString("FF+1"));
        assertEquals("FF", calc.convertDecToHexInputString("255"));
    }

    @Test
    public void precedenceBracketsAndUnaryMinus() {
        assertEquals("7", calc.resultCalculation("1+2×3"));
        assertEquals("9", calc.resultCalculation("(1+2)×3"));
        // Subtraction groups from the left: (10-4)-3 is 3, not 10-(4-3)=9.
        assertEquals("3", calc.resultCalculation("10-4-3"));
        assertEquals("2", num("8÷2÷2"));
        assertEquals("6", calc.resultCalculation("-3×(-2)"));
        assertEquals("-1", calc.resultCalculation("2×(1-(3-1))+1"));
    }

    @Test
    public void divisionByZeroAndFunctionErrors() {
        assertEquals("∞", calc.resultCalculation("5÷0"));
        assertEquals("Error", calc.resultCalculation("0÷0"));
        assertEquals("Error", calc.resultCalculation("ln(0)"));
        // Factorial takes only whole numbers; 5! fits, while 41! and ex(41) are out of range.
        assertEquals("Error", calc.resultCalculation("(2.5)!"));
        assertEquals("OverNum", calc.resultCalculation("(41)!"));
        assertEquals("OverNum", calc.resultCalculation("ex(41)"));
        assertEquals("Error", calc.resultCalculation("2+"));
    }
}
