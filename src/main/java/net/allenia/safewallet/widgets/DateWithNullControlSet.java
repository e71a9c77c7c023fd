package net.allenia.safewallet.widgets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import net.allenia.safewallet.st.R;

/**
 * Date and/or time of a prop_edit_date row. While the date_check_notnull box is unchecked there is
 * no date: getDate() returns null and the buttons are disabled. The date_date and date_time buttons
 * show the value and open a picker that sets it; the kind decides which of the two are shown.
 */
public class DateWithNullControlSet implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener {

	public enum DateTimeType {
		DATE, TIME, DATETIME
	}

	private CheckBox mNotNull;
	private Button mDateButton;
	private Button mTimeButton;
	private Calendar mCalendar = Calendar.getInstance();

	public DateWithNullControlSet(View parent, DateTimeType type) {
		mNotNull = (CheckBox) parent.findViewById(R.id.date_check_notnull);
		mDateButton = (Button) parent.findViewById(R.id.date_date);
		mTimeButton = (Button) parent.findViewById(R.id.date_time);

		if (type == DateTimeType.TIME)
			mDateButton.setVisibility(View.GONE);
		if (type == DateTimeType.DATE)
			mTimeButton.setVisibility(View.GONE);

		mNotNull.setOnCheckedChangeListener(this);
		mDateButton.setOnClickListener(this);
		mTimeButton.setOnClickListener(this);
		updateButtons();
	}

	/** Null while "no date" is chosen. */
	public Date getDate() {
		if (!mNotNull.isChecked())
			return null;
		return mCalendar.getTime();
	}

	/** Null sets "no date"; otherwise the box is checked and the buttons show the date. */
	public void setDate(Date date) {
		if (date != null)
			mCalendar.setTime(date);
		mNotNull.setChecked(date != null);
		updateButtons();
	}

	private void updateButtons() {
		boolean bHasDate = mNotNull.isChecked();
		mDateButton.setEnabled(bHasDate);
		mTimeButton.setEnabled(bHasDate);
		mDateButton.setText(DateFormat.getDateInstance().format(mCalendar.getTime()));
		mTimeButton.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(mCalendar.getTime()));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		updateButtons();
	}

	@Override
	public void onClick(View v) {
		if (v == mDateButton) {
			new DatePickerDialog(v.getContext(), this, mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
		} else if (v == mTimeButton) {
			new TimePickerDialog(v.getContext(), this, mCalendar.get(Calendar.HOUR_OF_DAY),
					mCalendar.get(Calendar.MINUTE),
					android.text.format.DateFormat.is24HourFormat(v.getContext())).show();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		mCalendar.set(year, monthOfYear, dayOfMonth);
		updateButtons();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		mCalendar.set(Calendar.SECOND, 0);
		updateButtons();
	}
}
