/*
 * Wraps an AutoCompleteTextView and a search button inflated from a layout, forming the input used
 * in contact dialogs. Subclasses attach a cursor adapter for suggestions and a listener for the
 * search button. The layout also records whether the user typed since the last setText and can
 * cancel the dialog it sits in. Callers read and write the text through this wrapper.
 */
package com.elsania.relatorios.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.elsania.relatorios.R;
import com.elsania.relatorios.ResourceIds;
import android.widget.SimpleCursorAdapter;

public class AutoCompleteSearchLayout extends RelativeLayout {

  /**
   * Dialog that contains this layout, set by setCurrentDialog; dismissDialog cancels it, for
   * example after a contact picker is launched.
   */
  private AlertDialog           currentDialog  = null;
  public AutoCompleteTextView   autoCompleteView;
  public Context                context;
  private ImageButton           searchButton;
  /**
   * Set on every text change and cleared by setText, so it is true only after an edit following
   * the last programmatic update.
   */
  public boolean                textChanged;
  private AutoCompleteTextView.Validator validator;

  public AutoCompleteSearchLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.com_autocompletetextview_search, this, true);
    this.autoCompleteView = this.findViewById(R.id.txtAutoComplete);
    this.searchButton = this.findViewById(R.id.BtnSearch);
    // A threshold of 1 starts filtering suggestions after the first typed character.
    this.autoCompleteView.setThreshold(1);
    this.autoCompleteView.setOnFocusChangeListener(new OnFocusChangeListener() { 
      public void onFocusChange(View v, boolean hasFocus) {
        // Runs the validator when focus leaves the field, so invalid text is corrected before the
        // dialog reads it.
        if (!hasFocus) ((AutoCompleteTextView) v).performValidation();
      }
    });
    if (attrs != null) {
      // index 0: hint, index 1: input type
      TypedArray callerAttrs = context.obtainStyledAttributes(attrs, ResourceIds.platformAttrIds); 
      // Input type 0 is used when the attribute is absent.
      autoCompleteView.setInputType(callerAttrs.getInt(1, 0));
      autoCompleteView.setHint(callerAttrs.getString(0));
      // The TypedArray must be recycled once its values are read.
      callerAttrs.recycle();
    }

    this.autoCompleteView.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable arg0) {}
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
      public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        textChanged = true;
      }
    });
    this.context = context;
  }

  public void dismissDialog() {
    // Does nothing when no dialog was registered.
    if (currentDialog != null) currentDialog.cancel();
  }

  public void hideDropDown() {
    autoCompleteView.dismissDropDown();
  }

  public void hideSearchButton() {
    this.searchButton.setVisibility(View.GONE);
  }

  @Override
  public int getBaseline() {
    return this.autoCompleteView.getBaseline();
  }

  public CharSequence getText() {
    return autoCompleteView.getText();
  }

  public EditText getTextView() {
    return autoCompleteView;
  }

  public void setAdapter(SimpleCursorAdapter contactAdapter) {
    autoCompleteView.setAdapter(contactAdapter);
    // Notifying the adapter right after attaching it makes the list refresh at once.
    contactAdapter.notifyDataSetChanged();
  }

  public void setCurrentDialog(AlertDialog dialog) {
    currentDialog = dialog;
  }

  public void setError(CharSequence error) {
    autoCompleteView.setError(error);
  }

  public void setOnClickSearchListener(View.OnClickListener listener) {
    searchButton.setOnClickListener(listener);
  }

  public void setOnLongClickSearchListener(View.OnLongClickListener listener) {
    searchButton.setOnLongClickListener(listener);
  }

  /**
   * Dismissing the drop-down keeps the programmatic text from leaving a suggestion list open, and
   * clearing textChanged stops this update from counting as a user edit.
   */
  public void setText(CharSequence text) {
    autoCompleteView.setText(text);
    autoCompleteView.dismissDropDown();
    textChanged = false;
  }
  
  public void setValidator(AutoCompleteTextView.Validator validator) {
    this.validator = validator;
    this.autoCompleteView.setValidator(validator);
  }
}
