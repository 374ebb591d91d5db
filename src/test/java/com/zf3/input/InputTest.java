/*
 * Drives input through the host activity and reads back the Engine's recorded calls and log text.
 * Touch events become per-pointer calls keyed by pointer id, and unknown keys are only logged. A
 * keyboard session's EditText, which sits in the activity layout, reports edits, cursor moves, the
 * Back key and newlines to the engine. Engine.reset is called between phases, so each list
 * compares only the calls made after it.
 */
package com.zf3.input;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zf3.HostTest;
import com.zf3.engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InputTest extends HostTest {
    /**
     * Builds one MotionEvent from flat (id, x, y) triples, with n = idXY.length / 3, so a trailing
     * partial triple is ignored. For example, (3, 10, 20, 7, 30, 40) gives pointer ids 3 and 7 at
     * (10, 20) and (30, 40).
     */
    private void touch(int action, int... idXY) {
        int n = idXY.length / 3;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = idXY[3 * i];
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = idXY[3 * i + 1];
            c[i].y = idXY[3 * i + 2];
        }
        // Pointer ids are set on purpose, so the checks show that calls carry the id and not the
        // pointer index.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private ViewGroup layout() {
        // The first child of the content frame is the layout. The keyboard field is expected at
        // its index 1, and after cleanup the layout is expected to keep only one child.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> calls(String className) {
        List<String> found = new ArrayList<>();
        for (Engine.Call call : Engine.calls()) {
            // subList(1, ...) drops the first argument, so each entry reads as the method name
            // followed by the remaining arguments, for example onTouchDown[3, 10.0, 20.0].
            if (call.className.equals(className)) found.add(call.method + call.args.subList(1, call.args.size()));
        }
        return found;
    }

    @Test
    public void touchesGoOutPerPointerIdAndOtherKeysAreOnlyLogged() {
        // Puts pointer index 1 into the action's index bits, so this POINTER_DOWN refers to the
        // second pointer, id 7.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, 3, 10, 20);
        touch(MotionEvent.ACTION_POINTER_DOWN | second, 3, 10, 20, 7, 30, 40);
        touch(MotionEvent.ACTION_MOVE, 3, 11, 21, 7, 31, 41);
        // The index bits are left at 0, so the pointer going up is the one at index 0, id 3. That
        // is why only onTouchUp[3, ...] is expected.
        touch(MotionEvent.ACTION_POINTER_UP, 3, 11, 21, 7, 31, 41);
        touch(MotionEvent.ACTION_CANCEL, 7, 32, 42);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals(Arrays.asList("onTouchDown[3, 10.0, 20.0]", "onTouchDown[7, 30.0, 40.0]",
                "onTouchMove[3, 11.0, 21.0]", "onTouchMove[7, 31.0, 41.0]", "onTouchUp[3, 11.0, 21.0]",
                "onTouchCancel[7, 32.0, 42.0]"), calls("AndroidInputManager"));
        // KEYCODE_A is 29. The down and up events each produce one warning and no
        // AndroidInputManager call.
        assertTrue(Engine.logText().endsWith("W/Input: Unknown KeyCode: 29\nW/Input: Unknown KeyCode: 29\n"));
    }

    @Test
    public void keyboardFieldFeedsTheEngine() {
        AndroidKeyboardInputSession session = new AndroidKeyboardInputSession(55);
        EditText field = (EditText) layout().getChildAt(1);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        session.showKeyboard();
        assertTrue(field.hasFocus() && shadowOf(imm).isSoftInputVisible());
        // Clears the calls made while the keyboard was being shown.
        Engine.reset();

        field.onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        session.setText("abc");
        session.setCursorPosition(1);
        session.setCursorPosition(9);
        // Traced: committing "hi" is checked, applied, and then moves the cursor to 2.
        // setText("abc") resets the cursor to 0, applies the text and moves the cursor to 3.
        // Position 1 is reported. Position 9 is past the end of "abc", so it produces no call.
        assertEquals(Arrays.asList("shouldChangeText[hi]", "textChanged[hi]", "cursorPositionChanged[2]",
                "shouldChangeText[abc]", "cursorPositionChanged[0]", "textChanged[abc]", "cursorPositionChanged[3]",
                "cursorPositionChanged[1]"), calls("AndroidKeyboardInputSession"));
        // The out-of-range position is logged as an error instead of being passed on.
        assertTrue(Engine.logText().startsWith("E/Input: setCursorPosition failed: \n"));

        session.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Back is handled before the IME sees it. It clears focus and calls dropFocus with the
        // session id 55 as a long.
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.<Object>asList(55L), Engine.calls("dropFocus").get(0).args);
        assertFalse(field.hasFocus());

        session.cleanup();
        assertEquals(1, layout().getChildCount());
    }

    @Test
    public void keyboardFilterAcceptsRefusesAndEndsOnNewline() {
        AndroidKeyboardInputSession session = new AndroidKeyboardInputSession(55);
        EditText field = (EditText) layout().getChildAt(1);
        InputConnection input = field.onCreateInputConnection(new EditorInfo());
        session.setText("hello");
        // Selects "ell" in "hello", so the next commit replaces those three characters.
        field.setSelection(1, 4);
        Engine.reset();
        // "a" replaces the selection, giving "hao" with the cursor at 2.
        input.commitText("a", 1);
        Engine.acceptText = false;
        // With acceptText false, the proposed "hazo" is refused and the field keeps "hao".
        input.commitText("z", 1);
        Engine.acceptText = true;
        // Text that contains a newline only ends input: inputCompleted is recorded, no
        // shouldChangeText call is made, and the field is left unchanged.
        input.commitText("x\ny", 1);
        assertEquals("hao", field.getText().toString());
        assertEquals(Arrays.asList("cursorPositionChanged[4]", "shouldChangeText[hao]", "textChanged[hao]",
                "cursorPositionChanged[2]", "shouldChangeText[hazo]", "inputCompleted[]"), calls("AndroidKeyboardInputSession"));
        session.setText("x\ny");
        // After setText with a newline, the cursor is expected at the end of whatever text the
        // field holds.
        assertEquals(field.getText().length(), field.getSelectionEnd());
        session.cleanup();
    }
}
