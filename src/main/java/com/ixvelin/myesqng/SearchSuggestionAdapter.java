/*
 * Supplies autocomplete suggestions fetched from a server as the user types. The filter's
 * performFiltering fetches items through ItemListFetcher with the typed text, session, data source
 * and url, and collects each result's name. publishResults then swaps that list into suggestions.
 * getCount, getItem and getSuggestionAt read that list instead of ArrayAdapter's own storage.
 */
package com.ixvelin.myesqng;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.ixvelin.myesqng.domain.SearchResult;
import com.ixvelin.myesqng.util.ItemListFetcher;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionAdapter extends ArrayAdapter {

	private List<String> suggestions = new ArrayList<String>();
	private Boolean ordered = false;
	String sessionId, dataSource, url;
	
	public SearchSuggestionAdapter(Activity activity, String initialText, String sessionId, String dataSource, String url, Boolean ord) {
		super(activity, android.R.layout.simple_dropdown_item_1line);
		ordered = ord;
		this.sessionId = sessionId;
		this.dataSource = dataSource;
		this.url = url;
	}
	
	/**
	 * A position out of range falls back to the first suggestion; when the list is empty, that
	 * second get throws IndexOutOfBoundsException.
	 */
	public String getSuggestionAt(int position) {
		try {
			return suggestions.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return suggestions.get(0);
	}
	
	@Override
	public int getCount() {
		return suggestions.size();
	}
	
	@Override
	public Filter getFilter() {
		return new Filter() {
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				
				FilterResults filterResults = new FilterResults();
				ItemListFetcher ilFetcher = new ItemListFetcher();
				
				// A null constraint leaves values null and count 0, so publishResults keeps the
				// old list and invalidates the view.
				if(constraint != null) {
					List<SearchResult> items = ilFetcher.fetchItems(constraint.toString(), sessionId, dataSource, url);
					
					// Each fetch fully replaces the previous suggestions, once published.
					List<String> found = new ArrayList<String>();
					
					if (ordered == false) {
				        for (int i = 0; i < items.size(); i++){
				        	found.add(items.get(i).getName());
				        }
					} else {
						for (int i = 0; i < items.size(); i++) {
							found.add(items.get(i).getName());
						}
					}
					
					filterResults.values = found;
					filterResults.count = found.size();
				}
												
				return filterResults;
			}
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				
				if(results != null && results.values != null) {
					suggestions = (List<String>) results.values;
				}
				// A non-empty result refreshes the dropdown; an empty one calls
				// notifyDataSetInvalidated instead.
				if(results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
				
			}
		};
	}
	
	@Override
	public Object getItem(int position) {		
		return getSuggestionAt(position);
	}
	
}
