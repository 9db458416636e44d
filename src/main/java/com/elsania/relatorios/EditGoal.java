package com.elsania.relatorios;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.elsania.relatorios.widgets.EditTextNumber;

/**
 * One weekday row of the goal schedule: a check box with the day's name (android:text of the
 * row) and the hours planned for that day. An unticked day counts no hours.
 */
public class EditGoal extends LinearLayout {

	public interface OnChangeListener {
		void onGoalChanged(EditGoal goal);
	}

	private final CheckBox checkBox;
	private final EditTextNumber hoursEdit;
	private OnChangeListener changeListener;

	public EditGoal(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		CharSequence dayName = null;
		if (attrs != null) {
			// Reads the row's android:text as the day name. The TypedArray must be recycled once
			// read.
			TypedArray ta = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
			dayName = ta.getText(0);
			ta.recycle();
		}
		checkBox = new CheckBox(context);
		checkBox.setText(dayName);
		addView(checkBox, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		hoursEdit = new EditTextNumber(context, null);
		hoursEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		hoursEdit.setGravity(Gravity.CENTER_HORIZONTAL);
		hoursEdit.setEms(4);
		hoursEdit.setSingleLine(true);
		addView(hoursEdit, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Starts disabled to match the unticked box. Only ticking the box enables it.
		hoursEdit.setEnabled(false);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The listener fires both when the box is ticked and when the text changes, so it
				// sees every edit of the row.
				hoursEdit.setEnabled(isChecked);
				notifyChanged();
			}
		});
		hoursEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				notifyChanged();
			}
		});
	}

	private void notifyChanged() {
		// Null until setOnChangeListener is called, so edits made before then notify no one.
		if (changeListener != null)
			changeListener.onGoalChanged(this);
	}

	/** selected is 1 for a ticked day; hours of 0 leave the box empty. */
	public void setValues(int selected, float hours) {
		// Any value other than 1 leaves the day unticked. With a listener set, this line and the
		// text change below can each fire it.
		checkBox.setChecked(selected == 1);
		if (hours > 0) {
			// 2.0 shows as "2"
			hoursEdit.setText(hours == (int) hours ? String.valueOf((int) hours) : String.valueOf(hours));
		} else {
			hoursEdit.clearText();
		}
	}

	public int getChecked() {
		return isChecked() ? 1 : 0;
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}

	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	/** The hours typed for a ticked day (a decimal comma is accepted), else 0. */
	public float getHours() {
		if (!isChecked())
			return 0;
		// The text is read only for a ticked day. For example, " 2,5 " is read as 2.5.
		return AppUtils.parseFloat(hoursEdit.getText().toString().trim().replace(',', '.'));
	}

	public boolean hasValue() {
		// False for an unticked day even when hours are typed.
		return getHours() > 0;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		changeListener = listener;
	}

	/** The check box takes the touches, so a long press on it reaches the listener too. */
	@Override
	public void setOnLongClickListener(final View.OnLongClickListener listener) {
		super.setOnLongClickListener(listener);
		if (listener == null) {
			// A null listener also removes the forwarding from the check box.
			checkBox.setOnLongClickListener(null);
			return;
		}
		checkBox.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// The listener receives the row, not the check box, as a long press on the row
				// itself would give.
				return listener.onLongClick(EditGoal.this);
			}
		});
	}
}
