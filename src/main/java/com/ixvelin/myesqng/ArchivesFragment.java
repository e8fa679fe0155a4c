/*
 * Shows a list of archived articles and lets the user narrow it by picking a search suggestion.
 * When the view is created, it reads the stored sid and ds values and starts an ArchiveLoadTask
 * that fetches the full archive list from the ARTICLES_VIEW endpoint. It also sets up an
 * autocomplete box; picking a suggestion starts a SearchTask against the same endpoint with a
 * filter id and a page of four rows. Both tasks parse a JSON body into Message objects and put a
 * new ArticlesAdapter into the shared list view, or show a message when the body carries a result
 * key instead, while the progress helpers keep at most one dialog in progressDialog.
 */
package com.ixvelin.myesqng;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelin.myesqng.domain.Message;
import com.ixvelin.myesqng.ui.DashboardActivity;
import com.ixvelin.myesqng.util.HttpHelper;
import com.ixvelin.myesqng.util.ItemListFetcher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchivesFragment extends Fragment {
	
	AutoCompleteTextView searchView;
	ListView listView;
	TextView messageView;
	ArticlesAdapter adapter;
	LinearLayout searchLayout;
	/**
	 * Rows from the full archive load, cleared and refilled on each successful load that has at
	 * least one entry.
	 */
	private ArrayList<Message> archives = new ArrayList<Message>();
	/**
	 * Rows from the chosen suggestion's search, cleared on each pick before its SearchTask starts
	 * and then filled by that task.
	 */
	private ArrayList<Message> searchResults = new ArrayList<Message>();
	/**
	 * Id of the chosen suggestion, set on a pick, or when focus leaves the box with text that
	 * matches a suggestion exactly, ignoring case.
	 */
	String selectedId;
	String selectedTitle;
	/**
	 * Last raw body fetched by either task, written from a background thread.
	 */
	String response;
	String sid;
	String ds;
	/**
	 * Dialog built by showMessageDialog; its OK handler cancels it through this field.
	 */
	AlertDialog dialog = null;
	ProgressDialog progressDialog = null;
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {

	    // Inflate the layout for this fragment
	    View view = inflater.inflate(R.layout.fragment_archives, container, false);
	    searchView = (AutoCompleteTextView) view.findViewById(R.id.archivesSearchView);
	    listView = (ListView) view.findViewById(R.id.archives_list);
	    messageView = (TextView) view.findViewById(R.id.detailsArchivesLayout);
	    searchLayout = (LinearLayout) view.findViewById(R.id.archivesSearchLayout);
	    
	    // sid and ds are sent URL-encoded in every request below, and URLEncoder.encode throws on
	    // null, so both must be stored before this view is created.
	    PreferenceStore prefStore = new PreferenceStore(getContext());
	    sid = prefStore.getMuserId();
	    ds = prefStore.getMds();
	    
	    try{
		    String baseUrl = getResources().getString(R.string.ARTICLES_VIEW);
		    // An empty filter with archives=Archives asks for the unfiltered archive list; unlike
		    // the search request, no start or rows values are sent.
		    String urlParams = "filter=&desc=true&archives=Archives&sid="+URLEncoder.encode(sid,"UTF-8")+"&ds="+URLEncoder.encode(ds,"UTF-8");
			
		    new ArchiveLoadTask().execute(baseUrl+"?"+urlParams);

	    }catch(UnsupportedEncodingException e){
	    	e.printStackTrace();
	    }
	    
	    // Suggestions appear after a single typed character.
	    searchView.setThreshold(1);
	    String listUrl = getResources().getString(R.string.SEARCH_ARCHIVES_AUTOFILL);
	    
	    searchView.setAdapter(new SearchSuggestionAdapter(getActivity(),searchView.getText().toString(),sid,ds,listUrl,true));
	    
	    searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// The position indexes the static ItemListFetcher.items list, so that list must
				// stay in the same order as the dropdown rows.
				selectedTitle = ItemListFetcher.items.get(position).getName();
				selectedId = ItemListFetcher.items.get(position).getId();
				searchResults.clear();
				
				try{
					String baseUrl = getResources().getString(R.string.ARTICLES_VIEW);
					// start=0 and rows=4 request the first page of up to four matching articles,
					// with the chosen id placed in filter as is.
					String searchParams = "start=0&rows=4&filter="+selectedId+"&desc=true&archives=Archives&sid="+URLEncoder.encode(sid,"UTF-8")+"&ds="+URLEncoder.encode(ds,"UTF-8");
					
					new SearchTask().execute(baseUrl+"?"+searchParams);
				}catch(UnsupportedEncodingException e){
			    	e.printStackTrace();
			    } 
			}
		});
	    
	    searchView.setOnFocusChangeListener(new AutoCompleteTextView.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus leaves the box, text that was typed in full rather than picked still
				// selects a suggestion if it equals one, ignoring case; if several rows are equal,
				// the last one wins.
				if(!hasFocus){
					String enteredText = searchView.getText().toString();
					ListAdapter items = searchView.getAdapter();
					searchView.showDropDown();
					for(int i=0;i<items.getCount();i++){
						if(enteredText.equalsIgnoreCase(items.getItem(i).toString())){
							selectedTitle = ItemListFetcher.items.get(i).getName();
							selectedId = ItemListFetcher.items.get(i).getId();
						}
					}
				}
			}
		});
	    
	    return view;
	  }
	  
	  /**
	   * Shows a centered message whose OK button cancels the dialog and opens DashboardActivity;
	   * SearchTask uses it for failed and timed-out replies.
	   */
	  private void showMessageDialog(String message){
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(message);
			// add a button
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialogInterface, int which) {
			    	dialog.cancel();
			    	Intent intent = new Intent(getContext(), DashboardActivity.class);
					startActivity(intent);
			    }
			});
	
			// create and show the alert dialog
			dialog = builder.create();
			dialog.show();
			// The message TextView only exists after show(), so the centering must come after it.
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
		}
	  
	  /**
	   * Fetches the full archive list off the main thread and fills listView, showing the shared
	   * progress dialog while the request runs.
	   */
	  public class ArchiveLoadTask extends AsyncTask<String, Void, String> {
			
			JSONObject json;
			
			@Override
			protected void onPreExecute(){
				showLoading("Loading...");
			}

			@Override
			protected String doInBackground(String... urls) {
				String response = null;
				try {
					// The body is also stored on the fragment field; a request that throws leaves
					// result null, and onPostExecute then only hides the progress dialog.
					ArchivesFragment.this.response = HttpHelper.httpGet(urls[0]);
					response = ArchivesFragment.this.response;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				// Hidden first so that every outcome, including a null body or a parse failure,
				// clears the dialog.
				hideProgress();
				try {
					if(result != null){
						try{
							json = new JSONObject(result);
							// A result key marks a failure reply: failed hides the search row and
							// shows No Details Found, error shows Session Timed Out, and any other
							// value shows nothing.
							if (json.has("result")) {
								String error = json.getString("result");
								if(error.equalsIgnoreCase("failed")) {
									messageView.setVisibility(View.VISIBLE);
									searchLayout.setVisibility(View.GONE);
									messageView.setText("No Details Found");
								}else if(error.equalsIgnoreCase("error")) {
									messageView.setVisibility(View.VISIBLE);
									messageView.setText("Session Timed Out");
								}
							}else{
								
								// Without a result key a data array is required; if it is absent,
								// getJSONArray throws and the catch below leaves the view
								// unchanged.
								JSONArray dataArray = json.getJSONArray("data");
								int cntObj = dataArray.length();
								
								// With zero entries the previous list and message view stay as
								// they were.
								if (cntObj > 0) {
									JSONObject jsonObject;
									archives.clear();
									for (int i = 0; i < cntObj; i++) {
										jsonObject = (JSONObject) dataArray.get(i);
										Message message = new Message();
											
										// Each field is copied only if present, into Message
										// setters with other names: id to userId, articleTitle to
										// messageId, articleContent to message, categoryId to
										// attachment, categoryName to messageType, articleTo to
										// recipient, postedBy to subject, postedById to
										// messageTime, strPostedOn to date and archive to status.
										if (jsonObject.has("id")) {
											message.setUserId(jsonObject.getString("id"));
										}
										if (jsonObject.has("articleTitle")) {
											message.setMessageId(jsonObject.getString("articleTitle"));
										}
										if (jsonObject.has("articleContent")) {
											message.setMessage(jsonObject.getString("articleContent"));
										}
										if (jsonObject.has("categoryId")) {
											message.setAttachment(jsonObject.getString("categoryId"));
										}
										if (jsonObject.has("categoryName")) {
											message.setMessageType(jsonObject.getString("categoryName"));
										}
										if (jsonObject.has("articleTo")) {
											message.setRecipient(jsonObject.getString("articleTo"));
										}
										if (jsonObject.has("postedBy")) {
											message.setSubject(jsonObject.getString("postedBy"));
										}
										if (jsonObject.has("postedById")) {
											message.setMessageTime(jsonObject.getString("postedById"));
										}
										if (jsonObject.has("strPostedOn")) {
											message.setDate(jsonObject.getString("strPostedOn"));
										}
										if (jsonObject.has("archive")) {
											message.setStatus(jsonObject.getString("archive"));
										}
										archives.add(message);
									}
									
									// A new adapter is set on each load rather than the old one
									// being told that its data changed.
									messageView.setVisibility(View.GONE);
									adapter = new ArticlesAdapter(getActivity(),archives,sid,ds);
									listView.setAdapter(adapter);
								}
							}
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	  
	  /**
	   * Sends the same request and parses it like ArchiveLoadTask, but shows no progress dialog,
	   * reports failures through showMessageDialog, and adds to searchResults without clearing it,
	   * since the item click handler clears it first.
	   */
	  public class SearchTask extends AsyncTask<String, Void, String> {
			
			JSONObject json;
			
			@Override
			protected void onPreExecute(){
			}

			@Override
			protected String doInBackground(String... urls) {
				String response = null;
				try {
					ArchivesFragment.this.response = HttpHelper.httpGet(urls[0]);
					response = ArchivesFragment.this.response;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					if(result != null){
						try{
							json = new JSONObject(result);
							if (json.has("result")) {
								String error = json.getString("result");
								if(error.equalsIgnoreCase("failed")) {
									// Unlike the initial load, a failure reply here leads through
									// the OK button to DashboardActivity.
									showMessageDialog("No Details Found");
								}else if(error.equalsIgnoreCase("error")) {
									showMessageDialog("Session Timed Out");
								}
							}else{
								
								JSONArray dataArray = json.getJSONArray("data");
								int cntObj = dataArray.length();
								
								if (cntObj > 0) {
									JSONObject jsonObject;
									for (int i = 0; i < cntObj; i++) {
										jsonObject = (JSONObject) dataArray.get(i);
										Message message = new Message();
											
										if (jsonObject.has("id")) {
											message.setUserId(jsonObject.getString("id"));
										}
										if (jsonObject.has("articleTitle")) {
											message.setMessageId(jsonObject.getString("articleTitle"));
										}
										if (jsonObject.has("articleContent")) {
											message.setMessage(jsonObject.getString("articleContent"));
										}
										if (jsonObject.has("categoryId")) {
											message.setAttachment(jsonObject.getString("categoryId"));
										}
										if (jsonObject.has("categoryName")) {
											message.setMessageType(jsonObject.getString("categoryName"));
										}
										if (jsonObject.has("articleTo")) {
											message.setRecipient(jsonObject.getString("articleTo"));
										}
										if (jsonObject.has("postedBy")) {
											message.setSubject(jsonObject.getString("postedBy"));
										}
										if (jsonObject.has("postedById")) {
											message.setMessageTime(jsonObject.getString("postedById"));
										}
										if (jsonObject.has("strPostedOn")) {
											message.setDate(jsonObject.getString("strPostedOn"));
										}
										if (jsonObject.has("archive")) {
											message.setStatus(jsonObject.getString("archive"));
										}
										searchResults.add(message);
									}
									
									// Replaces what listView shows, while the archives list itself
									// is left as it was.
									adapter = new ArticlesAdapter(getActivity(),searchResults,sid,ds);
									listView.setAdapter(adapter);
								}
							}
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	  
	  /**
	   * Does nothing when no dialog is open; clearing the field lets showLoading create a new
	   * dialog next time.
	   */
	  public void hideProgress() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		/**
		 * Reuses an open dialog by changing its text, so repeated loads do not stack dialogs.
		 */
		public void showLoading(String msg) {
			if (progressDialog != null) {
				progressDialog.setMessage(msg);
			} else {
				showProgress(msg);
			}
		}

		/**
		 * Closes any open dialog before creating a cancelable one bound to the host activity.
		 */
		public void showProgress(String msg) {
			hideProgress();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
}
