/*
 * Supplies an auto-complete dropdown whose entries come from a remote lookup and not from
 * ArrayAdapter's own list. The Filter passes the typed text, session id, data source and url to
 * ItemListFetcherAlt, turns the results into names, and publishResults swaps them into items,
 * which getCount and getItem read. As with any Android Filter, performFiltering runs off the UI
 * thread and publishResults runs on it.
 */
package com.ixvelin.myesqng;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.ixvelin.myesqng.domain.SearchResult;
import com.ixvelin.myesqng.util.ItemListFetcherAlt;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends ArrayAdapter {

    private Boolean mode;
    /**
     * Starts empty and is replaced as a whole on each published result rather than changed in
     * place.
     */
    private List<String> items = new ArrayList<>();
    String sessionId;
    String dataSource;
    String url;

    public SearchAdapter(Activity context, String initialText, String sessionId, String dataSource, String url, Boolean mode){
        // No objects are passed to the superclass; the count and the items come from the overrides
        // below.
        super(context, android.R.layout.simple_dropdown_item_1line);
        this.mode = mode;
        this.sessionId = sessionId;
        this.dataSource = dataSource;
        this.url = url;
    }

    /**
     * An out-of-range position falls back to the first item. When items is empty, that fallback
     * throws as well and the exception reaches the caller.
     */
    public String getItemAt(int position){
        String item;
        try{
            item =  items.get(position);
        }catch(Exception e){
            e.printStackTrace();
            item = items.get(0);
        }
        return item;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // With a null constraint, values stays null and count stays 0, so publishResults
                // keeps the old items and invalidates the list.
                FilterResults filterResults = new FilterResults();
                ItemListFetcherAlt fetcher = new ItemListFetcherAlt();
                if(constraint != null){
                    //here goes the filter logic

                    List<SearchResult> namesMatched = fetcher.fetchItems(constraint.toString(), sessionId, dataSource, url);

                    List<String> found = new ArrayList<>();
                    // Either value of mode collects the result names in the order the fetcher
                    // returned them.
                    if(!mode){
                        for (int i = 0; i < namesMatched.size(); i++) {
                            found.add(namesMatched.get(i).getName());
                        }
                    }else{
                        for (int i = 0; i < namesMatched.size(); i++) {
                            found.add(namesMatched.get(i).getName());
                        }
                    }
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null values leave the old items in place; an empty list replaces them.
                if(results != null && results.values != null)
                    items = (List<String>) results.values;
                // For example, a fetch with no matches gives an empty list and count 0, so items
                // is emptied and the list is invalidated.
                if(results != null && results.count > 0){
                    notifyDataSetChanged();
                }else
                    notifyDataSetInvalidated();

            }
        };
        return filter;
    }

    @Override
    public Object getItem(int position) {
        // Returns a String through getItemAt, with the same fallback to the first item.
        return getItemAt(position);
    }
}
