/*
 * Gives the two TextWatcher callbacks that fire before and during an edit empty bodies, so a
 * concrete watcher reacts only once the text has changed.
 */
package com.melrarex.android.melrarex.ui.sign;

import android.text.TextWatcher;

/**
 * TextWatcher whose subclasses write only afterTextChanged.
 */
abstract class EditTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
