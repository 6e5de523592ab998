/*
 * EditText that hides and reshows itself on every Back key event seen before the keyboard handles
 * it, while returning the superclass's handled result unchanged.
 */
package com.norrino.edittext;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyPreIme(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Hide and show again so the view is redrawn
            setVisibility(GONE);
            setVisibility(VISIBLE);
        }

        return handled;
    }
}
