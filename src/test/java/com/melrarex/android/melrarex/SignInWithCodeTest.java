/*
 * Tests for SignInWithCodeActivity, where three four-character fields make up a twelve-character
 * code. The screen is reached from the scanner's type-code button, which returns RESULT_FIRST_USER
 * to the intro screen. A correct code returns the barcode and leads to the homepage, and a wrong
 * one shows a timed error and clears the fields. The tests also cover how focus moves between
 * fields and how the visibility switcher masks the code.
 */
package com.melrarex.android.melrarex;

import android.Manifest;
import android.app.Activity;
import android.support.design.widget.CheckableImageButton;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.melrarex.android.melrarex.ui.BarcodeScannerActivityNew;
import com.melrarex.android.melrarex.ui.homepage.HomepageActivity;
import com.melrarex.android.melrarex.ui.introducing.IntroducingActivity;
import com.melrarex.android.melrarex.ui.sign.SignInWithCodeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInWithCodeTest extends AppTestBase {
    /**
     * Twelve characters, typed as three parts of four.
     */
    private static final String CODE = "ABCDEFGHIJKL";

    /**
     * Appends instead of replacing, then idles so any queued work after the edit runs.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).getText().append(text);
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void typedCodeFromScannerConnects() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The code is marked active, so the typed code connects.
        write("pooldevices/" + CODE + "/active", 1);
        IntroducingActivity intro = openConnectScreen();
        click(intro, R.id.btn_scan);

        // no camera here: the detector is not operational, and typing the code is the way on
        ShadowActivity.IntentForResult scan = shadowOf(intro).getNextStartedActivityForResult();
        BarcodeScannerActivityNew scanner = follow(BarcodeScannerActivityNew.class);
        // The type-code button finishes the scanner with RESULT_FIRST_USER; the intro screen gets
        // it with no data and opens the code screen.
        click(scanner, R.id.btn_type_code);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(scanner).getResultCode());
        shadowOf(intro).receiveResult(scan.intent, Activity.RESULT_FIRST_USER, null);
        ShadowActivity.IntentForResult signIn = shadowOf(intro).getNextStartedActivityForResult();
        SignInWithCodeActivity codeScreen = follow(SignInWithCodeActivity.class);
        type(codeScreen, R.id.et_first, "ABCD");
        type(codeScreen, R.id.et_second, "EFGH");
        type(codeScreen, R.id.et_third, "IJKL");

        // Filling the third field finishes the screen with the three parts joined: ABCD + EFGH +
        // IJKL gives CODE.
        assertTrue(codeScreen.isFinishing());
        assertEquals(CODE, shadowOf(codeScreen).getResultIntent().getStringExtra("barcode"));
        shadowOf(intro).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(codeScreen).getResultIntent());
        idle();
        nextStarted(HomepageActivity.class);
    }

    @Test
    public void wrongCodeShowsErrorForThreeSecondsAndClearsFields() {
        SignInWithCodeActivity codeScreen = launch(SignInWithCodeActivity.class);

        type(codeScreen, R.id.et_first, "WXYZ");
        type(codeScreen, R.id.et_second, "WXYZ");
        type(codeScreen, R.id.et_third, "WXYZ");

        assertFalse(codeScreen.isFinishing());
        assertTrue(visible(codeScreen.findViewById(R.id.tv_incorrect_code)));
        assertFalse(visible(codeScreen.findViewById(R.id.fl_progressBar)));
        // All three fields are cleared, and focus returns to the first one.
        for (int id : new int[]{R.id.et_first, R.id.et_second, R.id.et_third}) {
            assertEquals("", text(codeScreen, id));
        }
        assertTrue(codeScreen.findViewById(R.id.et_first).hasFocus());
        // Toggling the switcher does not take focus from the first field.
        click(codeScreen, R.id.iv_pass_visability_switcher);
        assertTrue(codeScreen.findViewById(R.id.et_first).hasFocus());
        // The error hides after 3000 ms.
        idleFor(3000);
        assertFalse(visible(codeScreen.findViewById(R.id.tv_incorrect_code)));
    }

    @Test
    public void fieldsPassFocusOnAndBack() {
        SignInWithCodeActivity codeScreen = launch(SignInWithCodeActivity.class);

        // Only four characters stay in the first field; the fifth, E, moves into the second field
        // along with focus.
        type(codeScreen, R.id.et_first, "ABCDE");
        assertEquals("ABCD", text(codeScreen, R.id.et_first));
        assertEquals("E", text(codeScreen, R.id.et_second));
        assertTrue(codeScreen.findViewById(R.id.et_second).hasFocus());
        assertFalse(codeScreen.findViewById(R.id.et_first).isFocusableInTouchMode());

        ((EditText) codeScreen.findViewById(R.id.et_second)).getText().clear();
        idle();
        assertTrue(codeScreen.findViewById(R.id.et_first).hasFocus());

        type(codeScreen, R.id.et_second, "EFGH");
        assertTrue(codeScreen.findViewById(R.id.et_third).hasFocus());
    }

    @Test
    public void aFifthCharacterMovesOnAndCountsOnce() {
        write("pooldevices/" + CODE + "/active", 1);

        // The overflow character may come from the first or the second field, but it is counted
        // once either way. For example, ABCD|E followed by FGH makes EFGH, so the result is still
        // exactly CODE.
        for (String[] parts : new String[][]{{"ABCDE", "FGH", "IJKL"}, {"ABCD", "EFGHI", "JKL"}}) {
            SignInWithCodeActivity codeScreen = launch(SignInWithCodeActivity.class);
            type(codeScreen, R.id.et_first, parts[0]);
            type(codeScreen, R.id.et_second, parts[1]);
            type(codeScreen, R.id.et_third, parts[2]);

            assertTrue(codeScreen.isFinishing());
            assertEquals(CODE, shadowOf(codeScreen).getResultIntent().getStringExtra("barcode"));
        }
    }

    @Test
    public void switcherShowsAndHidesTheCode() {
        SignInWithCodeActivity codeScreen = launch(SignInWithCodeActivity.class);
        CheckableImageButton switcher = codeScreen.findViewById(R.id.iv_pass_visability_switcher);
        EditText first = codeScreen.findViewById(R.id.et_first);
        type(codeScreen, R.id.et_first, "AB");
        boolean shownAtStart = switcher.isChecked();

        click(codeScreen, R.id.iv_pass_visability_switcher);

        assertNotEquals(shownAtStart, switcher.isChecked());
        // When the switcher is checked, the code is shown in plain text; when it is unchecked, the
        // password masking is applied. The typed text itself never changes.
        assertEquals(shownAtStart, first.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("AB", first.getText().toString());
        click(codeScreen, R.id.iv_pass_visability_switcher);
        assertEquals(shownAtStart, switcher.isChecked());
        assertNotEquals(shownAtStart, first.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
