/*
 * Places a native single-line text field over the Unity activity and lets Unity drive it. Init
 * builds the field inside a full-screen FrameLayout that is added once to the activity's content,
 * and forwards the field's text, focus and return-key events to an EditTextPluginCallback. The
 * setters post their work to the UI thread, so they run later and in the order called, while
 * GetText and the selection getters read the field directly on the calling thread. Every method
 * after Init uses mEditText, so Init's runnable must have run first, and after Destroy the plugin
 * cannot be used until Init is called again.
 */
package com.norrino.edittext;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class EditTextPlugin {
    /**
     * Created on the UI thread by Init and set to null by Destroy.
     */
    private CustomEditText mEditText;
    /**
     * Static, so one overlay layout is added to the activity and reused by every plugin instance
     * and by later Init calls; Destroy removes only the field.
     */
    private static FrameLayout layout;
    /**
     * Ordinals 0 to 3 are the int values that SetReturnKeyType accepts.
     */
    private enum ReturnButtonType {
        Search, Send, Done, Go
    }

    public void Init(final EditTextPluginCallback callback) {

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {

                mEditText = new CustomEditText(activity);
                mEditText.setBackgroundColor(Color.TRANSPARENT);
                mEditText.setTextColor(Color.BLACK);
                mEditText.setVisibility(View.GONE);
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
                mEditText.setPadding(1, 0, 1, 0);
                mEditText.setSingleLine();
                mEditText.setGravity(Gravity.CENTER_VERTICAL);
                // Starts with the Search action. The no-extract-UI flag keeps the keyboard from
                // replacing the view with a full-screen editor in landscape.
                mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);

                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The four actions that SetReturnKeyType can set all count as return.
                        // Consuming them keeps the default action from also running, while any
                        // other action returns false and gets default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                                || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_GO) {
                            callback.onReturn();
                            return true;
                        }
                        return false;
                    }
                });

                mEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Reports the full current text on each change, including changes made by
                        // SetText.
                        callback.onTextChanged(charSequence.toString());

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    }
                });

                mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        callback.onFocusChanged(hasFocus);
                    }
                });

                if (layout == null) {
                    layout = new FrameLayout(activity);
                    activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    layout.setFocusable(true);
                    layout.setFocusableInTouchMode(true);
                }
                // MATCH_PARENT makes the field fill the overlay; SetMargins later replaces these
                // params to size the field.
                layout.addView(mEditText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
            }
        });
    }


    public void Destroy() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mEditText != null) {
                    // layout stays in the activity, so a later Init adds its field to the same
                    // overlay.
                    layout.removeView(mEditText);
                }
                mEditText = null;
            }
        });
    }

    /**
     * Margins in pixels cut the field out of the full-screen overlay. Example: on a 1080x1920
     * screen, margins (10, 20, 10, 500) give a box from x 10 to 1070 and from y 20 to 1420. The
     * params are built on the calling thread and applied on the UI thread.
     */
    public void SetMargins(final int left, final int top, final int right, final int bottom) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        params.setMargins(left, top, right, bottom);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setLayoutParams(params);
            }
        });
    }

    public void SetTextSize(final float size) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setTextSize(size);
            }
        });
    }

    public void SetFont(final String name, final boolean bold) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // name is a font family name passed to Typeface.create, and the style is either
                // bold or normal.
                Typeface font = Typeface.create(name, bold ? Typeface.BOLD : Typeface.NORMAL);
                mEditText.setTypeface(font);
            }
        });
    }

    public void SetBold(final boolean bold) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reuses the current typeface, so the family set by SetFont is kept and only the
                // weight changes.
                Typeface tf = mEditText.getTypeface();
                mEditText.setTypeface(Typeface.create(tf, bold ? Typeface.BOLD : Typeface.NORMAL));
            }
        });
    }

    public void SetColor(final float r, final float g, final float b, final float a) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Components run from 0 to 1 and are scaled to 0 to 255 with truncation, so 0.5
                // becomes 127.
                mEditText.setTextColor(Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255)));
            }
        });
    }

    public void SetVisibility(final boolean visibility) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (visibility) {
                    mEditText.setEnabled(true);
                    // The overlay layout is enabled and disabled together with the field.
                    layout.setEnabled(true);
                    mEditText.setVisibility(View.VISIBLE);
                } else {
                    mEditText.setEnabled(false);
                    layout.setEnabled(false);
                    mEditText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reads on the calling thread without posting, so text from a SetText call still queued on the
     * UI thread is not seen yet.
     */
    public String GetText() {
        return mEditText.getText().toString();
    }

    public void SetText(final String text) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setText(text);
                // Puts the cursor after the last character, so "abc" gives position 3.
                mEditText.setSelection(text.length());
            }
        });
    }

    public void SetText(final String text, final int position) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setText(text);
                // position must lie between 0 and the length of the text.
                mEditText.setSelection(position);
            }
        });
    }

    public int GetSelectionStart() {
        return mEditText.getSelectionStart();
    }

    public int GetSelectionEnd() {
        return mEditText.getSelectionEnd();
    }

    public void SetReturnKeyType(final int returnType) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int value = EditorInfo.IME_ACTION_SEARCH;
                // returnType is the enum ordinal: 0 Search, 1 Send, 2 Done, 3 Go. Any other value
                // throws an out-of-bounds exception inside the UI runnable.
                ReturnButtonType type = ReturnButtonType.values()[returnType];
                switch (type) {
                    case Search:
                        value = EditorInfo.IME_ACTION_SEARCH;
                        break;
                    case Send:
                        value = EditorInfo.IME_ACTION_SEND;
                        break;
                    case Done:
                        value = EditorInfo.IME_ACTION_DONE;
                        break;
                    case Go:
                        value = EditorInfo.IME_ACTION_GO;
                        break;
                }
                // The no-extract-UI flag set in Init is added again because setImeOptions replaces
                // all options.
                value |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                mEditText.setImeOptions(value);
            }
        });
    }

    public void SetNumeric(final boolean numeric) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the whole input type; TYPE_CLASS_TEXT carries no variation flags, so
                // any earlier ones are dropped.
                mEditText.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
            }
        });
    }

    public void TurnKeyboard(final boolean turn) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (turn) {
                    OpenKeyboard(activity);
                } else {
                    CloseKeyboard(activity);
                }
            }
        });
    }

    void OpenKeyboard(Activity activity) {
        // The field must hold focus for the input method to show a keyboard for it.
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    void CloseKeyboard(Activity activity) {
        // Does nothing when the field lacks focus. Otherwise it hides the keyboard and toggles
        // visibility as CustomEditText does on Back, which leaves the field visible.
        if (mEditText.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            mEditText.setVisibility(View.GONE);
            mEditText.setVisibility(View.VISIBLE);
        }
    }
}
