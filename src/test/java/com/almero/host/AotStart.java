package com.almero.host;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: boots the AOT system on Robolectric through the host stand-in, taps the entry
 * window's button, chooses the calculator in the picker and prints what is on screen after each
 * step. Run it with: mvn test -Dtest=AotStart
 */
@RunWith(RobolectricTestRunner.class)
public class AotStart {
    @Test
    public void start() {
        AotScreen.boot();
        print("After systemReady");

        AotScreen.tap(AotScreen.findButton("AOT"));
        print("After a tap on the entry window's button");

        AotScreen.findButton("Calculator").performClick();
        AotScreen.idle();
        print("After choosing the calculator in the picker");
    }

    public static void print(String step) {
        System.out.println("== " + step);
        for (Dialog dialog : AotScreen.shownDialogs()) {
            System.out.println("window \"" + dialog.getWindow().getAttributes().getTitle() + "\":");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
