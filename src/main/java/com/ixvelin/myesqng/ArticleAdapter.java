/*
 * Binds archived-article Message rows to list items and opens an article when a row is tapped.
 * Each row shows the title, the date and poster, and at most the first 100 characters of the
 * content. A tap sends the row's id, with sid and ds, to the ARTICLE_CLICK endpoint through
 * ArticleLoadTask, which starts ArticleViewActivity with the returned title and content.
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
import com.ixvelin.myesqng.util.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAdapter extends BaseAdapter{
	
	FragmentActivity activity;
	/**
	 * Held by reference and not copied, so changes to the caller's list show up on the next
	 * redraw.
	 */
	private ArrayList<Message> articles;
	String sid;
	String ds;
	
	public ArticleAdapter(FragmentActivity activity, ArrayList<Message> articleList, String sid, String ds){
		this.activity = activity;
		articles = articleList;
		this.sid=sid;
		this.ds=ds;
	}
	
	/**
	 * Caches a row's three text views in the view tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
	    public TextView titleView;
	    public TextView postedByView;
	    public TextView contentView;
	}
	

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int position) {
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are identified by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View articleView = convertView;
		final Message article;
		
		// Only new rows are inflated; a recycled convertView already carries its holder in the
		// tag.
		if(convertView==null){
			LayoutInflater inflater = (LayoutInflater)
					activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			articleView = inflater.inflate(R.layout.item_articlesview, null);
			
			ViewHolder holder = new ViewHolder();
			
			holder.titleView = (TextView) articleView.findViewById(R.id.header1);
			holder.postedByView = (TextView) articleView.findViewById(R.id.header2);
			holder.contentView = (TextView) articleView.findViewById(R.id.header3);
			articleView.setTag(holder);
			
		}
		
		ViewHolder holder = (ViewHolder) articleView.getTag();
		
		article= articles.get(position);
		
		// A missing poster name or content shows as empty text.
		try{
			String poster = article.getSubject() == null ? "" : article.getSubject();
			String content = article.getMessage() == null ? "" : article.getMessage();
			holder.titleView.setText(article.getMessageId());
			// For example, a date D and poster A\tB give D-By A B, with tabs in the name turned
			// into spaces; a null date prints as null.
			holder.postedByView.setText(article.getDate()+"-"+"By "+poster.replaceAll("\t", " "));
			// Content longer than 100 characters is cut to exactly its first 100, so 250
			// characters show characters 0 to 99, with no ellipsis.
			if(content.length()>100){
				String shortDescription= content.substring(0,100);
				holder.contentView.setText(shortDescription);
			}else{
				holder.contentView.setText(content);
			}
		}catch(Exception e){
	    	e.printStackTrace();
	    }
		
		
		
		// A new listener is attached on every bind, so a recycled row always opens the article now
		// at its position.
		articleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String baseUrl;
				try{
					// The id comes from userId, which holds the JSON id field, and is appended as
					// stored, while sid and ds are encoded.
					String urlParams = "id="+article.getUserId()+"&sid="+URLEncoder.encode(sid,"UTF-8")+"&ds="+URLEncoder.encode(ds,"UTF-8");
					baseUrl = activity.getResources().getString(R.string.ARTICLE_CLICK);
					new ArticleLoadTask().execute(baseUrl+"?"+urlParams);
				}catch(UnsupportedEncodingException e){
			    	e.printStackTrace();
			    }
			}
		});
		
		return articleView;
	}
	
	
	
	public class ArticleLoadTask extends AsyncTask<String, Void, String> {
		
		JSONObject json;
		
		@Override
		protected void onPreExecute(){
		}

		@Override
		protected String doInBackground(String... urls) {
			String response = null;
			try {
				response = HttpHelper.httpGet(urls[0]);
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
						// Reading id throws if the reply lacks it, so a reply without id, title or
						// content never opens the viewer.
						json.getString("id");
						String articleTitle = json.getString("articleTitle");
						String articleContent = json.getString("articleContent");
						
						Intent intent = new Intent(activity,ArticleViewActivity.class);
						intent.putExtra("articleTitle", articleTitle);
						intent.putExtra("articleContent", articleContent);
						activity.startActivity(intent);
					
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// A null body means the request threw in doInBackground.
					Toast.makeText(activity, "Network Unavailable", Toast.LENGTH_SHORT).show();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
