/*
 * Shows the current account's favorites in a list that is loaded off the UI thread when the view
 * is created, and loaded again with a forced refresh from the options menu. Tapping a row, or
 * choosing the open entry in its context menu, asks the hosting DWTabsActivity to show the word
 * for that favorite's date. The remove entry runs DeleteFavoriteTask, which deletes the favorite
 * from the data source and then from the adapter. Both tasks share the fragment's root, db and
 * listView, so db must exist before a task runs and setupList must have set listView before a
 * delete.
 */
package org.zenbevio.dailyword.fragments;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import org.zenbevio.dailyword.AsyncTaskWithDelayedIndeterminateProgress;
import org.zenbevio.dailyword.ComplexItemAdapter;
import org.zenbevio.dailyword.R;
import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.activities.DWTabsActivity;
import org.zenbevio.dailyword.client.FavoritesDataSource;
import org.zenbevio.dailyword.contracts.Favorite;

public class FavoritesFragment extends SherlockFragment
{

    /**
     * Used as the group id of the refresh item, and onOptionsItemSelected switches on the group
     * id, not the item id.
     */
    private static final int MENU_REFRESH = Menu.FIRST;
    private ListView listView = null;
    private FavoritesDataSource db;
    private View root;
    /**
     * Context-menu group ids: the group tells the two actions apart, while the item id slot
     * carries the row id.
     */
    private static final int CONTEXT_REMOVE_FAVORITES = 1;
    private static final int CONTEXT_VIEW_MESSAGE = 2;
    private ComplexItemAdapter favoriteListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_favorites, null, false);
        // Created before the load task starts because both tasks read db in doInBackground.
        db = new FavoritesDataSource(root.getContext());
        new GetFavoritesTask(root.getContext()).execute();

        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Utilities.trackFragment(getActivity(), getString(R.string.ga_fragment_favorites));
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
                                    com.actionbarsherlock.view.MenuInflater inflater)
    {
        // The refresh constant is passed as the group and 0 as the item id; SHOW_AS_ACTION_NEVER
        // keeps the entry in the overflow menu.
        menu.add(MENU_REFRESH, 0, Menu.NONE, getString(R.string.general_refresh))
            .setIcon(android.R.drawable.ic_popup_sync)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
    {
        switch (item.getGroupId())
        {
            case MENU_REFRESH:
                handleRefresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.id is the adapter's id for the long-pressed row, cast to int and stored as the item
        // id of both entries so the selection handler knows which row was chosen.
        menu.add(CONTEXT_VIEW_MESSAGE, (int) info.id, 0, getString(R.string.favorites_open));
        menu.add(CONTEXT_REMOVE_FAVORITES, (int) info.id, 0, getString(R.string.favorites_remove));
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        super.onContextItemSelected(item);
        if (item.getGroupId() == CONTEXT_REMOVE_FAVORITES)
        {
            // The id travels as a String because the task takes String parameters; doInBackground
            // parses it back to an int.
            new DeleteFavoriteTask(getActivity())
                .execute(String.valueOf(item.getItemId()));
        }
        else if (item.getGroupId() == CONTEXT_VIEW_MESSAGE)
        {
            // The stored id is used here as a list position.
            Favorite favorite = (Favorite) listView.getItemAtPosition(item.getItemId());
            DWTabsActivity activity = (DWTabsActivity) getActivity();
            activity.displayWordByDate(favorite.getDate());
        }

        // Every context item is reported as handled, whatever its group.
        return true;
    }


    private void handleRefresh()
    {
        // Passing true makes getAllFavorites run with forceRefresh set.
        new GetFavoritesTask(getActivity(), true).execute();
    }

    private void setupList(ArrayList<Favorite> favorites)
    {
        // Looked up here rather than in onCreateView because this runs only when a load task
        // finishes.
        listView = (ListView) root.findViewById(R.id.listFavorites);
        listView.setEmptyView(root.findViewById(R.id.emptyElement));

        // A null list means the load threw or returned nothing; the current adapter is emptied so
        // the empty view shows, and earlier listeners stay in place.
        if (favorites == null)
        {
            if (favoriteListAdapter != null)
            {
                favoriteListAdapter.clear();
            }
        }
        else
        {
            registerForContextMenu(listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    Favorite item = (Favorite) listView.getItemAtPosition(position);
                    DWTabsActivity activity = (DWTabsActivity) getActivity();
                    activity.displayWordByDate(item.getDate());
                }
            });
            // The activity can be gone by the time the task finishes; then no adapter is set and
            // the list keeps its old contents.
            Activity activity = getActivity();
            if (activity != null)
            {

                // Each successful load replaces the adapter rather than updating the old one.
                favoriteListAdapter = new ComplexItemAdapter(activity, android.R.layout.simple_list_item_1, favorites);
                listView.setAdapter(favoriteListAdapter);
            }
        }
    }

    /**
     * Takes one list position as a string and returns the favorite it removed, or null when
     * nothing was removed.
     */
    class DeleteFavoriteTask extends AsyncTaskWithDelayedIndeterminateProgress<String, Void, Favorite>
    {

        public DeleteFavoriteTask(Context activity)
        {
            super(activity);
        }

        @Override
        protected Favorite doInBackground(String... params)
        {
            Favorite favorite = null;
            try
            {
                Account currentAccount = Utilities.getAccount(root.getContext());
                // A string that is not a number makes Integer.valueOf throw, which lands in the
                // catch below.
                favorite = (Favorite) listView.getItemAtPosition(Integer.valueOf(params[0]));
                db.removeFavorite(currentAccount.name, favorite.getNodeID());
            }
            catch (Exception e)
            {
                // nothing removed, so the list stays unchanged
                favorite = null;
            }
            return favorite;
        }

        @Override
        protected void onPostExecute(Favorite favorite)
        {
            super.onPostExecute(favorite);
            // The adapter drops the row only when the data source call returned without throwing,
            // so the list matches what is stored.
            if (favorite != null)
            {
                favoriteListAdapter.remove(favorite);
            }
        }
    }

    class GetFavoritesTask extends AsyncTaskWithDelayedIndeterminateProgress<String, Void, ArrayList<Favorite>>
    {

        /**
         * Passed through to getAllFavorites; the one-argument constructor sets it to false.
         */
        private Boolean forceRefresh;

        public GetFavoritesTask(Context activity)
        {
            this(activity, false);
        }

        public GetFavoritesTask(Context activity, Boolean forceRefresh)
        {
            super(activity);
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected ArrayList<Favorite> doInBackground(String... logins)
        {
            ArrayList<Favorite> favorites = null;
            try
            {
                Account currentAccount = Utilities.getAccount(root.getContext());
                // Any exception here leaves favorites null, which setupList treats as an empty
                // result.
                favorites = db.getAllFavorites(currentAccount.name, forceRefresh);

            }
            catch (Exception e)
            {

            }

            return favorites;
        }

        @Override
        protected void onPostExecute(ArrayList<Favorite> favorites)
        {
            super.onPostExecute(favorites);
            // Runs on the UI thread, so setupList can touch the views.
            setupList(favorites);
        }
    }
}
