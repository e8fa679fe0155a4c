/*
 * Shows a paged list of articles fetched as JSON from the ARTICLES_VIEW endpoint, with an
 * autocomplete box that narrows the list to one filter. onCreateView reads the member id and ds
 * from PreferenceStore and starts LoadArticlesTask for the first four rows. The scroll listener
 * then starts LoadMoreTask with start set to the rows already shown, and picking a suggestion
 * starts FilterTask with that filter's id. All three tasks download on a background thread and
 * parse on the UI thread, sharing articles, totalCount, fetchedBody, articlesAdapter and
 * progressDialog. totalCount, taken from each response's count, is what lets paging continue.
 */
package com.ixvelin.myesqng;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelin.myesqng.domain.Message;
import com.ixvelin.myesqng.ui.DashboardActivity;
import com.ixvelin.myesqng.util.ItemListFetcherAlt;
import com.ixvelin.myesqng.util.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesFragment extends Fragment {
	
	ListView articleList;
	TextView statusView;
	/**
	 * Unfiltered articles: replaced by LoadArticlesTask and appended to by LoadMoreTask.
	 */
	private ArrayList<Message> articles=new ArrayList<Message>();
	/**
	 * Results of the current filter; cleared before each FilterTask starts.
	 */
	private ArrayList<Message> filteredArticles=new ArrayList<Message>();
	ArticleAdapter articlesAdapter;
	NetworkChecker networkChecker;
	/**
	 * Holds whichever alert dialog was shown last; the OK buttons of both dialog helpers cancel
	 * through this field.
	 */
	AlertDialog alertDialog = null;
	/**
	 * Non-null only from createProgressDialog until dismissProgress resets it.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * totalCount keeps the server's count as text; it stays null until a response arrives, and
	 * while it is null no further pages are requested.
	 */
	String fetchedBody,responseJson,totalCount;
	String memberId,filterName,filterId,memberDs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_articles, container,
				false);
		final AutoCompleteTextView searchView = (AutoCompleteTextView) view.findViewById(R.id.searchView);
		articleList=(ListView) view.findViewById(R.id.articles_list);
		statusView = (TextView) view.findViewById(R.id.detailsLayout);
		PreferenceStore prefs = new PreferenceStore(getContext());
		memberId = prefs.getMuserId();
		memberDs=prefs.getMds();
		networkChecker = new NetworkChecker(getContext());
		// Without a network the fragment shows a dialog and starts no load, so the list stays
		// empty and totalCount stays null.
		if (networkChecker.isNetworkAvailable()) {
			try {
				String baseUrl = getResources().getString(R.string.ARTICLES_VIEW);
				// The first page always asks for rows 0 to 3 with no filter; only the id and ds
				// are URL-encoded, and since UTF-8 is always supported the catch below is not
				// expected to run.
				String params="start=0&rows=4&filter=&desc=true&archives=Articles&sid="
						+ URLEncoder.encode(memberId, "UTF-8")
						+ "&ds="+ URLEncoder.encode(memberDs, "UTF-8");
				new LoadArticlesTask().execute(baseUrl + "?" + params);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			showMessageDialog("Network unavailable");
			
		}
		
		// Registered whether or not the first load started; it requests nothing until totalCount
		// has been set.
		articleList.setOnScrollListener(createScrollListener());
		
		// Suggestions are requested from the first typed character.
		searchView.setThreshold(1);
        String autofillUrl = getResources().getString(R.string.SEARCH_AUTOFILL);
        SearchAdapter adapter = new SearchAdapter(getActivity(), searchView.getText().toString(),memberId,memberDs,autofillUrl, true);
        searchView.setAdapter(adapter);
        
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,
        			long id) {
        		// The clicked position indexes ItemListFetcherAlt.items directly, so that list
        		// must be in the same order as the suggestions the adapter shows.
        		filterName = ItemListFetcherAlt.items.get(position).getName();
        		filterId = ItemListFetcherAlt.items.get(position).getId();
        		// Cleared so the new filter's results replace, rather than extend, the previous
        		// filter's list.
        		filteredArticles.clear();
        		try {
        			String baseUrl = getResources().getString(R.string.ARTICLES_VIEW);
        			// Same first-page query as the initial load, but with filterId in the filter
        			// parameter.
        			String params="start=0&rows=4&filter="+ filterId + "&desc=true&archives=Articles&sid="
        					+ URLEncoder.encode(memberId, "UTF-8")
        					+ "&ds="+ URLEncoder.encode(memberDs, "UTF-8");
        			new FilterTask().execute(baseUrl + "?" + params);
        		} catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
        		}
        		
        	}
        });	
        
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	
        	@Override
        	public void onFocusChange(View v, boolean hasFocus) {

        		// Losing focus starts no request; it only records filterName and filterId when the
        		// typed text equals a suggestion, ignoring case.
        		if (!hasFocus) {
        			String typedText = searchView.getText()
        					.toString();
        			ListAdapter adpt = searchView
        					.getAdapter();
        			searchView.showDropDown();
        			int count = adpt.getCount();

        			// Select the suggestion matching the typed text
        			for (int i = 0; i < count; i++) {
        				// Every match overwrites the previous one, so with duplicate suggestion
        				// texts the last one wins; index i is used on ItemListFetcherAlt.items
        				// under the same ordering rule as the click handler.
        				if (typedText.equalsIgnoreCase(adpt.getItem(i).toString())) {
        					filterName = ItemListFetcherAlt.items.get(i).getName();
        	        		filterId = ItemListFetcherAlt.items.get(i).getId();
        				}
        			}
        			

        		}
        	}
        });
		return view;
		}
	
	/**
	 * Loads the first page and replaces the contents of articles with it.
	 */
	public class LoadArticlesTask extends AsyncTask<String, Void, String> {
		JSONObject json;
		
		/**
		 * Runs off the UI thread; any failure, including a network error, becomes a null result,
		 * which onPostExecute ignores apart from closing the progress dialog.
		 */
		protected String doInBackground(String... urlString) {
			try {
				String url = urlString[0];
				
				fetchedBody = HttpHelper.httpGet(url);
				return fetchedBody;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String fetchResult) {
			
			// Dismissed first so the dialog closes even when the response cannot be parsed.
			dismissProgress();
			try {
				if (fetchResult != null) {
					try {
						responseJson=fetchResult;
						json = new JSONObject(fetchResult);
						// count is read before anything else, so a response without it throws
						// JSONException and is dropped, leaving the list unchanged.
						totalCount=json.getString("count");
						
						// A result key marks a server-side outcome instead of data: 'failed' and
						// 'error' each show a status line, and any other value shows nothing.
						if (json.has("result")) {
							String info = json.getString("result");
							
							if (info.equalsIgnoreCase("failed")) {
								statusView.setVisibility(View.VISIBLE);
								statusView.setText("No Details Found");
							}else if(info.equalsIgnoreCase("error")){
								statusView.setVisibility(View.VISIBLE);
								statusView.setText("Session Timed Out");
							}
							
						}else{
							JSONArray arr = json.getJSONArray("data");
							int len =arr.length();
							// An empty data array leaves the earlier articles and adapter
							// untouched, because clearing happens only inside this branch.
							if(len>0){
								articles.clear();
								for (int i = 0; i < len; i++) {
									 // The cast expects every entry in data to be an object; any
									 // other value throws, the outer handler catches it, and rows
									 // parsed before it stay in articles without reaching the
									 // adapter.
									 JSONObject o = (JSONObject) arr.get(i);
									 Message article = new Message();
										// Each key is copied only when present, onto reused
										// Message fields: title into messageId, content into
										// message, category id into attachment, category name into
										// messageType, posted-by into subject, its id into
										// messageTime, posted-on into date and archive into
										// status.
										if (o.has("id")) {
											article.setUserId(o.getString("id"));
										}
										if (o.has("articleTitle")) {
											article.setMessageId(o
													.getString("articleTitle"));
										}
										if (o.has("articleContent")) {
											article.setMessage(o.getString("articleContent"));
										}
										if (o.has("categoryId")) {
											article.setAttachment(o.getString("categoryId"));

										}
										if (o.has("categoryName")) {
											article.setMessageType(o.getString("categoryName"));
										}
										if (o.has("articleTo")) {
											article.setRecipient(o.getString("articleTo"));
										}
										if (o.has("postedBy")) {
											article.setSubject(o.getString("postedBy"));
										}
										if (o.has("postedById")) {
											article.setMessageTime(o.getString("postedById"));
										}
										if (o.has("strPostedOn")) {
											article.setDate(o
													.getString("strPostedOn"));
										}
										if (o.has("archive")) {
											article.setStatus(o.getString("archive"));
										}
										articles.add(article);
								}
								statusView.setVisibility(View.GONE);
								// A new adapter is built on every load instead of updating the old
								// one, and notifyDataSetChanged then redraws it.
								articlesAdapter = new ArticleAdapter(getActivity(),articles,memberId,memberDs);
								articleList.setAdapter(articlesAdapter);
								articlesAdapter.notifyDataSetChanged();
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

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the download starts, so the dialog stays up for the
			// whole request.
			showProgress("Loading...");

		}
	}
	/**
	 * Like showMessageDialog, but OK also opens DashboardActivity; FilterTask uses it for failed
	 * or timed-out filters.
	 */
	private void showRedirectDialog(String msg) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    builder.setMessage(msg);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

	             @Override
	             public void onClick(DialogInterface dialog,int which) {                
	                 // Cancels through the shared field, which points at this dialog unless
	                 // another alert has been shown since.
	                 alertDialog.cancel();
	                 Intent intent = new Intent(getContext(),
				DashboardActivity.class);
		
		startActivity(intent);
	             }
	    });

	    alertDialog = builder.create();
	    alertDialog.show();    
	    // The message view exists only after show(), so the centering has to come after that call.
	    TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
	    messageText.setGravity(Gravity.CENTER);
	}
	
	private void showMessageDialog(String msg) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    builder.setMessage(msg);
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog,int which) {                
	            alertDialog.cancel();
	        }
	    });

	    alertDialog = builder.create();
	    alertDialog.show();    
	    TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
	    messageText.setGravity(Gravity.CENTER);
	}
		/**
		 * Does nothing when no dialog is showing; nulling the field makes the next showProgress
		 * build a new dialog.
		 */
		public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void showProgress(String message) {
		// An existing dialog is reused with the new text instead of a second one being stacked on
		// top.
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		} else {
			createProgressDialog(message);
		}
	}

	public void createProgressDialog(String message) {
		dismissProgress();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(message);
		// Cancelable, so back closes it while the request keeps running; the field still holds it
		// until the task's dismissProgress clears it.
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	// Loads the next page once the list is scrolled to its end
	private AbsListView.OnScrollListener createScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {

				// Paging runs only when scrolling stops with the last row visible and fewer rows
				// shown than count. For example, with count '10', 4 rows shown and last visible
				// position 3, the test 3 >= 3 and 4 < 10 holds, so start=4 fetches rows 4 to 7.
				// Next, start=8 fetches the last two, and once 10 rows are shown the check fails.
				int shownCount = articleList.getCount() ;
				// Before any response totalCount is null, which gives 0, so no page is requested.
				int availableCount =totalCount == null ? 0 : Integer.parseInt(totalCount)  ;
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& articleList.getLastVisiblePosition() >= shownCount - 1&&shownCount<availableCount) {
					// NetworkChecker also toasts when no network is active, so an offline user
					// sees both that toast and the dialog below.
					NetworkChecker nc = new NetworkChecker(getActivity());
					if (nc.isNetworkAvailable()) {
						try {
							String baseUrl = getResources().getString(R.string.ARTICLES_VIEW);
							// start is the number of rows already in the list, so each page
							// follows on from the last; the filter is left empty.
							String params="start="+shownCount+"&rows=4&filter=&desc=true&archives=Articles&sid="
									+ URLEncoder.encode(memberId, "UTF-8")
									+ "&ds="+ URLEncoder.encode(memberDs, "UTF-8");
							new LoadMoreTask().execute(baseUrl + "?" + params);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						showMessageDialog("Network Unavailable");
					}
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		};
	}
	
	/**
	 * Appends the next page to articles; it parses the same way as LoadArticlesTask but never
	 * clears the list.
	 */
	public class LoadMoreTask extends AsyncTask<String, Void, String> {
		JSONObject json;

		protected String doInBackground(String... urlString) {
			try {
				String url = urlString[0];
				fetchedBody = HttpHelper.httpGet(url);
				return fetchedBody;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		

		@Override
		protected void onPostExecute(String fetchResult) {
			dismissProgress();
			try {
				if (fetchResult != null) {
					try {
						responseJson=fetchResult;
						json = new JSONObject(fetchResult);
						// count is refreshed from every page, so the paging limit follows the
						// server's latest total.
						totalCount=json.getString("count");
						if (json.has("result")) {
							String info = json.getString("result");
							if (info.equalsIgnoreCase("failed")) {
								statusView.setVisibility(View.VISIBLE);
								statusView.setText("No Details Found");
							}else if(info.equalsIgnoreCase("error")){
								statusView.setVisibility(View.VISIBLE);
								statusView.setText("Session Timed Out");
							}
							
						}else{
							JSONArray arr = json.getJSONArray("data");
							int len =arr.length();
							if(len>0){
								for (int i = 0; i < len; i++) {
									 JSONObject o = (JSONObject) arr.get(i);
									 Message article = new Message();
										if (o.has("id")) {
											article.setUserId(o.getString("id"));
										}
										if (o.has("articleTitle")) {
											article.setMessageId(o
													.getString("articleTitle"));
										}
										if (o.has("articleContent")) {
											article.setMessage(o.getString("articleContent"));
										}
										if (o.has("categoryId")) {
											article.setAttachment(o.getString("categoryId"));

										}
										if (o.has("categoryName")) {
											article.setMessageType(o.getString("categoryName"));
										}
										if (o.has("articleTo")) {
											article.setRecipient(o.getString("articleTo"));
										}
										if (o.has("postedBy")) {
											article.setSubject(o.getString("postedBy"));
										}
										if (o.has("postedById")) {
											article.setMessageTime(o.getString("postedById"));
										}
										if (o.has("strPostedOn")) {
											article.setDate(o
													.getString("strPostedOn"));
										}
										if (o.has("archive")) {
											article.setStatus(o.getString("archive"));
										}
										// Appended, not replaced, so articles grows with each page
										// and shownCount in the scroll listener rises by the rows
										// received.
										articles.add(article);
								}
								statusView.setVisibility(View.GONE);
								// The whole list, old rows and new, goes into a fresh adapter.
								articlesAdapter = new ArticleAdapter(getActivity(),articles,memberId,memberDs);
								articleList.setAdapter(articlesAdapter);
								articlesAdapter.notifyDataSetChanged();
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

			@Override
			protected void onPreExecute() {
				showProgress("Loading...");
			}
	}
		/**
		 * Shows the results for filterId, kept in filteredArticles, while articles is left as it
		 * is.
		 */
		public class FilterTask extends AsyncTask<String, Void, String> {
			JSONObject json;
			
			protected String doInBackground(String... urlString) {
				try {
					String url = urlString[0];
					
					fetchedBody = HttpHelper.httpGet(url);
					return fetchedBody;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String fetchResult) {
				
				
				try {
					if (fetchResult != null) {
						try {
							json = new JSONObject(fetchResult);
							
							// Here a failed or error result opens a dialog whose OK leads to
							// DashboardActivity, instead of showing the status line.
							if (json.has("result")) {
								String info = json.getString("result");
								if (info.equalsIgnoreCase("failed")) {
									showRedirectDialog("No Details Found");
								}else if(info.equalsIgnoreCase("error")){
									showRedirectDialog("Session Timed Out");
								}
								
							}else{
								JSONArray arr = json.getJSONArray("data");
								int len =arr.length();
								// An empty data array changes nothing on screen, and the cleared
								// filteredArticles stays empty.
								if(len>0){
									for (int i = 0; i < len; i++) {
										 JSONObject o = (JSONObject) arr.get(i);
										 Message article = new Message();
											if (o.has("id")) {
												article.setUserId(o.getString("id"));
											}
											if (o.has("articleTitle")) {
												article.setMessageId(o
														.getString("articleTitle"));
											}
											if (o.has("articleContent")) {
												article.setMessage(o.getString("articleContent"));
											}
											if (o.has("categoryId")) {
												article.setAttachment(o.getString("categoryId"));

											}
											if (o.has("categoryName")) {
												article.setMessageType(o.getString("categoryName"));
											}
											if (o.has("articleTo")) {
												article.setRecipient(o.getString("articleTo"));
											}
											if (o.has("postedBy")) {
												article.setSubject(o.getString("postedBy"));
											}
											if (o.has("postedById")) {
												article.setMessageTime(o.getString("postedById"));
											}
											if (o.has("strPostedOn")) {
												article.setDate(o
														.getString("strPostedOn"));
											}
											if (o.has("archive")) {
												article.setStatus(o.getString("archive"));
											}
											filteredArticles.add(article);
									}
									// A fresh adapter over filteredArticles takes the place of the
									// current one.
									articlesAdapter = new ArticleAdapter(getActivity(),filteredArticles,memberId,memberDs);
									articleList.setAdapter(articlesAdapter);
									// count is read only after the rows are shown and only for a
									// non-empty result, so a filter response without count still
									// shows its rows and leaves totalCount unchanged.
									totalCount=json.getString("count");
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

			/**
			 * Left empty, so no progress dialog appears while filtering.
			 */
			@Override
			protected void onPreExecute() {

			}
		}
}
