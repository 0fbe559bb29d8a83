/*
 * Builds the browser screen: a horizontal top bar with back, forward, reload and stop buttons, the
 * site spinner and an address line, stacked above the supplied web view. Spinner selections load
 * the chosen site's URL. The web view's loading callbacks overlay a centered loading animation
 * while a page loads. All commands start disabled and are switched together by enableCommands and
 * disableCommands. The address TextView is also handed to the web view, so both may write to it.
 */
package be.renrodor.androeidwebplus.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.renrodor.androeidwebplus.MyWebView;
import be.renrodor.androeidwebplus.MyWebViewLoadingListener;
import be.renrodor.androeidwebplus.R;

public class MainView extends LinearLayout implements AdapterView.OnItemSelectedListener, MyWebViewLoadingListener {

	private MyWebView webview;
	private WebViewButton btnBack;
	private WebViewButton btnForward;
	private WebViewButton btnReload;
	private WebViewButton btnStop;
	private AddressDropView dropdown;
	private TextView address;
	/**
	 * Set once a selection has been seen on the populated list; that first selection only sets
	 * this flag, and later ones load a page.
	 */
	private boolean dropdown_selected;
	private LinearLayout topbar;
	private RelativeLayout loadingView;
	private RelativeLayout webviewLayout;
	
	public MainView(Context context, MyWebView webv) {
		super(context);
		
		webview = webv;
		// Registered here so the web view's page start and finish callbacks reach onPageStarted
		// and onPageFinished.
		webview.setLoadingListener(this);
		dropdown_selected = false;

		btnBack = new WebViewButton(context, R.drawable.android_menubar_icon_previous, R.drawable.android_menubar_icon_previous_over);
		btnForward = new WebViewButton(context, R.drawable.android_menubar_icon_next, R.drawable.android_menubar_icon_next_over);
		btnReload = new WebViewButton(context, R.drawable.android_menubar_icon_refresh, R.drawable.android_menubar_icon_refresh_over);
		btnStop = new WebViewButton(context, R.drawable.android_menubar_icon_stop, R.drawable.android_menubar_icon_stop_over);
		address = new TextView(context);
		address.setBackgroundColor(Color.WHITE);
		// Address text always starts with a space, matching the " " + url writes below.
		address.setText(" url");
		address.setGravity(Gravity.CENTER_VERTICAL);
		address.setMaxLines(1);
		
		webv.setAddressBar(address);
		
		btnBack.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The action runs only on ACTION_UP so that one tap triggers it once. Returning
				// false still lets WebViewButton.onTouchEvent swap its pressed image. A disabled
				// view never calls this listener.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					webview.goBack();
					// The URL is read right after goBack, so the address shows whatever getUrl
					// returns at that moment.
					address.setText(" "+webview.getUrl());
				}
				return false;
			}
		});
		
		btnForward.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					webview.goForward();
				}
				return false;
			}
		});
		
		btnReload.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					webview.reload();
				}
				return false;
			}
		});
		
		btnStop.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					webview.stopLoading();
				}
				return false;
			}
		});

		DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
		// Sizes scale with screen height. For example, 1280 px gives btnSize 71 and a half-unit
		// margin husm of 7.
		int btnSize = height/18;
		int husm = btnSize/10; //HalfUnitSizeMargin
		
		// btnSize is passed as the drop-down's view height, so its entries use half a button's
		// height as text size, 35 for 71.
		dropdown = new AddressDropView(context, btnSize);
		dropdown.setOnItemSelectedListener(this);
		
		// setTextSize(float) takes scaled pixels; 0.4 of a 71 px button gives 28.
		address.setTextSize((int) (btnSize*0.4));
		
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(btnSize, btnSize);
		btnParams.gravity = Gravity.CENTER_VERTICAL;
		btnParams.setMargins(husm, 0, 0, 0);
		
		LinearLayout.LayoutParams dropParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dropParams.gravity = Gravity.CENTER_VERTICAL;
		dropParams.setMargins(husm*2, 0, husm, 0);
		
		LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, btnSize);
		addressParams.gravity = Gravity.CENTER_VERTICAL;
		addressParams.setMargins(husm, 0, husm*2, 0);
		
		// The bar is the button size plus five half-unit margins, 71 + 35 = 106 px in the example
		// above.
		LinearLayout.LayoutParams topbarParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, husm*5+btnSize);
		topbarParams.gravity = Gravity.CENTER_VERTICAL;
		
		// Compose the topbar out of the components
		topbar = new LinearLayout(context);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.android_menubar_background);
		BitmapDrawable bmpDrawable = new BitmapDrawable(bmp);
		// The background bitmap repeats horizontally to span the bar's full width.
		bmpDrawable.setTileModeX(Shader.TileMode.REPEAT);
		topbar.setBackgroundDrawable(bmpDrawable);
		topbar.setOrientation(LinearLayout.HORIZONTAL);
		topbar.addView(btnBack, btnParams);
		topbar.addView(btnForward, btnParams);
		topbar.addView(btnReload, btnParams);
		topbar.addView(btnStop, btnParams);
		topbar.addView(dropdown, dropParams);
		topbar.addView(address, addressParams);
		
		loadingView = new RelativeLayout(context);
		ImageView animation = new ImageView(context);
		animation.setImageResource(R.drawable.animation_loading);
		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingView.addView(animation, imgParams);
		
		webviewLayout = new RelativeLayout(context);
		// The web view sits in a RelativeLayout so the loading overlay can later be stacked over
		// it at full size.
		webviewLayout.addView(webview, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// Add the topbar and the webview to the actual view
		this.setOrientation(LinearLayout.VERTICAL);
		this.addView(topbar, topbarParams);
		this.addView(webviewLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		webview.requestFocus();
		
		// Commands stay disabled until a caller invokes enableCommands.
		disableCommands();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Callbacks while only the placeholder is shown reset the flag. On the populated list, the
		// first callback just sets the flag, and each later one shows the chosen site's URL and
		// loads it.
		if (dropdown.isPopulated()) {
			// The spinner was populated by the user and already has an item selected
			if (dropdown_selected) {
				String url = dropdown.getUrlOfWebsiteAtPosition(pos);
				address.setText(" "+url);
				webview.loadUrl(url);
			} else {
				dropdown_selected = true;
			}
		} else {
			// The spinner was not populated and displays the 'select service' item. For now, the user has not touched the spinner, so the spinner has not been populated.
			dropdown_selected = false;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	public void disableCommands() {
		dropdown.setEnabled(false);		
		btnBack.setEnabled(false);
		btnForward.setEnabled(false);
		btnReload.setEnabled(false);
		btnStop.setEnabled(false);
	}
	
	public void enableCommands() {
		dropdown.setEnabled(true);
		btnBack.setEnabled(true);
		btnForward.setEnabled(true);
		btnReload.setEnabled(true);
		btnStop.setEnabled(true);
	}

	@Override
	public void onPageStarted() {
		// A view that already has a parent cannot be added again, so repeated start callbacks add
		// the overlay once. It is added after the web view, so it draws on top.
		if (loadingView.getParent() != webviewLayout) {
			webviewLayout.addView(loadingView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
	}

	@Override
	public void onPageFinished() {
		// Removes the overlay only if it is attached, so a finish callback without a matching
		// start does nothing.
		if (loadingView.getParent() == webviewLayout) {
			webviewLayout.removeView(loadingView);
		}
	}
}
