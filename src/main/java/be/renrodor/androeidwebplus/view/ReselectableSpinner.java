/*
 * Spinner that calls its item-selected listener again when setSelection picks the position already
 * selected, a choice the base Spinner does not report.
 */
package be.renrodor.androeidwebplus.view;

import android.content.Context;
import android.widget.Spinner;

/**
 * Spinner that reports a selection of the position already selected too, so that choosing the
 * same item again reaches the OnItemSelectedListener.
 */
public class ReselectableSpinner extends Spinner {

	public ReselectableSpinner(Context context) {
		super(context);
	}

	@Override
	public void setSelection(int position) {
		// The position is compared before the call, since afterwards it always matches.
		boolean same = (position == getSelectedItemPosition());
		super.setSelection(position);
		if (same && getOnItemSelectedListener() != null)
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
	}
}
