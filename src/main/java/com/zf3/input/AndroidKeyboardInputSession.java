/*
 * Captures soft-keyboard text for a native text field through an EditText that is never visible.
 * The constructor posts setupEditText to the UI thread, which adds a 1x1 transparent field off the
 * top-left corner of the activity's layout. Every later method that touches the field also posts
 * to the UI thread and relies on that setup having run. Edits pass through an InputFilter that
 * lets native veto each change, then a TextWatcher that reports the resulting text, while cursor
 * moves and the back key are reported by the EditText subclass.
 */
package com.zf3.input;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zf3.core.CoreContext;
import com.zf3.core.ZLog;

public class AndroidKeyboardInputSession {

    /**
     * Pointer to the native object.
     */
    private long nativeHandle;
    /**
     * Created on the UI thread by setupEditText, and null until that runnable has run.
     */
    private KeyboardEditText editText;

    AndroidKeyboardInputSession(long nativeHandle) {
        this.nativeHandle = nativeHandle;

        postToUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        setupEditText();
                    }
                });
    }

    public void cleanup() {
        // Hiding is posted before removal, so the keyboard is dismissed while the field still has
        // a window token.
        hideKeyboard();
        postToUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) editText.getParent()).removeView(editText);
                    }
                });
        // Set at once rather than on the UI thread, so native callbacks fired after this point
        // receive 0.
        nativeHandle = 0;
    }

    private void setupEditText() {
        // Keeps the keyboard from opening by itself when the window gains focus, so showKeyboard
        // is what opens it.
        CoreContext.getInstance().getActivity().getWindow().
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        editText = new KeyboardEditText(CoreContext.getInstance().getActivity());

        // Multi-line lets Enter insert a newline, which the filter turns into inputCompleted;
        // no-suggestions turns off the IME's suggestion strip.
        editText.setInputType(
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Stops the IME from switching to its full-screen extract editor, which would display the
        // hidden field's text.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);

        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // A newline ends input instead of being typed: native gets inputCompleted, and the
                // edit is rejected by returning the replaced range unchanged.
                if (source.toString().contains("\n")) {
                    inputCompleted(nativeHandle);
                    return dest.subSequence(dstart, dend);
                }

                // Builds the text as it would be after the edit. Example: with dest "abc" and "d"
                // typed at the end, dstart = dend = 3 and newText is "abcd"; rejecting returns the
                // empty range 3..3, so nothing is inserted.
                StringBuilder newText = new StringBuilder(
                        dest.subSequence(0, dstart)).
                        append(source.subSequence(start, end)).
                        append(dest.subSequence(dend, dest.length()));

                boolean allowTextChange = shouldChangeText(nativeHandle, newText.toString());
                // Returning null accepts the edit as typed, while returning the replaced span
                // keeps the old text, so a rejected replacement of "b" (dstart 1, dend 2) leaves
                // "b" in place.
                return allowTextChange ? null : dest.subSequence(dstart, dend);
            }
        };

        editText.setFilters(new InputFilter[] { filter });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Sends the whole current text, not just the changed span.
                textChanged(nativeHandle, editable.toString());
            }
        });

        // A 1x1 view pushed 1000 pixels up and left lies off screen but stays focusable, so the
        // IME can still target it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(-1000, -1000, 0, 0);

        ((RelativeLayout) ((ViewGroup)CoreContext.getInstance().getActivity()
                .findViewById(android.R.id.content)).getChildAt(0))
                .addView(editText, lp);

        // Transparent text, a transparent background and no cursor keep any part of the field that
        // reaches the screen invisible.
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        editText.setTextColor(Color.TRANSPARENT);
    }

    public void setText(final String text) {
        postToUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Skipping equal text avoids a round of filter, textChanged and cursor
                        // callbacks to native for a value that is already there.
                        if (text.equals(editText.getText().toString())) {
                            return;
                        }
                        editText.setText(text);
                        // Puts the cursor at the end of the text, which the filter may have kept.
                        editText.setSelection(editText.getText().length());
                    }
                });
    }


    public void showKeyboard() {
        postToUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Focus comes first because showSoftInput targets this view as the one
                            // receiving input.
                            editText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) CoreContext.getInstance()
                                                        .getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Any failure is logged and swallowed, so the UI-thread runnable does
                            // not throw.
                            imm.showSoftInput(editText, 0);
                        } catch (Throwable e) {
                            ZLog.warningException("Input", "Unable to show keyboard.", e);
                        }
                    }
                });
    }


    public void hideKeyboard() {
        postToUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputMethodManager inputManager = (InputMethodManager)CoreContext.getInstance()
                                    .getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The field's window token identifies the window whose keyboard is
                            // hidden.
                            IBinder binder = editText.getWindowToken();
                            inputManager.hideSoftInputFromWindow(binder, 0);
                        } catch (Throwable e) {
                            ZLog.warningException("Input", "Unable to hide keyboard.", e);
                        }
                    }
                });
    }

    public void setCursorPosition(final int position) {
        postToUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // A position outside 0..length throws and is only logged, so the
                            // selection stays where it was.
                            editText.setSelection(position);
                        }
                        catch (IndexOutOfBoundsException e)
                        {
                            ZLog.errorException("Input", "setCursorPosition failed: ", e);
                        }
                    }
                });
    }

    private void postToUiThread(final Runnable runnable) {
        // runOnUiThread runs the task at once when already on the UI thread and queues it
        // otherwise.
        CoreContext.getInstance().getActivity().runOnUiThread(runnable);
    }

    private class KeyboardEditText extends EditText {
        public KeyboardEditText(Context context) {
            super(context);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            // Only the selection end is reported, so a range selection sends its end as the cursor
            // position.
            cursorPositionChanged(nativeHandle, selEnd);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Checks only the key code, so both the down and the up of one back press clear focus
            // and call dropFocus; the event then continues to the default handling.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                clearFocus();
                dropFocus(nativeHandle);
            }

            return super.onKeyPreIme(keyCode, event);
        }
    }

    /**
     * Callbacks into native; the result of shouldChangeText decides whether the filter accepts an
     * edit.
     */
    native boolean shouldChangeText(long nativeHandle, String newText);
    native void inputCompleted(long nativeHandle);
    native void textChanged(long nativeHandle, String newText);
    native void cursorPositionChanged(long nativeHandle, int position);
    native void dropFocus(long nativeHandle);
}
