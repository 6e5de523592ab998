/*
 * Tests the native text-field plug-in through the calls a game script makes, reading the Android
 * views behind it by reflection on the plug-in's private static overlay. Each test nulls that
 * overlay and builds a new activity, so the first field shown creates a new full-screen
 * FrameLayout on top of the content view. Fields join that overlay as children in creation order,
 * which field(index) relies on. Callback events are recorded as strings in one list, so a test can
 * assert both which events fired and their order.
 */
package com.norrino.edittext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

/** The native text field as a game's script drives it. */
@RunWith(RobolectricTestRunner.class)
public class EditTextPluginTest {
    private Activity activity;
    /**
     * Entries read "text ...", "focus ..." or "return", in the order the callback receives them.
     */
    private final List<String> events = new ArrayList<>();
    private final EditTextPluginCallback callback = new EditTextPluginCallback() {
        public void onTextChanged(String text) { events.add("text " + text); }
        public void onFocusChanged(boolean isFocus) { events.add("focus " + isFocus); }
        public void onReturn() { events.add("return"); }
    };

    @Before
    public void startActivity() throws Exception {
        // The static overlay would otherwise still belong to an earlier test's activity. Nulling
        // it makes the first shown field build a new one here.
        overlayField().set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Creates a plug-in, initialises it with the recording callback, then shows it. After this
     * call its field is a child of the overlay.
     */
    private EditTextPlugin shownField() {
        EditTextPlugin plugin = new EditTextPlugin();
        plugin.Init(callback);
        plugin.SetVisibility(true);
        return plugin;
    }

    /** The plug-in's shared overlay, a private static that each test starts without. */
    private static Field overlayField() throws Exception {
        Field layout = EditTextPlugin.class.getDeclaredField("layout");
        layout.setAccessible(true);
        return layout;
    }

    private static FrameLayout overlay() throws Exception {
        return (FrameLayout) overlayField().get(null);
    }

    /**
     * The index is creation order: the first plug-in's field is at 0 and a second one's at 1.
     */
    private static CustomEditText field(int index) throws Exception {
        return (CustomEditText) overlay().getChildAt(index);
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Test
    public void fieldInOneFullScreenOverlayReportsTypingFocusAndReturn() throws Exception {
        shownField();
        FrameLayout overlay = overlay();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is the last child of the content view, so it is drawn above everything else
        // there, and it spans the full width.
        assertSame(overlay, content.getChildAt(content.getChildCount() - 1));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        CustomEditText field = field(0);
        // The field is single-line.
        assertEquals(1, field.getMaxLines());

        // Typing is simulated through an InputConnection, as a soft keyboard would deliver it. The
        // expected sequence is the text change, then gaining focus, then the return from the
        // editor action.
        InputConnection input = field.onCreateInputConnection(new EditorInfo());
        input.commitText("hi", 1);
        field.requestFocus();
        input.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("text hi", "focus true", "return"), events);
    }

    @Test
    public void eachReturnKeyActionCallsOnReturnAndOthersDoNot() throws Exception {
        shownField();
        CustomEditText field = field(0);
        // NEXT is included as a control: only SEARCH, SEND, DONE and GO produce onReturn, so five
        // actions yield four entries.
        for (int action : new int[] {EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT}) {
            field.onEditorAction(action);
        }
        assertEquals(List.of("return", "return", "return", "return"), events);
    }

    @Test
    public void hiddenFieldIsDisabledAndShownFieldEnabled() throws Exception {
        EditTextPlugin plugin = shownField();
        CustomEditText field = field(0);
        assertTrue(field.isEnabled());
        assertEquals(View.VISIBLE, field.getVisibility());
        // Hiding disables both the field and the overlay and sets the field to GONE rather than
        // INVISIBLE.
        plugin.SetVisibility(false);
        assertFalse(field.isEnabled());
        assertFalse(overlay().isEnabled());
        assertEquals(View.GONE, field.getVisibility());
    }

    @Test
    public void destroyTakesOnlyItsFieldOutOfTheSharedOverlay() throws Exception {
        EditTextPlugin first = shownField();
        EditTextPlugin second = shownField();
        FrameLayout overlay = overlay();
        CustomEditText secondField = field(1);
        assertEquals(2, overlay.getChildCount());
        // Destroying the first plug-in removes only its own field. The second field moves to index
        // 0, and the static overlay stays the same object.
        first.Destroy();
        assertEquals(1, overlay.getChildCount());
        assertSame(secondField, overlay.getChildAt(0));
        assertSame(overlay, overlay());
    }

    @Test
    public void marginsSizeFontAndColourChange() throws Exception {
        EditTextPlugin plugin = shownField();
        CustomEditText field = field(0);
        plugin.SetMargins(10, 20, 30, 40);
        plugin.SetTextSize(18f);
        plugin.SetFont("serif", true);
        // Colour components are floats from 0 to 1. The expected green of 127 shows 0.5 × 255 =
        // 127.5 rounded down, not up to 128.
        plugin.SetColor(1f, 0.5f, 0f, 1f);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) field.getLayoutParams();
        assertEquals(List.of(10, 20, 30, 40), List.of(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));
        // The size is given in sp, so the expected pixel value is converted with the activity's
        // display metrics before it is compared.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, activity.getResources().getDisplayMetrics());
        assertEquals(pixels, field.getTextSize(), 0.01f);
        assertEquals("serif", shadowOf(field.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(Typeface.BOLD, shadowOf(field.getTypeface()).getFontDescription().getStyle());
        assertEquals(Color.argb(255, 255, 127, 0), field.getCurrentTextColor());
    }

    @Test
    public void setBoldTurnsABoldFieldNormalAndBack() throws Exception {
        EditTextPlugin plugin = shownField();
        CustomEditText field = field(0);
        // SetBold changes only the style. The "serif" family chosen by SetFont survives turning
        // bold on and off again.
        plugin.SetFont("serif", false);
        plugin.SetBold(true);
        assertEquals(Typeface.BOLD, shadowOf(field.getTypeface()).getFontDescription().getStyle());
        plugin.SetBold(false);
        Typeface normal = field.getTypeface();
        assertEquals(Typeface.NORMAL, shadowOf(normal).getFontDescription().getStyle());
        assertEquals("serif", shadowOf(normal).getFontDescription().getFamilyName());
    }

    @Test
    public void textWithTheCaretAtItsEndOrAtTheGivenPosition() throws Exception {
        EditTextPlugin plugin = shownField();
        plugin.SetText("hello");
        assertEquals("hello", plugin.GetText());
        assertEquals(5, plugin.GetSelectionStart());
        assertEquals(5, plugin.GetSelectionEnd());
        // With an explicit position the caret lands there, collapsed: selection start and end both
        // 2.
        plugin.SetText("world", 2);
        assertEquals("world", plugin.GetText());
        assertEquals(2, plugin.GetSelectionStart());
        assertEquals(2, plugin.GetSelectionEnd());
    }

    @Test
    public void returnKeyTypesKeepNoExtractAndNumericSwitchesInput() throws Exception {
        EditTextPlugin plugin = shownField();
        CustomEditText field = field(0);
        int[] actions = {EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO};
        // Return-key types 0 to 3 map to SEARCH, SEND, DONE and GO. IME_FLAG_NO_EXTRACT_UI is
        // OR-ed in every time, keeping the input method's full-screen extract editor off.
        for (int type = 0; type < actions.length; type++) {
            plugin.SetReturnKeyType(type);
            assertEquals(actions[type] | EditorInfo.IME_FLAG_NO_EXTRACT_UI, field.getImeOptions());
        }
        plugin.SetNumeric(true);
        // Numeric mode sets exactly TYPE_CLASS_NUMBER with no variation flags; switching it off
        // gives plain TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        plugin.SetNumeric(false);
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
    }

    @Test
    public void turnKeyboardFocusesTheFieldAndShowsThenHidesTheKeyboard() throws Exception {
        EditTextPlugin plugin = shownField();
        ShadowInputMethodManager ime = shadowOf(keyboard());
        plugin.TurnKeyboard(true);
        assertTrue(field(0).hasFocus());
        assertTrue(ime.isSoftInputVisible());
        plugin.TurnKeyboard(false);
        assertFalse(ime.isSoftInputVisible());
        // Closing the keyboard hides only the soft input; the field itself stays visible.
        assertEquals(View.VISIBLE, field(0).getVisibility());
    }

    @Test
    public void closingLeavesTheKeyboardAloneWhenTheFieldHasNoFocus() throws Exception {
        EditTextPlugin plugin = shownField();
        // The keyboard is shown without the field ever taking focus. TurnKeyboard(false) then
        // leaves it showing.
        keyboard().showSoftInput(field(0), 0);
        plugin.TurnKeyboard(false);
        assertTrue(shadowOf(keyboard()).isSoftInputVisible());
    }

    @Test
    public void backKeyGoesThroughAndRedrawsTheField() throws Exception {
        shownField();
        CustomEditText field = field(0);
        // Measuring and laying the field out clears its pending layout request. That lets the two
        // key presses below show that only BACK requests a new layout.
        shadowOf(activity.getMainLooper()).idle();
        field.measure(0, 0);
        field.layout(0, 0, 100, 20);
        assertFalse(field.isLayoutRequested());

        assertFalse(field.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(field.isLayoutRequested());
        // BACK returns false, so the event still reaches the input method, and the field stays
        // visible.
        assertFalse(field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(field.isLayoutRequested());
        assertEquals(View.VISIBLE, field.getVisibility());
    }
}
