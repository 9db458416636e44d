/*
 * Number input field that reports edits to one listener when an edit is committed, on focus loss
 * or on an editor action. A text watcher raises a changed flag, and commitChange turns that flag
 * into a single notification. The field starts empty, selects its whole text on focus, and offers
 * typed readers and setters for int, float and double.
 */
package com.elsania.relatorios.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elsania.relatorios.AppUtils;

public class EditTextNumber extends EditText {
  /**
   * True after any text change since the last commit or clear.
   */
  private boolean changed;
  private AppUtils.ViewClickListener changedListener = null;

  public EditTextNumber(Context context, AttributeSet attr) {
    super(context, attr);
    // keep a decimal number input type, otherwise force plain number input
    if (getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) setInputType(InputType.TYPE_CLASS_NUMBER);
    this.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable arg0) {}
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
      public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        changed = true;
      }
    });
    this.setOnFocusChangeListener(new OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          if (!commitChange()) {
            clearText();
          }
        } else if (!isTextEmpty()) {
          // Selecting everything on focus lets a new number replace the old one as the user types.
          selectAllText();
        }
      }
    });
    this.setOnEditorActionListener(new OnEditorActionListener() {
      public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
        // Returning false lets the keyboard run its default action after the commit.
        return !commitChange();
      }
    });
    // Starting empty also resets changed, so the constructor's own edits trigger no notification.
    this.clearText();
  }

  private void notifyChanged() {
    if (this.changedListener != null)
      this.changedListener.onViewClick(this);
  }

  private void selectAllText() {
    this.selectAll();
  }

  private Boolean commitChange() {
    // Without a pending change nothing is reported; otherwise the flag is reset before the
    // listener runs, so each edit is notified once.
    if (!changed) return true;
    changed = false;
    notifyChanged();
    return true;
  }

  public void clearText() {
    getText().clear();
    // Clearing the text fires the watcher, so changed is reset after the clear, not before.
    changed = false;
  }

  public double getDouble() {
    return AppUtils.parseDoubleField(this);
  }

  public float getFloat() {
    return (float) getDouble();
  }

  public int getInt() {
    return AppUtils.readIntField(this);
  }

  public boolean isTextEmpty() {
    return getText().length() == 0;
  }

  public void setOnChangedListener(AppUtils.ViewClickListener listener) {
    this.changedListener = listener;
  }

  public void setValue(double value) {
    // setText goes through the watcher, so a value set here counts as a change and is reported at
    // the next commit.
    setText(String.valueOf(value));
  }

  public void setValue(float value) {
    setValue((double) value);
  }

  public void setValue(int value) {
    setText(String.valueOf(value));
  }
}
