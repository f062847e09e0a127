/*
 * Checks the SkyEngCalc_Util string helpers behind the keypad: brackets, points and percent go in
 * only where they fit, cutting back the last token or number, comma grouping and zero trimming,
 * the digit limits, hex conversion, and the stored input and output buffers. It runs on
 * Robolectric because the buffer accessors take a Context.
 */
package com.almero.app.aotcalculator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyEngCalcUtilTest {
    final SkyEngCalc_Util util = new SkyEngCalc_Util();

    @Test
    public void editsFormatsAndKeepsTheBuffers() {
        // A lone "0" is replaced by the bracket instead of becoming "0(".
        assertEquals("(", util.input_Left_Bracket("0"));
        // Closing after "3." drops the dangling point, so "(3." gives "(3)".
        assertEquals("(3)", util.input_Right_Bracket("(3."));
        assertEquals("1.5+2.", util.inputPointString("1.5+2"));
        // cutBackString removes the whole "sin(" token at once, not one character.
        assertEquals("2+", util.cutBackString("2+sin("));
        assertEquals("1,234+5,678.25", util.addComma("1234+5678.25", 0));

        Context context = RuntimeEnvironment.getApplication();
        SkyEngCalc_Util.setInputData(context, "1+2");
        SkyEngCalc_Util.setOutputData(context, "3");
        assertEquals("1+2", SkyEngCalc_Util.getInputData(context));
        assertEquals("3", SkyEngCalc_Util.getOutputData(context));
    }

    @Test
    public void bracketsAndPointsOnlyWhereTheyFit() {
        // A left bracket right after a number is refused, while after "(-" another one opens.
        assertEquals("12", util.input_Left_Bracket("12"));
        assertEquals("1+(-(", util.input_Left_Bracket("1+(-"));
        assertEquals("5+", util.input_Right_Bracket("5+"));
        // A right bracket goes in only while a left one is still open and the text does not end in
        // an operator.
        assertEquals("(2+3)", util.input_Right_Bracket("(2+3)"));
        assertEquals("1.5", util.inputPointString("1.5"));
        assertEquals("3", util.cutBackString("3^("));
        assertEquals("12+", util.cutBackNum("12+3.5"));
        assertEquals("3.5", util.getLastNum("12+3.5"));
    }

    @Test
    public void percentBecomesAFraction() {
        assertEquals("5%", util.inputPercentString("5."));
        // Percent becomes a fraction with thirteen decimal places: 10% becomes 0.1000000000000.
        assertEquals("2+0.1000000000000×3", util.convertPercentString("2+10%×3"));

        Locale locale = Locale.getDefault();
        // Under a locale with a comma decimal separator, the output still uses a point.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("0.5000000000000", util.convertPercentString("50%"));
            assertEquals("0.0000001234", util.delStrZero("0.0000001234"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void delStrZeroAndAddComma() {
        assertEquals("2.5", util.delStrZero("2.5000"));
        assertEquals("-3", util.delStrZero("-3.000"));
        assertEquals("0.0000001234", util.delStrZero("0.0000001234"));
        // This long value is rounded to one decimal place.
        assertEquals("1234567890123.5", util.delStrZero("1234567890123.456"));
        assertEquals("Error", util.delStrZero("abc"));
        assertEquals("∞", util.delStrZero("∞"));
        assertEquals("∞", util.addComma("∞", 0));
        // Hex mode gets no grouping commas.
        assertEquals("12345", util.addComma("12345", SkyEngCalc_Value.CALC_HEX_MODE));
    }

    @Test
    public void decimalAndHexLimits() {
        // Fifteen digits fit and sixteen do not, and a minus sign does not count; in hex mode
        // thirteen characters are already too many.
        assertTrue(util.checkLimitLen("123456789012345", 0));
        assertFalse(util.checkLimitLen("1234567890123456", 0));
        assertTrue(util.checkLimitLen("-123456789012345", 0));
        assertFalse(util.checkLimitLen("1234567890123", SkyEngCalc_Value.CALC_HEX_MODE));
        // 281474976710655 is 16^12−1, twelve hex Fs, and is accepted; one more gives Error.
        assertEquals("FFFFFFFFFFFF", util.getDecToHex("281474976710655"));
        assertEquals("Error", util.getDecToHex("281474976710656"));
        // The fraction is dropped before converting: -26.9 becomes -26, which is -1A.
        assertEquals("-1A", util.getDecToHex("-26.9"));
        assertEquals("-31", util.getHexToDec("-1F"));
    }
}
