/*
 * Shows a list of Message items as rows and opens an article when a row is tapped. getView fills
 * each row through an ArticleViewHolder, then attaches a click listener. The listener builds a
 * query from the item's user id and the encoded session and data-source values, and starts a
 * FetchArticleTask. The task fetches the response on a background thread. Back on the UI thread it
 * parses the response as JSON and starts ArticleViewActivity with the title and content, or shows
 * a toast when nothing came back.
 */
package com.ixvelin.myesqng;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvelin.myesqng.domain.Message;
import com.ixvelin.myesqng.ui.ArticleViewActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesAdapter extends BaseAdapter {

	/**
	 * Held as passed in, not copied; getCount and getItem read it on every call.
	 */
	private ArrayList<Message> articles;
	String dataSource, sessionId;
	FragmentActivity activity;

	public ArticlesAdapter(FragmentActivity activity, ArrayList<Message> articles,
			String sessionId, String dataSource) {
		this.activity = activity;
		this.articles = articles;
		this.sessionId = sessionId;
		this.dataSource = dataSource;
	}

	@Override
	public int getCount() {
		return this.articles.size();
	}

	@Override
	public Object getItem(int position) {
		return this.articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {

		ArticleViewHolder holder = null;

		// A row is inflated only when no recycled view is offered; its text views are looked up
		// once and kept as the tag, so reuse skips findViewById.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.item_articlesview, null);

			holder = new ArticleViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.header1);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.header2);
			holder.previewView = (TextView) convertView.findViewById(R.id.header3);

			convertView.setTag(holder);

		} else {
			holder = (ArticleViewHolder) convertView.getTag();
		}

		final Message item = this.articles.get(position);
		// A missing poster name or content shows as empty text.
		try {
			
			holder.titleView.setText(item.getMessageId());
			// The subtitle is the date, a dash, then the subject with tabs turned into spaces:
			// subject "Fees\tDue" gives "<date>-Fees Due", and a null subject leaves just
			// "<date>-".
			holder.subtitleView.setText(item.getDate() + "-" + (item.getSubject() == null ? "" : item.getSubject()).replaceAll("\t", " "));
			String content = item.getMessage() == null ? "" : item.getMessage();
			// Keeps at most the first 100 characters: a 250-character message shows 100, a
			// 40-character one shows all 40.
			String preview = content.substring(0, Math.min(100, content.length()));
			holder.previewView.setText(preview);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The listener is set again on every bind, so a recycled row always opens the item it now
		// shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override	 
			public void onClick(View v) {
				try {
					
					// Gives "id=<userId>&sid=<encoded>&ds=<encoded>"; only the session and
					// data-source values are URL-encoded.
					String postData = "id="
							+ item.getUserId()
							+ "&sid="
							+ URLEncoder.encode(sessionId, "UTF-8")
							+ "&ds="
							+ URLEncoder.encode(dataSource, "UTF-8");

					String url = activity.getResources().getString(R.string.ARTICLE_CLICK)
							+ "?" + postData;

					new FetchArticleTask()
							.execute(url);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		});

		return convertView;
	}

	/**
	 * doInBackground does the fetch off the UI thread, and onPostExecute hands the result to
	 * openArticle on the UI thread.
	 */
	public class FetchArticleTask extends AsyncTask<String, String, String> {

		JSONObject article;

		protected String fetchArticleContent(String... params) {

			String response = null;

			try {
				
				// Any failure leaves the response null, which openArticle reports.
				response = com.ixvelin.myesqng.util.HttpHelper.httpGet(params[0]);
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return response;
		}

		protected void openArticle(String response) {
		
			if(response != null) {
				try {
					
					// getString throws JSONException when a key is missing, so a response lacking
					// id, articleTitle or articleContent is logged and opens nothing.
					article = new JSONObject(response);
					
					// The value is unused; the call only requires the key to be present.
					article.getString("id");
					String title = article.getString("articleTitle");
					String content = article.getString("articleContent");
					
					Intent articleIntent = new Intent(activity,
							ArticleViewActivity.class);
					articleIntent.putExtra("articleTitle", title);
					articleIntent.putExtra("articleContent", content);
					activity.startActivity(articleIntent);
					
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				Toast.makeText(activity, "Network Unavailable", Toast.LENGTH_SHORT).show();
			}
			
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected String doInBackground(String... params) {
			return fetchArticleContent(params);
		}

		@Override
		protected void onPostExecute(String response) {
			openArticle(response);
		}

	}

	class ArticleViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public TextView previewView;
	}
}
