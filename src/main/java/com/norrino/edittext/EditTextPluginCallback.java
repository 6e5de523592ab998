/*
 * Receives the text, focus and return-key events that the edit text plugin's listeners raise.
 */
package com.norrino.edittext;

public interface EditTextPluginCallback {
    void onTextChanged(String text);
    void onFocusChanged(boolean isFocus);
    void onReturn();
}
