package com.ixvelin.myesqng.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvelin.myesqng.PetitionAdapter;
import com.ixvelin.myesqng.NetworkChecker;
import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.Petition;
import com.ixvelin.myesqng.domain.PetitionFile;
import com.ixvelin.myesqng.domain.TaskLauncher;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.HttpHelper;
import com.ixvelin.myesqng.util.TaskQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetitionsActivity extends AppCompatActivity implements
                                            NestedScrollView.OnScrollChangeListener, TextWatcher, View.OnClickListener, PetitionAdapter.ShareClickListener,
                                            PetitionAdapter.PetitionClickListener {
    // for scrolling
    NestedScrollView scrollWrapper;

    // the list of petition records - filled from the server
    public ArrayList<Petition> petitions = new ArrayList<Petition>();

    // adapter for the petitions list
    PetitionAdapter adapter;

    // card view list
    RecyclerView petitionsList;

    // layout manager
    private LinearLayoutManager layoutManager;

    // search input
    EditText searchInput;

    // text label showing count of records
    TextView countLabel;

    // sharer dialog
    ShareFileDialog shareDialog;

    // loading progress
    ProgressBar loadingBar;

    // network checker
    NetworkChecker networkChecker;

    // total items in list
    int totalItemCount;

    // session ID
    String sessionId;

    // data source
    String dataSource;

    // pending HTTP requests
    TaskQueue requestQueue = TaskQueue.getInstance();

    // for network error dialog
    AlertDialog networkDialog = null;

    // progress dialog
    ProgressDialog progressDialog = null;

    // positions of items
    int firstVisibleItem;
    int visibleItemCount;

    // paging logic
    int pageIndex;
    /**
     * Cleared while a page request is pending so repeated scroll events at the bottom queue no
     * duplicates. Set again when a page is parsed or a fetch fails.
     */
    boolean canLoadMore = true;
    /**
     * Used both as rows per request and as the multiplier for the start offset.
     */
    int pageSize = 6;

    // state for search operation
    boolean isSearching = false;

    // the total number of items matching search string / state
    int totalCount;

    // marker for current request ID
    int requestId = -1;

    // loading counter
    int pendingLoads = 0;

    /**
     * Hide on screen keyboard
     */
    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                                        .hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Update the status of a petition
     */
    private void updateRow(int pos, PetitionAdapter.PetitionViewHolder holder,
                           boolean increment) {
        // Each of the three detail responses (status, steps, files) passes true. Expanding an
        // already complete petition passes false and only redraws.
        if (increment) {
            petitions.get(pos).advance();
        }

        // get the petition
        Petition petition = petitions.get(pos);

        // Details are drawn only once isComplete() reports true. The endLoading here balances the
        // single beginLoading in onExpand.
        if (petition.isComplete()) {
            adapter.showDetails(pos, holder);
            endLoading();
        }
    }

    /**
     * Parse the list of petitions returned by the server
     */
    private void parsePetitionList(String results) {
        try {
            // convert to JSON object
            JSONObject jObject = new JSONObject(results);
            //get the total number of items matching query
            totalCount = Integer.parseInt(jObject.getString("count"));

            // get the data array
            JSONArray jArray = jObject.getJSONArray("data");

            // get the number of items returned
            int len = jArray.length();

            // remove all the previous petitions
            if (isSearching || len == 0) {
                // Search results replace the list; regular pages append. An empty data array also
                // empties the list, whatever the page.
                petitions.clear();
            }

            // populate the petitions list from server data
            for (int i = 0; i < len; i++) {
                // parse the array
                JSONObject obj = jArray.getJSONObject(i);
                // A missing key throws JSONException and stops the parse at that record. Records
                // added before it stay, and pageIndex is not advanced.
                petitions.add(new Petition(
                    obj.getString("beneficiaryName")  + " of " + obj.getString("customerName"),
                    obj.getString("id"),
                    obj.getString("petitionType"),
                    obj.getString("serviceRequestNumber"),
                    obj.getString("petitionDate"),
                    obj.getString("petitionDecision")
                ));
            }

            // advance to the next page
            pageIndex++;

            // refresh the view
            adapter.notifyDataSetChanged();

            // let the user know how many records we have
            countLabel.setText(String.valueOf(petitions.size())  + " of " + totalCount);

            // Re-arms scroll paging, which onScrollChange disarms when it requests a page.
            canLoadMore = true;

            hideProgress();

            endLoading();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseStatusDetail(String results, int pos, PetitionAdapter.PetitionViewHolder holder) {
        try {
            JSONObject jObject = new JSONObject(results);

            petitions.get(pos).setStatus(jObject.getString("serviceRequestStatus"));
            petitions.get(pos).setBeneficiaryEmail(jObject.getString("beneficiaryEmail"));
            updateRow(pos, holder, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps are appended in server order to any already held by the petition.
     */
    private void parseProcessSteps(String results, int pos, PetitionAdapter.PetitionViewHolder holder) {
        try {
            JSONObject jObject = new JSONObject(results);
            JSONArray vals = jObject.getJSONArray("processSteps");
            int siz = vals.length();

            for (int i = 0; i < siz; i++) {
                JSONObject step = vals.getJSONObject(i);
                petitions.get(pos).addStep(
                    step.getString("activityName"), step.getString("activityState")
                );
            }

            updateRow(pos, holder, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseFiles(String results, int pos, PetitionAdapter.PetitionViewHolder holder) {
        try {
            JSONObject jObject = new JSONObject(results);
            JSONArray vals = jObject.getJSONArray("lawOfficeFiles");
            int siz = vals.length();
            JSONObject file;
            boolean isPublic;
            Petition petition = petitions.get(pos);

            for(int i = 0; i < siz; i++) {
                file = vals.getJSONObject(i);

                // Entries with "componentName" are skipped. A file counts as public when
                // "showToAll" or "showToBen" is exactly "YES"; the match is case-sensitive.
                if(!file.has("componentName")) {
                    isPublic = file.getString("showToAll").equals("YES") ||
                               file.getString("showToBen").equals("YES");

                    petition.addFile(new PetitionFile(
                        file.getString("id"), file.getString("fileType"),
                        file.getString("lastUpdater"), file.getString("lastUpdate"),
                        file.getString("fileSize"), file.getString("fileName"),
                        file.getString("mimeType"), file.getString("path"), isPublic
                    ));
                }
            }

            updateRow(pos, holder, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load the petitions for the user
     */
    private void loadNextPage() {
        try {
            // Offset paging: start = pageIndex * pageSize, so pageIndex 2 with pageSize 6 asks for
            // rows 12 to 17.
            String queryString = getString(R.string.PETITIONS_LIST) +  "?start=" + (pageIndex * pageSize)
                + "&rows=" + pageSize + "&sid=" +
                URLEncoder.encode(sessionId, "UTF-8") + "&ds=" +
                URLEncoder.encode(dataSource, "UTF-8");

            // check network for connectivity
            if (networkChecker.isNetworkAvailable()) {
                // Each list request gets a fresh ID; only the newest is accepted in onResult.
                requestId++;
                // request type 0: next page of the list
                PetitionLoadTask loader = new PetitionLoadTask(0, -1);
                loader.setRequestId(requestId);
                requestQueue.enqueue(new TaskLauncher(loader, queryString));
            } else {
                showNetworkError();
                // Nothing was requested: let paging retry and end what the caller started.
                canLoadMore = true;
                hideProgress();
                endLoading();
            }
        } catch (Exception e) {
            Toast.makeText(PetitionsActivity.this, "Failed to load  petitions. \nPlease try again",
                       Toast.LENGTH_SHORT).show();
            endLoading();
        }
    }

    /**
     * Use the inputbox to seach for some petitions
     */
    private void searchPetitions(String searchText) {
        // An empty search text returns to the full, paged list from page 0.
        if(searchText.length() == 0) {
            refreshPetitions();
        } else {
            if (networkChecker.isNetworkAvailable()) {
                // reset the active page
                pageIndex = 0;

                // While set, scroll paging is blocked and parsePetitionList replaces the list
                // instead of appending.
                isSearching = true;

                try {
                    // construct query string
                    String queryString = getString(R.string.PETITIONS_LIST) +  "?start=" + 0
                        + "&rows=" + pageSize + "&filter=" + URLEncoder.encode(searchText, "UTF-8") + "&sid=" +
                        URLEncoder.encode(sessionId, "UTF-8") + "&ds=" +
                        URLEncoder.encode(dataSource, "UTF-8");

                    // reload the list of petitions
                    beginLoading();

                    // clear the list and refresh
                    requestId++;
                    // requestId was bumped just above, so any list response still in flight is
                    // discarded when it lands. A search only ever asks for start=0.
                    petitions.clear();
                    adapter.notifyDataSetChanged();

                    // request type 2: search results
                    PetitionLoadTask loader = new PetitionLoadTask(2, -1);
                    loader.setRequestId(requestId);
                    requestQueue.enqueue(new TaskLauncher(loader, queryString));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    endLoading();
                }
            } else {
                showNetworkError();
                endLoading();
            }
        }
    }

    /**
     * Reload the petition list
     */
    public void refreshPetitions() {
        // clear all models
        petitions.clear();
        adapter.notifyDataSetChanged();

        // reset the active page
        pageIndex = 0;
        // Clearing the flag re-enables scroll paging and makes later pages append.
        isSearching = false;
        loadNextPage();
    }

    /**
     * Show error dialog
     */
    private void showNetworkError() {
        AlertDialog.Builder alert = new AlertDialog.Builder(PetitionsActivity.this);
        alert.setMessage("Network unavailable");

        // OK to skip
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                networkDialog.cancel();
            }
        });

        // show the alert
        networkDialog = alert.create();
        networkDialog.show();

        // center the text
        TextView textView = (TextView) networkDialog.findViewById(android.R.id.message);
        // The message view exists only after show(), so gravity is set afterwards.
        textView.setGravity(Gravity.CENTER);
    }

    @Override
    public void onShare(int pos, int index, ImageButton shareBtn) {
        // One dialog instance is reused and set up again for each share.
        if (shareDialog == null) {
            shareDialog = new ShareFileDialog();
        }

        shareDialog.setup(sessionId, dataSource, index, petitions.get(pos), shareBtn);
        shareDialog.show(getSupportFragmentManager(), "Share file");
    }

    @Override
    public void onExpand(int pos, PetitionAdapter.PetitionViewHolder holder) {
        Petition petition = petitions.get(pos);

        // Status, steps and files are queued with the same holder but only one beginLoading. The
        // row is drawn when updateRow finds the petition complete. A petition already complete is
        // redrawn from memory, even without network.
        if (!petition.isComplete() && networkChecker.isNetworkAvailable()) {
            // fetch data from remote server
            try {
                // construct query string
                String queryString = getString(R.string.PETITIONS_DETAIL) + petition.getId() +
                                    "?sid=" + URLEncoder.encode(sessionId, "UTF-8") + "&ds=" +
                                    URLEncoder.encode(dataSource, "UTF-8");

                // request type 1: petition detail
                PetitionLoadTask loader = new PetitionLoadTask(1, pos);

                // add a callback
                loader.setCallback(holder);

                // show loading and queue request
                beginLoading();
                requestQueue.enqueue(new TaskLauncher(loader, queryString));

                // construct the petitions process steps url string
                queryString = getString(R.string.PETITION_PROCESS_STEP) + petition.getId() +
                                "?sid=" + URLEncoder.encode(sessionId, "UTF-8") + "&ds=" +
                                URLEncoder.encode(dataSource, "UTF-8");

                // request type 3: process steps
                loader = new PetitionLoadTask(3, pos);

                // add a callback
                loader.setCallback(holder);

                // queue process steps request
                requestQueue.enqueue(new TaskLauncher(loader, queryString));

                // construct the files string
                queryString = getString(R.string.PETITION_FILES) + petition.getId() +
                                "&sid=" + URLEncoder.encode(sessionId, "UTF-8") + "&ds=" +
                                URLEncoder.encode(dataSource, "UTF-8");

                // request type 4: files
                loader = new PetitionLoadTask(4, pos);

                // add a callback
                loader.setCallback(holder);

                // queue to get files
                requestQueue.enqueue(new TaskLauncher(loader, queryString));

                Toast.makeText(PetitionsActivity.this, "Loading detials", Toast.LENGTH_SHORT).show();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // stop the loading indicator
                endLoading();
            }
        } else if (!petition.isComplete() && !networkChecker.isNetworkAvailable()) {
            // indicate to the user that we have no network
            showNetworkError();
        } else {
            // just expand ( default behaviour )
            updateRow(pos, holder, false);
        }
    }

    // on search-filter
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    // on search-filter
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    // on search-filter
    @Override
    public void afterTextChanged(Editable s) {
        Log.i("LLLLLL", searchInput.getText().toString() + " " + s.toString());
        // Runs after every edit, so each keystroke starts a search. Clearing the text from the
        // show-all button also lands here and reloads the full list.
        searchPetitions(s.toString());
    }

    // on scroll changed
    @Override
    public void onScrollChange(NestedScrollView v, int scrollX,
                                        int scrollY, int oldScrollX, int oldScrollY) {
        // scroll down found
        if(v.getChildAt(v.getChildCount() - 1) != null) {
            // idea is to detect reaching bottom of view
            if (!isSearching && (scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() -
                v.getMeasuredHeight())) && scrollY > oldScrollY) {
                // data to help compute bottom antics
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                totalItemCount = layoutManager.getItemCount();
                visibleItemCount = layoutManager.getChildCount();

                // compute if we can load more and load the extra items
                if (canLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount) &&
                    petitions.size() < totalCount) {
                    // Reached only when scrolling down at the bottom: scrollY at least child
                    // height minus viewport height, e.g. 2000 - 800 = 1200. It is skipped during a
                    // search and once petitions.size() reaches totalCount.
                    Toast.makeText(getApplicationContext(), "Loading for more petitions ",
                        Toast.LENGTH_LONG).show();
                    beginLoading();
                    // Stays false until the page is parsed or the fetch fails.
                    canLoadMore = false;
                    loadNextPage();
                }
            }
        }
    }

    /**
     * Show a loading box
     */
    public void showLoading(String message) {
        // Reuses an open progress dialog rather than stacking a second one.
        if(progressDialog != null) {
            progressDialog.setMessage(message);
        } else {
            showProgress(message);
        }
    }

    /**
     * Close the progress dialog
     */
    public void hideProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the reference lets showLoading build a fresh dialog next time.
            progressDialog = null;
        }
    }

    /**
     * Show a loading box
     */
    public void showProgress(String message) {
        hideProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        // Not cancelable: it closes only through hideProgress.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Stop the loading indicator
     */
    public void endLoading() {
        // Never drops below zero, so extra calls leave it at 0; the bar hides only at 0. Two
        // beginLoading calls followed by three endLoading calls end at 0 with the bar hidden.
        if(pendingLoads > 0) {
            pendingLoads--;
        }

        if(pendingLoads == 0) {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Start the loading indicator
     */
    public void beginLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        pendingLoads++;
    }

    @Override
    public void onClick(View view) {
        int buttonId = view.getId();

        // Show-all reloads only indirectly: clearing the input fires afterTextChanged with an
        // empty string, which calls refreshPetitions. The dialog shown there is closed by
        // hideProgress when the list arrives.
        if (buttonId == R.id.searchButton) {
            // 1. hide keyboard
            hideKeyboard();
            // 2. load data
            beginLoading();
            searchPetitions(searchInput.getText().toString());
        } else if (buttonId == R.id.showAllPetitions) {
            // 1. show progres dialog
            showLoading("Loading...");
            // 2. remove search string from input
            searchInput.setText("");
            // 3. lose input focus
            searchInput.clearFocus();
            // 4. hide keyboard
            hideKeyboard();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_petitions);

        // get view objects
        scrollWrapper = (NestedScrollView) findViewById(R.id.petitionScrollWrapper);
        petitionsList = (RecyclerView) findViewById(R.id.petitionsList);
        ImageView searchBtn = (ImageView) findViewById(R.id.searchButton);
        Button showAllButton = (Button) findViewById(R.id.showAllPetitions);
        searchInput = (EditText) findViewById(R.id.searchInput);
        countLabel = (TextView) findViewById(R.id.petitionsCount);
        loadingBar = (ProgressBar) findViewById(R.id.loadingStatus);

        // only a customer may share files
        boolean isCustomer = ((UserDetails) getApplication()).getUserType().equalsIgnoreCase("Customer");
        // initialize the adapter
        adapter = new PetitionAdapter(petitions, getApplicationContext(), this, this, isCustomer);

        // set layout manager
        layoutManager = new LinearLayoutManager(this);

        // configure card view list
        petitionsList.setNestedScrollingEnabled(false);
        // Nested scrolling is off on the list so the outer NestedScrollView scrolls, and its
        // onScrollChange drives paging.
        petitionsList.setLayoutManager(layoutManager);
        petitionsList.setAdapter(adapter);

        // add callbacks
        searchInput.addTextChangedListener(this);
        searchBtn.setOnClickListener(this);
        showAllButton.setOnClickListener(this);
        scrollWrapper.setOnScrollChangeListener(this);

        // initialize network checker
        networkChecker = new NetworkChecker(this);

        // get the session ID and the data source
        PreferenceStore session = new PreferenceStore(getApplicationContext());
        // Read with or without network; every URL built later encodes both values.
        sessionId = session.getUserId();
        dataSource = session.getDs();

        // check for network
        if (networkChecker.isNetworkAvailable()) {
            // if the list is empty then get the data from server
            if(petitions.size() == 0) {
                // show loading status
                showLoading("Loading...");
                // load the list of petitions
                refreshPetitions();
            }
        } else {
            showNetworkError();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent mainIntent = new Intent(PetitionsActivity.this, DashboardActivity.class);
            PetitionsActivity.this.finish();
            startActivity(mainIntent);
        }

        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Parses JSON data and updates view
     */
    class PetitionLoadTask extends AsyncTask {
        // view holder to update once details arrive
        private PetitionAdapter.PetitionViewHolder detailCallback;

        // current petition - load details
        private int petitionIndex;
        private Petition petition;

        // identifier for callbacks: 0 next page, 1 detail, 2 search, 3 process steps, 4 files
        private int requestType;

        // ID of request
        private int requestId = -2;

        /**
         * A task starts with request ID -2, which never equals the activity's -1 or any ID it
         * issues, so a list task that skips setRequestId is never applied.
         */
        PetitionLoadTask(int requestType, int petitionIndex) {
            this.petitionIndex = petitionIndex;
            this.requestType = requestType;
            this.petition = petitionIndex < 0 ? null : petitions.get(petitionIndex);
        }

        @Override
        protected String doInBackground(Object[] queries) {
            return fetch((String[]) queries);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }

        /**
         * Get data from server
         */
        protected String fetch(String... queries) {
            String results = null;
            try {
                results = HttpHelper.httpGet(queries[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any exception during the GET is swallowed and yields null, which onResult reports as
            // a connection error.
            return results;
        }

        public void setRequestId(int requestId) {
            this.requestId = requestId;
        }

        public void setCallback(PetitionAdapter.PetitionViewHolder callback) {
            this.detailCallback = callback;
        }

        /**
         * Code run after load is complete
         * @param results - server response
         */
        protected void onResult(String results) {
            // List responses (types 0 and 2) are applied only while their ID still matches the
            // activity's current request ID, so a page or search that was superseded is dropped.
            // Detail types 1, 3 and 4 go to their petition's current position, and are dropped
            // once a reload or search has removed it. Progress, loading count and queue are
            // released below for every response, null or not.
            petitionIndex = petitions.indexOf(petition);
            if (results != null) {
                if ((requestType == 0 || requestType == 2) &&
                    (requestId == PetitionsActivity.this.requestId)
                ) {
                    parsePetitionList(results);
                    // Resetting to -1 means a second response carrying the same ID can no longer
                    // match.
                    PetitionsActivity.this.requestId = -1;
                } else if (requestType == 1 && petitionIndex >= 0) {
                    parseStatusDetail(results, petitionIndex, detailCallback);
                } else if(requestType == 3 && petitionIndex >= 0) {
                    parseProcessSteps(results, petitionIndex, detailCallback);
                } else if(requestType == 4 && petitionIndex >= 0) {
                    parseFiles(results, petitionIndex, detailCallback);
                }
            } else {
                // A failed fetch arrives here as null. Re-enabling paging lets the next scroll to
                // the bottom retry.
                canLoadMore = true;
                Toast.makeText(PetitionsActivity.this.getApplicationContext(), "Connection Error!",
                    Toast.LENGTH_SHORT).show();
            }

            // hide progress
            hideProgress();

            // hide loading indicator
            endLoading();

            // next request
            requestQueue.onTaskFinished();
        }
    }
}
