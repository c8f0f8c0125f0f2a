package com.sm.zmkhdc.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A phone field that groups the number 3-4-4 with spaces ("138 0000 0000") as it is typed or pasted.
 * getText() keeps the spaces; callers strip them.
 */
public class NumberFormatEditText extends EditText {

    public NumberFormatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Digits before the cursor, to put it back after the same digit.
                int digitsBefore = text.substring(0, Math.max(getSelectionEnd(), 0)).replace(" ", "").length();
                String digits = text.replace(" ", "");
                StringBuilder formatted = new StringBuilder();
                int cursor = 0;
                for (int i = 0; i < digits.length(); i++) {
                    if (i == 3 || i == 7) {
                        formatted.append(' ');
                    }
                    formatted.append(digits.charAt(i));
                    if (i < digitsBefore) {
                        cursor = formatted.length();
                    }
                }
                if (!formatted.toString().equals(text)) {
                    // The replace calls this watcher again, which then finds nothing to change.
                    s.replace(0, s.length(), formatted);
                    setSelection(cursor);
                }
            }
        });
    }
}
