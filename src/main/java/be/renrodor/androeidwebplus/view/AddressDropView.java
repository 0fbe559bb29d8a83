/*
 * Offers a fixed list of sites through one spinner that first shows only a localized "select
 * service" placeholder. The first touch swaps in an adapter built from the site list and then
 * removes the touch listener. Positions in that adapter match indices in websites, so
 * getUrlOfWebsiteAtPosition maps a selection back to its URL. Callers register for selections
 * through setOnItemSelectedListener and use isPopulated to tell placeholder selections from real
 * ones.
 */
package be.renrodor.androeidwebplus.view;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import be.renrodor.androeidwebplus.R;
import be.renrodor.androeidwebplus.Website;

import java.util.ArrayList;

public class AddressDropView extends LinearLayout implements View.OnTouchListener {

	private ReselectableSpinner spinner;
	/**
	 * Text size for each drop-down entry, set to half the view height.
	 */
	private int textSize;
	/**
	 * The order of this list fixes the spinner positions that getUrlOfWebsiteAtPosition relies on.
	 */
	private ArrayList<Website> websites;

	public AddressDropView(Context context) {
		// The default view height of 25 gives a drop-down text size of 12.
		this(context, 25);
	}
	
	public AddressDropView(Context context, int viewHeight) {
		super(context);
		websites = new ArrayList<Website>();

		// Initialize the websites used inside this app
		Website taxonweb = new Website("Tax On Web", "http://www.taxonweb.be", R.drawable.beicon, context);
		Website myminfin = new Website("My Minfin", "http://www.myminfin.be", R.drawable.myminfin, context);
		Website onp = new Website("ONP", "http://www.onprvp.fgov.be/fr/about/Pages/Mypension.aspx", R.drawable.onp, context);
		Website biztax = new Website("BizTax", "http://www.biztax.be", R.drawable.beicon, context);
		Website intervat = new Website("InterVAT", "http://minfin.fgov.be/portail2/fr/e-services/intervat/index.htm", R.drawable.beicon, context);
		Website finprof = new Website("FinProf", "http://minfin.fgov.be/portail2/fr/e-services/finprof/index.htm", R.drawable.beicon, context);
		// These sites are created but not offered in the list
		new Website("PRM On Web", "http://www.prm-on-web.be", R.drawable.beicon, context);
		new Website("Belcotax", "http://www.belcotax-on-web.be", R.drawable.beicon, context);
		new Website("Mutualité chrétienne", "http://www.mc.be", R.drawable.mc, context);
		new Website("Registre National", "http://www.belgium.be/fr/services_en_ligne/app_dossier_personnel.jsp", R.drawable.beicon, context);
		new Website("Handiweb", "https://www.socialsecurity.be/web6/handiweb?login.type=citizen", R.drawable.beicon, context);
		Website taxworkbox = new Website("TaxWorkBox", "http://ccff02.minfin.fgov.be/taxonweb/app/pro/public/taxworkbox/home.do", R.drawable.beicon, context);
		Website ehealth = new Website("eHealth", "http://www.ehealth.fgov.be", R.drawable.beicon, context);

		// Only these eight sites are offered, at positions 0 to 7 in this order.
		websites.add(taxonweb);
		websites.add(myminfin);
		websites.add(onp);
		websites.add(biztax);
		websites.add(intervat);
		websites.add(finprof);
		websites.add(taxworkbox);
		websites.add(ehealth);

		// The int cast truncates, so a height of 25 gives 12 and a height of 71 gives 35.
		textSize = (int) (viewHeight * 0.5);
		
		// We only show the spinner at first. During the first call to onTouch(), we populate the spinner.
		spinner = new ReselectableSpinner(context);
		ArrayList<CharSequence> seqs = new ArrayList<CharSequence>();
		seqs.add(context.getResources().getString(R.string.select_service));
		// This placeholder adapter holds exactly one item, which is what the count check in
		// isPopulated tells apart from the full list.
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, seqs);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		spinner.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// The first touch on the spinner reaches onTouch, which populates it.
		spinner.setOnTouchListener(this);
		
		addView(spinner);
	}
	
	/**
	 * Replaces the placeholder adapter with one label per site, built in websites order at
	 * textSize.
	 */
	private void populateSpinner() {
		ArrayList<CharSequence> seqs = new ArrayList<CharSequence>();
		for(Website s : websites) {
			seqs.add(s.getCharSequenceForDropDown(textSize));
		}
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, seqs);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		spinner.setOnItemSelectedListener(listener);
	}

	/**
	 * pos must come from the populated adapter; a position outside 0 to 7 throws
	 * IndexOutOfBoundsException.
	 */
	public String getUrlOfWebsiteAtPosition(int pos) {
		return websites.get(pos).getUrl();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		populateSpinner();
		// Do not do it every time, once is enough.
		spinner.setOnTouchListener(null);
		// Returning false lets the spinner handle the same touch normally, so it opens its
		// drop-down with the list just installed.
		return false;
	}

	public boolean isPopulated() {
		// The placeholder adapter has 1 item and the populated one has 8; this relies on the
		// populated list holding more than one site.
		return (spinner.getAdapter().getCount() > 1);
	}
	
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		// ViewGroup.setEnabled does not reach child views, so the spinner is disabled explicitly
		// to keep it from opening.
		spinner.setEnabled(enable);
	}

}
