package cloud.calderio.manager.android.controls;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import cloud.calderio.manager.android.R;
import kotlin.jvm.functions.Function2;

/**
 * One input row around an EditText (the control). It takes typed text, or, once given a picker
 * list, a date format or a time format, opens a list, date or time picker on tap instead.
 */
public class ItemInput extends LinearLayout implements TextWatcher, View.OnClickListener {

	/**
	 * Called after every text change, including those made by setInput, setDate, setTime, select
	 * and reset.
	 */
	public interface InputChangeListener {
		void onInputChanged(ItemInput input, String value);
	}

	private final EditText control;
	private InputChangeListener onInputChanged;
	private List<?> pickerList;
	/** Maps a picker entry to its value (true) or its shown title (false). */
	private Function2<Object, Boolean, Object> mapper;
	/**
	 * -1 means nothing is selected.
	 */
	private int selectedIndex = -1;
	private String dateFormat;
	private String timeFormat;
	/**
	 * Start of a day after setDate; a full instant, date included, after setTime.
	 */
	private Long selectedDateTime;

	public ItemInput(Context context) {
		this(context, null);
	}

	public ItemInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		control = new EditText(context);
		control.setSingleLine(true);
		control.addTextChangedListener(this);
		control.setOnClickListener(this);
		addView(control, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The layout says what the field is for, and a password field hides what is typed.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemInput);
		control.setHint(a.getText(R.styleable.ItemInput_android_hint));
		// Without the attribute the control keeps its current input type.
		control.setInputType(a.getInt(R.styleable.ItemInput_android_inputType, control.getInputType()));
		a.recycle();
	}

	public EditText getControl() {
		return control;
	}

	public String getInput() {
		return control.getText().toString();
	}

	public void setInput(String input) {
		control.setText(input);
	}

	public String getPlaceholder() {
		return control.getHint() == null ? null : control.getHint().toString();
	}

	public void setPlaceholder(String placeholder) {
		control.setHint(placeholder);
	}

	public InputChangeListener getOnInputChanged() {
		return onInputChanged;
	}

	public void setOnInputChanged(InputChangeListener listener) {
		onInputChanged = listener;
	}

	/**
	 * The keys number and decimal take signed numbers; any other type takes plain text.
	 */
	public void setType(String type) {
		if (getContext().getString(R.string.key_number).equals(type))
			control.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		else if (getContext().getString(R.string.key_decimal).equals(type))
			control.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		else
			control.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	/**
	 * The keyboard's action key: "done" ends input, anything else moves to the next field.
	 */
	public void setReturner(String returner) {
		int action = getContext().getString(R.string.key_done).equals(returner) ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT;
		control.setImeOptions(action);
		control.setImeActionLabel(returner, action);
	}

	/**
	 * Shows an ARGB colour as its hex text.
	 */
	public void setColor(long color) {
		// Masking keeps the low 32 bits, so a sign-extended int colour such as -16777216 becomes
		// 0xFF000000 rather than a negative number.
		setInput(String.format(getContext().getString(R.string.format_hexcolor), color & 0xFFFFFFFFL));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		control.setEnabled(enabled);
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String format) {
		dateFormat = format;
		// Not focusable, so a tap opens the date picker instead of the keyboard.
		control.setFocusable(false);
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String format) {
		timeFormat = format;
		// As with dates, a tap opens the picker, not the keyboard.
		control.setFocusable(false);
	}

	/**
	 * Keeps the start of the given instant's day (null clears) and shows it in the date format.
	 */
	public void setDate(Long millis) {
		if (millis == null) {
			selectedDateTime = null;
			setInput("");
			return;
		}
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(millis);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// In the device time zone; 14:30 on a day becomes 00:00 of that day.
		selectedDateTime = day.getTimeInMillis();
		// A non-null instant needs setDateFormat called first.
		setInput(new SimpleDateFormat(dateFormat).format(new Date(selectedDateTime)));
	}

	/**
	 * Shows the given instant's time of day in the time format (null clears).
	 */
	public void setTime(Long millis) {
		selectedDateTime = millis;
		// A non-null instant needs setTimeFormat called first.
		setInput(millis == null ? "" : new SimpleDateFormat(timeFormat).format(new Date(millis)));
	}

	public Long getSelectedDateTime() {
		return selectedDateTime;
	}

	public void setPickerList(List<?> list, Function2<Object, Boolean, Object> mapper) {
		pickerList = list;
		this.mapper = mapper;
		// A new list drops the old selection and empties the field.
		selectedIndex = -1;
		control.setFocusable(false);
		setInput("");
	}

	public List<?> getPickerList() {
		return pickerList;
	}

	public Object getSelectedValue() {
		return selectedIndex < 0 ? null : mapper.invoke(pickerList.get(selectedIndex), true);
	}

	/**
	 * Selects the first entry whose value equals the given one; false when none does.
	 */
	public boolean selectByValue(Object value) {
		// Without a list, or with no match, the current selection stays.
		if (pickerList == null)
			return false;
		for (int i = 0; i < pickerList.size(); i++) {
			if (Objects.equals(mapper.invoke(pickerList.get(i), true), value)) {
				select(i);
				return true;
			}
		}
		return false;
	}

	private void select(int index) {
		selectedIndex = index;
		Object title = mapper.invoke(pickerList.get(index), false);
		setInput(title == null ? "" : title.toString());
	}

	/**
	 * Drops the picker, the selection and the date/time formats, and empties the field for typing.
	 */
	public void reset() {
		pickerList = null;
		mapper = null;
		selectedIndex = -1;
		dateFormat = null;
		timeFormat = null;
		selectedDateTime = null;
		// Also makes the control focusable again, undoing the picker and format setters.
		control.setFocusableInTouchMode(true);
		setInput("");
	}

	@Override
	public void onClick(View view) {
		// A picker list takes precedence over a date format, and a date format over a time format.
		if (pickerList != null) {
			String[] titles = new String[pickerList.size()];
			for (int i = 0; i < titles.length; i++)
				titles[i] = String.valueOf(mapper.invoke(pickerList.get(i), false));
			new AlertDialog.Builder(getContext()).setItems(titles, (dialog, which) -> select(which)).show();
		} else if (dateFormat != null) {
			Calendar shown = Calendar.getInstance();
			if (selectedDateTime != null)
				shown.setTimeInMillis(selectedDateTime);
			// The month is zero-based in both the picker and Calendar, so it passes straight
			// through.
			new DatePickerDialog(getContext(), (picker, year, month, day) -> {
				Calendar picked = Calendar.getInstance();
				// Clearing zeroes the time fields, so the result is midnight of the picked day.
				picked.clear();
				picked.set(year, month, day);
				setDate(picked.getTimeInMillis());
			}, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
		} else if (timeFormat != null) {
			Calendar shown = Calendar.getInstance();
			if (selectedDateTime != null)
				shown.setTimeInMillis(selectedDateTime);
			new TimePickerDialog(getContext(), (picker, hour, minute) -> {
				// The picked hour and minute go onto today's date.
				Calendar picked = Calendar.getInstance();
				picked.set(Calendar.HOUR_OF_DAY, hour);
				picked.set(Calendar.MINUTE, minute);
				setTime(picked.getTimeInMillis());
			}, shown.get(Calendar.HOUR_OF_DAY), shown.get(Calendar.MINUTE), true).show();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (onInputChanged != null)
			onInputChanged.onInputChanged(this, s.toString());
	}
}
