/*
 * Splits a twelve-character code across three four-character text fields, moving focus forward as
 * each field fills and back as one empties, then hands the joined code to a BarcodeValidator. Text
 * watchers installed by setWatchers drive these focus moves and build the shared barcode string,
 * while the focus field records which field should be active. Toggling visibility rewrites each
 * field's text, which fires those watchers again, so the focus is saved and restored around it.
 * The validator reports back through onComplete, which forwards the code or null to the listener
 * and clears the fields on failure.
 */
package com.melrarex.android.melrarex.ui.sign;

import android.annotation.SuppressLint;
import android.support.design.widget.CheckableImageButton;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;

import com.melrarex.android.melrarex.utils.BarcodeValidator;

public class PasswordManager implements
        View.OnClickListener,
        BarcodeValidator.OnValidationCompletedListener {

    public static final String TAG = "PasswordManager";

    /**
     * Names the field that should take input; the watchers update it, and NONE means all three
     * fields are full and validation has started.
     */
    private PasswordEditTextFocus focus;

    private TextInputEditText firstEditText, secondEditText, thirdEditText;
    private final CheckableImageButton ibShowPassSwitcher;

    /**
     * True while the fields show plain text. The constructor's first toggle starts from false, so
     * the fields begin unmasked and this flag becomes true.
     */
    private boolean passwordVisible;

    private OnPasswordValidationListener passwordValidationListener;
    private BarcodeValidator barcodeValidator;

    /**
     * The code built so far. The first watcher assigns its four characters and the other two
     * append theirs, so typing ABCD, EFGH and IJKL yields ABCDEFGHIJKL for validation.
     */
    private String barcode;

    @SuppressLint({"ClickableViewAccessibility", "RestrictedApi"})
    PasswordManager(TextInputEditText firstEditText,
                    TextInputEditText secondEditText,
                    TextInputEditText thirdEditText,
                    CheckableImageButton iv_pass_visability_switcher,
                    OnPasswordValidationListener passwordValidationListener) {

        Log.d(TAG, "PasswordManager: ");

        this.firstEditText = firstEditText;
        this.secondEditText = secondEditText;
        this.thirdEditText = thirdEditText;
        this.ibShowPassSwitcher = iv_pass_visability_switcher;
        this.passwordValidationListener = passwordValidationListener;

        // Installs the watchers and locks the second and third fields before the toggle below,
        // because the toggle's setText calls run through those watchers.
        setWatchers(firstEditText, secondEditText, thirdEditText, passwordValidationListener);
        // The switcher's checked state flips together with the text masking so the two stay in
        // step; this first flip makes the fields show plain text.
        iv_pass_visability_switcher.toggle();
        togglePasswordViewState();

    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onClick(View v) {
        // Each tap flips the button and the masking of all three fields in one step.
        ibShowPassSwitcher.toggle();
        togglePasswordViewState();
    }

    /**
     * Applies masking when passwordVisible is true and plain text otherwise, then sets the same
     * text again. For a full first field, that setText would make the watcher switch focus to
     * ON_SECOND, which the saved value undoes.
     */
    private void togglePassVisibility(TextInputEditText editText) {
        // setText triggers the watchers, so the current focus is restored afterwards
        if (passwordVisible) {
            String currentText = editText.getText().toString();
            PasswordEditTextFocus currentFocus = focus;
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editText.setText(currentText);
            focus = currentFocus;
        } else {
            String currentText = editText.getText().toString();
            PasswordEditTextFocus currentFocus = focus;
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            editText.setText(currentText);
            focus = currentFocus;
        }
    }

    /**
     * Toggles the three fields in order, then activates whichever field the saved focus names,
     * with the cursor at its end, and only then flips the flag. During the toggles an empty third
     * field's watcher, for example, unlocks the second field and sets ON_SECOND.
     */
    private void togglePasswordViewState() {
        togglePassVisibility(firstEditText);
        togglePassVisibility(secondEditText);
        togglePassVisibility(thirdEditText);

        switch (focus) {
            case ON_FIRST:
                firstEditText.setSelection(firstEditText.getText().length());
                activateEditText(firstEditText);
                // the third field's emptied watcher has just unlocked the second
                secondEditText.setFocusableInTouchMode(false);
                break;
            case ON_SECOND:
                secondEditText.setSelection(secondEditText.getText().length());
                activateEditText(secondEditText);
                break;
            case ON_THIRD:
                thirdEditText.setSelection(thirdEditText.getText().length());
                activateEditText(thirdEditText);
                break;
            // All fields are full and validation is under way, so no field is activated.
            case NONE:
                break;
        }

        passwordVisible = !passwordVisible;
    }

    /**
     * BarcodeValidator calls this after validate. Success passes the built barcode on; failure
     * passes null and starts entry over.
     */
    @Override
    public void onComplete(boolean result, BarcodeValidator.BarcodeError error) {
        if (result) {
            passwordValidationListener.isValid(barcode);
        } else {
            passwordValidationListener.isValid(null);
            resetPasswordManager();
        }
    }

    /**
     * Clearing the second and third fields fires their emptied watchers, which move focus and
     * unlock fields; the steps after the clearing undo that, so entry restarts with only the first
     * field open. The barcode is not reset here because the first watcher assigns it afresh at
     * four characters.
     */
    private void resetPasswordManager() {
        firstEditText.setText("");

        secondEditText.setText("");
        thirdEditText.setText("");

        focus = PasswordEditTextFocus.ON_FIRST;
        secondEditText.setFocusableInTouchMode(false);
        thirdEditText.setFocusableInTouchMode(false);

        activateEditText(firstEditText);
    }

    /**
     * Starts with focus on the first field and the other two not touch-focusable, so input can
     * only begin there. Each watcher locks its own field and unlocks the next one as its field
     * fills.
     */
    private void setWatchers(TextInputEditText firstEditText,
                             TextInputEditText secondEditText,
                             TextInputEditText thirdEditText,
                             OnPasswordValidationListener passwordValidationListener) {

        focus = PasswordEditTextFocus.ON_FIRST;

        secondEditText.setFocusableInTouchMode(false);
        thirdEditText.setFocusableInTouchMode(false);

        EditTextWatcher firstTextWatcher = new EditTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // A full first field locks itself and unlocks the second. It assigns rather than
                // appends, which restarts the code.
                if (s.length() == 4) {
                    focus = PasswordEditTextFocus.ON_SECOND;
                    activateEditText(secondEditText);
                    firstEditText.setFocusableInTouchMode(false);
                    barcode = s.toString();
                }

                // an extra character moves over into the next field
                if (s.length() == 5) {

                    focus = PasswordEditTextFocus.ON_SECOND;
                    // Trimming the field back to four characters re-enters this watcher through
                    // the length-4 branch above, which already moves focus and sets barcode.
                    firstEditText.setText(s.toString().substring(0, s.length() - 1));
                    firstEditText.setFocusableInTouchMode(false);

                    activateEditText(secondEditText);
                    // The moved character becomes the second field's only character, with the
                    // cursor after it; a length of one triggers no branch of that field's watcher.
                    secondEditText.setText(String.valueOf(s.charAt(s.length() - 1)));
                    secondEditText.setSelection(1);

                    barcode = firstEditText.getText().toString();
                }
            }
        };

        EditTextWatcher secondTextWatcher = new EditTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Appends the second part to the first, for example ABCD plus EFGH gives ABCDEFGH.
                if (s.length() == 4) {
                    focus = PasswordEditTextFocus.ON_THIRD;
                    activateEditText(thirdEditText);
                    secondEditText.setFocusableInTouchMode(false);
                    barcode += s.toString();
                }

                // emptied field hands focus back to the previous one
                if (s.length() == 0) {
                    focus = PasswordEditTextFocus.ON_FIRST;
                    activateEditText(firstEditText);
                    secondEditText.setFocusableInTouchMode(false);
                    firstEditText.setSelection(firstEditText.getText().length());
                }

                if (s.length() == 5) {

                    focus = PasswordEditTextFocus.ON_THIRD;
                    secondEditText.setText(s.toString().substring(0, s.length() - 1));
                    secondEditText.setFocusableInTouchMode(false);

                    activateEditText(thirdEditText);

                    thirdEditText.setText(String.valueOf(s.charAt(s.length() - 1)));
                    thirdEditText.setSelection(1);

                    // The re-entry through the length-4 branch has already appended this part, so
                    // the code so far is joined afresh from the two fields.
                    barcode = firstEditText.getText().toString() + secondEditText.getText().toString();
                }

            }
        };

        EditTextWatcher thirdTextWatcher = new EditTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The last part completes the twelve characters. This object is passed as the
                // validator's completion listener, and the host is told that validation has
                // started.
                if (s.length() == 4) {
                    focus = PasswordEditTextFocus.NONE;

                    barcode += s.toString();

                    barcodeValidator = new BarcodeValidator(barcode);
                    barcodeValidator.validate(PasswordManager.this);
                    passwordValidationListener.validationStarted();
                }

                // Emptying the third field steps back to the second field, with the cursor at its
                // end, and locks the third field again.
                if (s.length() == 0) {
                    activateEditText(secondEditText);
                    thirdEditText.setFocusableInTouchMode(false);
                    focus = PasswordEditTextFocus.ON_SECOND;
                    secondEditText.setSelection(secondEditText.getText().length());
                }

            }
        };

        firstEditText.addTextChangedListener(firstTextWatcher);
        secondEditText.addTextChangedListener(secondTextWatcher);
        thirdEditText.addTextChangedListener(thirdTextWatcher);
    }

    /**
     * Touch focus is unlocked before requestFocus because a view that is not focusable in touch
     * mode cannot take focus while the device is in touch mode.
     */
    private void activateEditText(TextInputEditText editText) {
        editText.setFocusableInTouchMode(true);
        editText.setCursorVisible(true);
        editText.requestFocus();
    }

    private enum PasswordEditTextFocus {
        NONE,
        ON_FIRST,
        ON_SECOND,
        ON_THIRD
    }

    /**
     * Host callbacks: validationStarted fires when the third field fills, then isValid gets the
     * code on success or null on failure.
     */
    interface OnPasswordValidationListener {
        void validationStarted();
        void isValid(String barcode);
    }

}
