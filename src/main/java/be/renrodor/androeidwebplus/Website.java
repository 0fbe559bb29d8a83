/*
 * Holds a site's name, URL and icon resource and builds styled list text from them. toCharSequence
 * gives the icon, the name in bold and the URL, while getCharSequenceForDropDown gives only the
 * icon and the bold name at a size the caller chooses.
 */
package be.renrodor.androeidwebplus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;

public class Website {
    private String name;
    private String url;
    private int iconResId;
    private Context context;
    
    public Website(String name, String url, int iconResId, Context context) {
    	this.name = name;
    	this.url = url;
    	this.iconResId = iconResId;
    	this.context = context;
    }
    
    public String getName() {
    	return name;
    }
    
    public String getUrl() {
    	return url;
    }
    
    public int getIconResID() {
    	return iconResId;
    }
    
    // Utility function to place an icon at the beginning of the string
    public CharSequence toCharSequence() {
    	SpannableStringBuilder ssb = new SpannableStringBuilder();
    	// The first space is replaced by the icon span over index 0 to 1, and the second keeps the
    	// icon apart from the name.
    	ssb.append("  ");
    	ssb.append(name);
    	TextAppearanceSpan appearance = new TextAppearanceSpan("sans",Typeface.BOLD,25,ColorStateList.valueOf(Color.BLACK),ColorStateList.valueOf(Color.BLACK));
    	// The span covers only the spaces and the name, so the URL appended next stays plain. The
    	// size of 25 is in pixels.
    	ssb.setSpan(appearance, 0, ssb.toString().length(), 0);
    	ssb.append("  ");
    	ssb.append(url);
    	ImageSpan img = new ImageSpan(context, iconResId, ImageSpan.ALIGN_BASELINE);
    	ssb.setSpan(img, 0, 1, 0);
    	return ssb;
    }
    
    // Each string is composed of the icon and the name of the entity (Bold)
    public CharSequence getCharSequenceForDropDown(int size) {
    	SpannableStringBuilder ssb = new SpannableStringBuilder();
    	ssb.append("  ");
    	ssb.append(name);
    	// The caller chooses the text size in pixels; there is no URL, so the span covers the
    	// whole text.
    	TextAppearanceSpan appearance = new TextAppearanceSpan("sans",Typeface.BOLD,size,ColorStateList.valueOf(Color.BLACK),ColorStateList.valueOf(Color.BLACK));
    	ssb.setSpan(appearance, 0, ssb.toString().length(), 0);
    	ImageSpan img = new ImageSpan(context, iconResId, ImageSpan.ALIGN_BASELINE);
    	ssb.setSpan(img, 0, 1, 0);
    	return ssb;
    }
}
