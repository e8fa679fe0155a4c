/*
 * Runs a search by GET and turns the reply into SearchResult items. fetchItems appends the phrase,
 * sid and ds to baseUrl, then reads the first line of the reply as a JSON array of objects with
 * "id" and "name".
 */
package com.ixvelin.myesqng.util;

import com.ixvelin.myesqng.domain.SearchResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemListFetcher {
    /**
     * Static, so every instance shares this one list, and each call refills and returns the same
     * object.
     */
    public static List<SearchResult> items = new ArrayList<SearchResult>();
    String sessionId;
    String dataSource;
    String baseUrl;

    public List<SearchResult> fetchItems(String searchPhrase, String sessionId, String dataSource, String baseUrl) {
        try
        {
            // Only spaces in the phrase are escaped, as %20; sid and ds are fully URL-encoded. The
            // phrase goes straight after baseUrl.
            searchPhrase = searchPhrase.replace(" ", "%20");
            this.sessionId = sessionId;
            this.dataSource = dataSource;
            this.baseUrl = baseUrl;
            String newBaseUrl = this.baseUrl + searchPhrase + '&' + "sid=" + URLEncoder.encode(sessionId, "UTF-8") + '&' + "ds=" + URLEncoder.encode(dataSource, "UTF-8");

            URL url = new URL(newBaseUrl);
            URLConnection conn = url.openConnection();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

            String rsp = "";
            // Only the first line is parsed, so the array must arrive on a single line.
            rsp = reader.readLine();

            JSONArray jsonArray = new JSONArray(rsp);
            // The list is cleared only after the array parses, so an earlier failure returns the
            // previous results unchanged. A failure inside the loop leaves a partial list.
            items.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemObject = jsonArray.getJSONObject(i);
                SearchResult sr = new SearchResult(itemObject.getString("id"), itemObject.getString("name"));
                items.add(sr);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }
}
