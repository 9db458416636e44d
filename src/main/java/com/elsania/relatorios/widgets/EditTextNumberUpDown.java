/*
 * Provides a number entry box between minus and plus buttons, inflated from a layout resource into
 * this container. The value lives only as text in the box. getValue parses it through AppUtils,
 * and setValue writes it back, blanking zero unless showZeroEnabled is set. The built-in button
 * handlers change the value by one on a tap or ten on a long press, then tell the single change
 * listener. The settingText flag is raised around every write made in code so the text watcher
 * reports only typed edits.
 */
package com.elsania.relatorios.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsania.relatorios.AppUtils;
import com.elsania.relatorios.R;
import com.elsania.relatorios.ResourceIds;

public class EditTextNumberUpDown extends LinearLayout {

    private final EditText editText;
    private final Button minusButton;
    private final Button plusButton;
    /**
     * Set on every text change, typed or set in code, and reset by consumeChangeFlag on focus
     * loss, an editor action or a button press.
     */
    private boolean valueChanged;
    /**
     * True only while setValue or clearText writes the box, so the watcher can tell those writes
     * from typing.
     */
    private boolean settingText;
    private AppUtils.ViewActionListener changeListener;
    // When false, a zero value shows as an empty box.
    public boolean showZeroEnabled;

    public EditTextNumberUpDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.com_edit_number, this, true);
        editText = findViewById(R.id.txtNumber);
        minusButton = findViewById(R.id.btnMinus);
        plusButton = findViewById(R.id.btnPlus);
        // If the layout lacks the text box, construction stops here with no attributes applied and
        // no listeners attached.
        if (editText == null) {
            return;
        }
        if (attrs != null) {
            // Index 0 of the attribute set supplies the hint, and index 1 supplies the input type,
            // keeping the inflated type when absent; recycle releases the array.
            TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.platformAttrIds);
            editText.setHint(ta.getString(0));
            editText.setInputType(ta.getInt(1, editText.getInputType()));
            ta.recycle();
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {}
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                valueChanged = true;
                // Any change, including one made by setValue, clears a shown error.
                clearError();
                // Only the user's own edits reach the listener, not values set in code.
                if (!settingText) {
                    notifyChange();
                }
            }
            @Override
            public void afterTextChanged(Editable arg0) {}
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> handleFocusChange(v, hasFocus));
        editText.setOnEditorActionListener((view, actionId, event) -> handleEditorAction(view, actionId, event));
        clearText();
        minusButton.setOnClickListener(v -> onMinusClick(v));
        minusButton.setOnLongClickListener(v -> onMinusLongClick(v));
        plusButton.setOnClickListener(v -> onPlusClick(v));
        plusButton.setOnLongClickListener(v -> onPlusLongClick(v));
    }

    private void clearError() {
        setError(null);
    }

    private void selectText() {
        editText.selectAll();
    }

    // Resets the pending-edit flag; the current value is always treated as usable.
    private boolean consumeChangeFlag() {
        if (!valueChanged) {
            return true;
        }
        valueChanged = false;
        return true;
    }

    private void handleFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (!consumeChangeFlag()) {
                clearText();
            }
            return;
        }
        // On gaining focus, a non-empty value is selected whole, so typing replaces it.
        if (!isEmpty()) {
            selectText();
        }
    }

    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        // consumeChangeFlag returns true, so this returns false and the editor action keeps its
        // default handling.
        return !consumeChangeFlag();
    }

    private void onMinusClick(View v) {
        if (!consumeChangeFlag()) {
            clearText();
            return;
        }
        setValue(getValue() - 1);
        // The listener is told here because the text change made by setValue is hidden from it by
        // settingText.
        notifyChange();
    }

    /**
     * Returning true consumes the long press so a plain click does not also fire; for example, 25
     * becomes 15.
     */
    private boolean onMinusLongClick(View v) {
        if (!consumeChangeFlag()) {
            clearText();
            return true;
        }
        setValue(getValue() - 10);
        notifyChange();
        return true;
    }

    private void onPlusClick(View v) {
        if (!consumeChangeFlag()) {
            clearText();
            return;
        }
        setValue(getValue() + 1);
        notifyChange();
    }

    private boolean onPlusLongClick(View v) {
        if (!consumeChangeFlag()) {
            clearText();
            return true;
        }
        setValue(getValue() + 10);
        notifyChange();
        return true;
    }

    public void clearText() {
        settingText = true;
        editText.getText().clear();
        settingText = false;
    }

    @Override
    public int getBaseline() {
        // Lets a baseline-aligned row line this widget up by the text box's baseline, falling back
        // to the bottom edge without the box.
        if (editText == null)
            return getTop() + getHeight();
        return editText.getBaseline();
    }

    public int getValue() {
        return AppUtils.readIntField(editText);
    }

    public boolean isEmpty() {
        return AppUtils.isFieldEmpty(editText);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Each child is enabled or disabled here in turn, since the container's own call does not
        // reach them.
        editText.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        plusButton.setEnabled(enabled);
    }

    public void setError(CharSequence error) {
        editText.setError(error);
    }

    public void setValue(int value) {
        settingText = true;
        // For example, 0 with showZeroEnabled false writes an empty string, and -3 writes "-3".
        editText.setText(value == 0 && !showZeroEnabled ? "" : String.valueOf(value));
        settingText = false;
    }

    public void increment() {
        // Unlike the button handlers, increment and decrement do not notify the listener.
        setValue(getValue() + 1);
    }

    public void decrement() {
        setValue(getValue() - 1);
    }

    /**
     * Adds the amount to the value; notify also tells the change listener.
     */
    public void applyAmount(int amount, boolean notify) {
        setValue(getValue() + amount);
        if (notify) {
            notifyChange();
        }
    }

    public void setChangeListener(AppUtils.ViewActionListener listener) {
        changeListener = listener;
    }

    private void notifyChange() {
        if (changeListener != null) {
            changeListener.onViewAction(this);
        }
    }

    /**
     * A read-only box still shows its value, but only the buttons change it.
     */
    public void setTextReadonly(boolean readonly) {
        editText.setFocusable(!readonly);
        editText.setFocusableInTouchMode(!readonly);
    }

    public void setOnBtnAddClickListener(View.OnClickListener listener) {
        // Replaces the built-in handler, so that button's step and notification stop unless the
        // new listener does them itself.
        plusButton.setOnClickListener(listener);
    }

    public void setOnBtnAddLongClickListener(View.OnLongClickListener listener) {
        plusButton.setOnLongClickListener(listener);
    }

    public void setOnBtnMinusClickListener(View.OnClickListener listener) {
        minusButton.setOnClickListener(listener);
    }

    public void setOnBtnMinusLongClickListener(View.OnLongClickListener listener) {
        minusButton.setOnLongClickListener(listener);
    }

    /**
     * Shows the image on the minus button in place of its sign, for a button that clears.
     */
    public void setBtnClearImage(int resId) {
        minusButton.setText(null);
        minusButton.setBackgroundResource(resId);
    }

    @Override
    public String toString() {
        // Returns the raw text, which is empty rather than "0" when zero is hidden.
        return editText.getText().toString();
    }
}
