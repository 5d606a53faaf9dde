/*
 * Builds one picker into the layout container found under the given root. The constructor inflates
 * the shared picker layout into that container and keeps its icon, caption and spinner, which the
 * setters then change directly. Items come in as a string array and are shown through an
 * ArrayAdapter, and the selection is read and written as a position in that array.
 */
package braredex.gui.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import braredex.gui.R;
import braredex.platformSpecific.FontAndColorManager;

/**
 * A captioned spinner with an icon, built inside the layout container with the given id. Items are
 * listed by index, so a selected item's position is also its id.
 */
public class PickerParser {
	private Activity activity;
	private ViewGroup container;
	private ImageView icon;
	private TextView caption;
	private Spinner spinner;

	public PickerParser(Activity activity, View root, int id) {
		this.activity = activity;
		container = (ViewGroup) root.findViewById(id);
		// Attaching to the container must come before the three lookups below, since they search
		// inside it.
		activity.getLayoutInflater().inflate(R.layout.picker, container, true);
		icon = (ImageView) container.findViewById(R.id.pickerIcon);
		caption = (TextView) container.findViewById(R.id.pickerCaption);
		caption.setTypeface(FontAndColorManager.getDecoratedFont());
		spinner = (Spinner) container.findViewById(R.id.pickerSpinner);
	}

	public PickerParser(Activity activity, int id) {
		// The window's decor view is the root, so the container may sit anywhere in the activity's
		// content.
		this(activity, activity.getWindow().getDecorView(), id);
	}

	public void setIconResource(int resId) {
		icon.setImageResource(resId);
	}

	public void setCaption(String text) {
		caption.setText(text);
	}

	public void setCaptionResource(int resId) {
		caption.setText(resId);
	}

	public void setSpinnerResource(int resId) {
		spinner.setBackgroundResource(resId);
	}

	public void setContentArray(String[] items) {
		// Each call replaces the adapter, so positions always refer to the latest array.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	public void setContentResource(int arrayId) {
		setContentArray(activity.getResources().getStringArray(arrayId));
	}

	public void setSelectedItem(int index) {
		spinner.setSelection(index);
	}

	public int getSelectedItem() {
		// Spinner reports AdapterView.INVALID_POSITION, -1, when nothing is selected, for example
		// with an empty array.
		return spinner.getSelectedItemPosition();
	}

	public void setActionListener(OnItemSelectedListener listener) {
		spinner.setOnItemSelectedListener(listener);
	}

	public void setVisibility(int visibility) {
		// Hides or shows the icon and caption together with the spinner.
		container.setVisibility(visibility);
	}
}
