/*
 * Collects a four-digit PIN in a dialog. Each text change enables OK only when the field holds
 * exactly four digits. OK then locks the field and sets pinEntered, which isPinEntered and getPin
 * expose. run resets and shows the dialog, so the dialog itself can be handed over as a Runnable.
 * setLabel and clear post their view changes through the activity's runOnUiThread.
 */
package be.renrodor.androeidwebplus.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.renrodor.androeidwebplus.MActivity;

public class PinDialog extends Dialog implements View.OnClickListener, TextWatcher, Runnable {
	private EditText pinView;
	private Button okButton;
	private boolean pinEntered = false;
	private MActivity activity;
	private TextView label;
	private String labelText;
	
	public PinDialog(Context context) {
		super(context);
		// The context must be an MActivity, or this cast throws ClassCastException.
		this.activity = (MActivity) context;
		this.setTitle("Enter PIN");
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		label = new TextView(context);
		label.setText("Enter your PIN code:");
		layout.addView(label);
		
		LinearLayout pinInputLayout = new LinearLayout(context);
		pinInputLayout.setOrientation(LinearLayout.HORIZONTAL);
		pinView = new EditText(context);
		// Requests a numeric keyboard and masks the digits typed.
		pinView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		pinView.setWidth(150);
		pinView.setFocusable(true);
		pinView.addTextChangedListener(this);
		pinView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
		pinInputLayout.addView(pinView);
		okButton = new Button(context);
		okButton.setText("OK");
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
		// OK starts disabled until afterTextChanged sees four digits.
		okButton.setEnabled(false);
		okButton.setOnClickListener(this);
		pinInputLayout.addView(okButton);
		layout.addView(pinInputLayout);
		
		this.setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		// The input is checked again on click. For example, "1234" is accepted and locks the
		// field, while "123" clears the field and leaves pinEntered false.
		if(pinView.getText().toString().matches("^[0-9]{4}$")) {
			pinView.setEnabled(false); // Keep people from changing the pin anymore
			pinEntered = true;
		} else {
			pinView.setText("");
			pinEntered = false;
		}
		// OK is disabled in both branches, so an accepted PIN cannot be submitted again; after a
		// reject, the cleared text keeps it disabled.
		okButton.setEnabled(false);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Exactly four ASCII digits are required, so "12345" or "12a4" leave OK disabled.
		if (s.toString().matches("^[0-9]{4}$")) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	public boolean isPinEntered() {
		return pinEntered;
	}
	
	public void resetField() {
		pinView.setText("");
		pinEntered = false;
		okButton.setEnabled(false);
		pinView.setEnabled(true);
	}
	
	/**
	 * Returns an empty array unless a PIN was accepted; otherwise it returns a new array built
	 * from the field's current text.
	 */
	public char[] getPin() {
		if(pinEntered) {
			String pin = pinView.getText().toString();
			return pin.toCharArray();
		} else {
			return new char[0];
		}
	}

	@Override
	public void run() {
		this.resetField();
		this.show();
	}

	public void setLabel(String txt) {
		this.labelText = txt;
		// The runnable reads labelText when it runs, so it shows the latest text set by then.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				label.setText(labelText);
			}
		});
	}

	public void clear() {
		// The flag is cleared at once on the calling thread, while the field reset runs later on
		// the UI thread.
		pinEntered = false;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pinView.setText("");
				pinView.setEnabled(true);
				// Reapplies the masked numeric input type when the field is reset.
				pinView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				pinView.requestFocus();
			}
		});
	}
}
