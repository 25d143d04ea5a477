/*
 * Runs a word search from a search intent and lists the results, loading further pages as the user
 * scrolls to the bottom. SearchTask fetches the first page with the query alone and later pages
 * with the query and a page number. The first page replaces searchResults and fixes pageSize;
 * later pages are appended to it. updateList sets up the click listener, footer and adapter once,
 * and after that only refreshes the adapter. The scroll callbacks decide when to fetch more, and
 * the saved state lets a recreated activity redraw without searching again.
 */
package org.zenbevio.dailyword.activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.zenbevio.dailyword.ComplexItemAdapter;
import org.zenbevio.dailyword.DailywordSuggestionsProvider;
import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.client.NetworkUtilities;
import org.zenbevio.dailyword.contracts.Favorite;

public class SearchActivity extends SherlockFragmentActivity implements AbsListView.OnScrollListener {
	
	private ProgressDialog progressDialog;
	private String query;
	private ComplexItemAdapter resultsListAdapter = null;
	/**
	 * Number of the last page requested beyond the first; the first fetch sends no page, so the
	 * first extra fetch sends 1.
	 */
	private int page = 0;
	/**
	 * Set once a page comes back smaller than pageSize or a fetch returns null; it stops further
	 * page loads.
	 */
	private Boolean atEnd = false;
	/**
	 * True while a page fetch is pending; set in onScrollStateChanged and cleared by updateList,
	 * so only one extra page is requested at a time.
	 */
	private Boolean loadMore = false;
	private ArrayList<Favorite> searchResults = null;
	/**
	 * Size of the first page; null until the first results arrive, and left out of the saved state
	 * while null.
	 */
	private Integer pageSize = null;
	private View footerView;
	private ListView listView;

	private static final String ID_RESULTS = "results";
	private static final String ID_AT_END = "atEnd";
	private static final String ID_PAGE_SIZE = "pageSize";
	private static final String ID_PAGE = "page";
	 
	/**
	 * Latest values from onScroll, read by onScrollStateChanged when scrolling stops.
	 */
	private int visibleItemCount;
    private int firstVisibleItem;
    private int totalItemCount;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.footer_search, null, false);
        listView = (ListView) findViewById(R.id.listSearchResults);
        
        listView.setOnScrollListener(this);
        
        progressDialog = Utilities.createProgressDialog(this);
        
        
        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        // Any other action leaves the list empty: no query is read and no search runs.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	query = intent.getStringExtra(SearchManager.QUERY);
        	
        	// Set title
        	setTitle(getString(R.string.general_search) + ": " + query);

        	
        	// On recreation the saved results are reused instead of searching again; without
        	// any yet, the search starts over.
        	if (savedInstanceState != null && savedInstanceState.containsKey(ID_RESULTS)) {
        		try {
	        		// If the saved object is not the expected list, the cast throws, nothing
	        		// further is restored and no new search starts.
	        		searchResults = (ArrayList<Favorite>)savedInstanceState.getSerializable(ID_RESULTS);
	        		atEnd = savedInstanceState.getBoolean(ID_AT_END);
	        		// Bundle.getInt returns 0 when the key is absent, which happens if pageSize
	        		// was still null when the state was saved.
	        		pageSize = savedInstanceState.getInt(ID_PAGE_SIZE);
	        		page = savedInstanceState.getInt(ID_PAGE);
	        		
	        		updateList();
        		} 
        		catch (ClassCastException ex) {}
        	} else {	 
	            // Recent suggestions
	    		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, DailywordSuggestionsProvider.AUTHORITY, DailywordSuggestionsProvider.MODE);
	            // The query is recorded for recent suggestions only on a fresh search, not on
	            // recreation.
	            suggestions.saveRecentQuery(query, null);
	        	
	        	// Display progress dialog
	        	progressDialog.show();
	        	
	        	// do search against network
	        	new SearchTask().execute(query);
        	}
        	
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
    	super.onSaveInstanceState(icicle);
    	
    	if (searchResults != null) {
			icicle.putSerializable(ID_RESULTS, searchResults);
		}
		if (pageSize != null) {
			icicle.putInt(ID_PAGE_SIZE, pageSize);
		}
		icicle.putBoolean(ID_AT_END, atEnd);
		icicle.putInt(ID_PAGE, page);
    }
    
	@Override
	public void onStart() {
    	super.onStart();
    	
    	Utilities.trackActivity(this);
    }
   
    @Override
    public void onResume() {
    	super.onResume();
   
    	EasyTracker.getInstance().setContext(this);
    }

	@Override
	public void onStop() {
		super.onStop();
    	
    	Utilities.stopActivityTrack(this);
    }
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		 
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
        
        // When every row fits on screen there is nothing to scroll to, so the loading footer is
        // removed. For example, 5 rows total with 5 visible. ListView calls this from inside its
        // layout, so the removal waits until that layout is done.
        if ((totalItemCount > 0) && (visibleItemCount == totalItemCount)) {
        	listView.post(new Runnable() {
        		@Override
        		public void run() {
        			listView.removeFooterView(footerView);
        		}
        	});
        }
    }

	@Override
	public void onScrollStateChanged(AbsListView v, int scrollState) {
		if((scrollState == SCROLL_STATE_IDLE) && (totalItemCount > 0) && !loadMore) {
        	// Example: with 10 as first visible, 5 visible and 15 in total, 10 + 5 >= 15, first
        	// visible is not 0 and atEnd is false, so the next page loads. With 0 as first
        	// visible, meaning the list still starts at the top, nothing loads.
        	loadMore = ( ( (firstVisibleItem+visibleItemCount) >= totalItemCount ) && (firstVisibleItem != 0) && !atEnd);
        	
            if(loadMore) {
            	page++;
                // Two parameters make SearchTask request this page and append it.
                new SearchTask().execute(query, String.valueOf(page));
            }
        }
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.activity_search, menu);
        
        return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            	NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.menu_home:
            	launchHome();
            	break;
            default:
                returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }
	
	private void launchHome() {
		Intent intent = new Intent(this, DWTabsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Reopens the search box prefilled with the current query, with the text selected, an empty
	 * app data bundle and no global search.
	 */
	public boolean handleSearch(MenuItem v) {
		startSearch(query, true, new Bundle(), false);
		return true;
	}
	
	private void updateList() {
		// Clears the pending-fetch flag so the next scroll to the bottom can request another page.
		loadMore = false;
        
        if (resultsListAdapter == null) {  
        	
        	// Click listener (launch Favorite View activity once a favorite is clicked)
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		    @Override
    		    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
    		    	// divider rows have id -1
    		    	if (id != -1L) {
    		    		Favorite item = (Favorite) listView.getItemAtPosition(position);
    		    		
    			    	// Start Word View
    			       	Intent intent = new Intent(getBaseContext(), DWTabsActivity.class);
    			       	intent.putExtra("date", item.getDate());
    			       	startActivity(intent);
    		    	}
    		    }
    		});
        	
			// If no additional results, don't add footerview
        	if (!atEnd) {
        		// The footer is added before setAdapter, the order that older ListView versions
        		// require for footers.
        		listView.addFooterView(footerView);
        	}
        	
        	// Create the adapter
        	if (searchResults != null) {
        		// Later pages are appended to searchResults and shown through notifyDataSetChanged
        		// in the else branch, not through a new adapter.
        		resultsListAdapter = new ComplexItemAdapter(this, android.R.layout.simple_list_item_1, searchResults);
        		listView.setAdapter(resultsListAdapter);
        	}
		} else {
			resultsListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * One parameter fetches the first page for the query; two fetch the given page number, and
	 * update marks the result for appending.
	 */
	class SearchTask extends AsyncTask<String, Void, ArrayList<Favorite>> {
    	
		Boolean update = false;
		
		@Override
    	protected ArrayList<Favorite> doInBackground(String... params) {

    		ArrayList<Favorite> networkResults = null;
    		
    		try {
    			
    			if (params.length == 1) {
    				
    				// Only first-page searches are reported as an analytics event, labelled with
    				// the query.
    				EasyTracker.getTracker().sendEvent(
							"uiAction", // Event category (required) 
							"Search", // Event action (required)
							params[0], // Event label
							null // Event value as a long
					);
    				
    				// Get data page
    				networkResults = NetworkUtilities.search(params[0]);
    				
    			} else {
    				
    				// Get additional page of data
    				networkResults = NetworkUtilities.search(params[0], params[1]);
    				update = true;
    			}
    		} 
    		catch (Exception ex) { }
    		
    		return networkResults;
    	}
    	
    	@Override
    	protected void onPostExecute(ArrayList<Favorite> networkResults) {
    		
    		super.onPostExecute(networkResults);
    		
    		// The dialog is shown only before the first search, so it is usually already hidden
    		// when later pages arrive.
    		if (progressDialog.isShowing()) {
    			progressDialog.dismiss();
    		}
    		
    		
			// A null result, which includes any exception in doInBackground, stops paging; the
			// empty view appears only if no rows exist, so rows from earlier pages stay.
			if (networkResults == null) {
				// No results
				listView.setEmptyView(findViewById(R.id.emptyElement));
				listView.removeFooterView(footerView);
				atEnd = true;
				    		    	
			} else {
				if (!update) {
					// Assign results to internal variable
					searchResults = networkResults;
					// Set page size (for future updates)
					pageSize = networkResults.size();
				} else {
					searchResults.addAll(networkResults);
				}
				
				// Example: a first page of 20 sets pageSize to 20, so the first page can never
				// count as short. A later page of 7 is below 20 and ends paging, while a later
				// page of exactly 20 keeps it going.
				if (networkResults.size() < pageSize) {
					// No more results to process (results less than page size)
					listView.removeFooterView(footerView);
					atEnd = true;
				}
				
				// Update the UI
				updateList();
			}
			
    	}
	}

}
