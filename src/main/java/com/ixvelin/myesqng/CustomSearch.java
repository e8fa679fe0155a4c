/*
 * An AutoCompleteTextView that fills the field with the "name" value of the chosen dropdown item,
 * which it casts to a string map.
 */
package com.ixvelin.myesqng;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.HashMap;

public class CustomSearch extends AutoCompleteTextView {

	
	public CustomSearch (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected CharSequence convertSelectionToString(Object searchObj) {
		HashMap<String, String> map = (HashMap<String, String>) searchObj;
		return map.get("name");
	}
}
