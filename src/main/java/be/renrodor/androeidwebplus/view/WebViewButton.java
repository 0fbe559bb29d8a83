/*
 * Image button that shows resDown while pressed and resUp otherwise; when disabled, it ignores
 * touches.
 */
package be.renrodor.androeidwebplus.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

public class WebViewButton extends ImageView {
	private int resUp;
	private int resDown;
	
	/**
	 * Without resources, both fields stay 0.
	 */
	public WebViewButton(Context context) {
		super(context);
	}
	
	public WebViewButton(Context context, int resup, int resdown) {
		super(context);
		resUp = resup;
		resDown = resdown;
		this.setImageResource(resup);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!this.isEnabled()) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.setImageResource(resDown);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			this.setImageResource(resUp);
		}
		// Consuming the touch keeps the gesture coming here, so the matching ACTION_UP or
		// ACTION_CANCEL restores the image.
		return true;
	}
}
