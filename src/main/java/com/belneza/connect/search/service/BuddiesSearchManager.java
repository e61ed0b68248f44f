/*
 * Runs buddy name searches on a background thread pool and hands the results to a search observer.
 * doSearch cancels any earlier query task, turns the option into an integer mode (-1 when absent
 * or not an Integer), and starts a new task with the mode and query as string parameters. The task
 * looks up the presence engine through the register service and caches it. Based on the mode, it
 * asks for filtered, favorite or grouped buddies, sorts the flat list by display name, and wraps
 * both lists in a result set that onPostExecute passes to the listener.
 */
package com.belneza.connect.search.service;

import android.content.Context;
import android.os.AsyncTask;

import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RegisterService;
import com.belneza.connect.search.SearchResultObserver;
import com.belneza.connect.search.SearchResultSet;
import com.belneza.connect.search.SearchTask;
import com.belneza.connect.search.SearchableService;
import com.belneza.connect.ui.PeUIBuddy;
import com.belneza.connect.ui.PeUIGroup;

import java.util.ArrayList;

/**
 * The Buddies Search management class
 */
public class BuddiesSearchManager implements SearchableService {
    /**
     * Mode that selects favorite buddies; -1 selects a flat name filter, and any other value goes
     * to the grouped query as its group mode.
     */
    public static final int BUDDY_FAVORITES_MODE = -2;
    private static BuddiesSearchManager theInstance = null;
    /**
     * Latest task started by doSearch; it is swapped under the instance lock so that each new
     * search cancels the one before it.
     */
    private BuddiesQueryTask mQueryTask = null;
    /**
     * Presence engine cached after the first successful lookup in getPeUIEngine.
     */
    private PresenceUIEngine mPeUIEngine = null;
    
    /** singleton access */
    public static BuddiesSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new BuddiesSearchManager();
        }
        return theInstance;
    }
    
    private BuddiesSearchManager() {
    }
    
    /**
     * Follows register service to UI engine to presence engine; if any link is null the field
     * stays null, and the next search tries again.
     */
    private void getPeUIEngine() {
        if (mPeUIEngine == null) {
            RegisterService service = RegisterService.getService();
            if (service != null) {
                RADialerUIEngine engine = service.getUIEngine();
                if (engine != null) {
                    mPeUIEngine = engine.getPeUIEngine();
                }
            }
        }
    }

    @Override
    public boolean doSearch(Context context, SearchResultObserver listener, long id, String query,  Object option) {
        // cancel(true) interrupts a running task, and AsyncTask then skips its onPostExecute, so
        // the listener hears only from the newest search.
        synchronized (this) {
            if (mQueryTask != null) {
                mQueryTask.cancel(true);
                mQueryTask = null;
            }
            mQueryTask = new BuddiesQueryTask(context, listener, id);
            
            // Any option that is not an Integer, including null, falls back to -1; for example
            // Integer 5 becomes "5" here and is parsed back as group mode 5 in the task.
            int mode = -1;
            if (option != null && option instanceof Integer) {
                mode = (int) option;
            }
            
            mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mode), query);
        }
        return true;
    }

    private final class BuddiesQueryTask extends SearchTask {
        public BuddiesQueryTask(Context context, SearchResultObserver listener, long id) {
            super(SearchType.BUDDIES_SEARCH, context, listener, id);
        }

        /**
         * This object runs in another thread. It will return SearchResultSet which will be
         * returned to onPostExecute().
         */
        @Override
        protected SearchResultSet<?> doInBackground(String... params) {
            // Checked once before the query; a cancel after this point does not stop the engine
            // call.
            if (isCancelled()) {
                return null;
            }
            
            int mode = Integer.parseInt(params[0]);
            String query = null;
            if (params != null && (params.length > 0)) {
                query = params[1];
            }
            
            ArrayList<PeUIGroup> groupedBuddies = new ArrayList<PeUIGroup>();
            ArrayList<PeUIBuddy> contacts = new ArrayList<PeUIBuddy>();
            // With a null query or no engine, both lists stay empty, so the listener still gets an
            // empty result set rather than null.
            if (query != null) {
                getPeUIEngine();
                if (mPeUIEngine != null) {
                    if (mode == -1) {
                        contacts = mPeUIEngine.getFilterBuddiesByName(query);
                    } else if (mode == BUDDY_FAVORITES_MODE) {
                        contacts = mPeUIEngine.getFavoriteBuddiesByName(query);
                    } else {
                        groupedBuddies = mPeUIEngine.getGroupsWithFilterBuddies(mode, query);
                    }
                    
                    // In grouped mode contacts is still the empty list, so this sort does nothing;
                    // a null list from the engine is skipped by the sort and replaced with an
                    // empty list by the result set.
                    sortBuddiesList(contacts);
                }
            }
            
            SearchResultSet<?> resultSet = new BuddiesSearchResultSet(groupedBuddies, contacts, 1);
            return doInBackgroundFinished(resultSet);
        }

        @Override
        protected void onPostExecute(SearchResultSet<?> result) {
            if (mListener != null) {
                mListener.onSearchComplete(mSearchType, mReqId, result, null);
            }
        }
    }
    
    /**
     * In-place exchange sort, ascending by display name and ignoring case: for each position i it
     * swaps in any later buddy whose name sorts lower and tracks the new name at i. Example: bob,
     * Al, carl; at i=0 Al swaps forward giving Al, bob, carl, and no later name is lower. Takes
     * quadratic time.
     */
    private void sortBuddiesList(ArrayList<PeUIBuddy> list) {
        if (list != null) {
            int len = list.size();
            PeUIBuddy buddy;
            
            String name1, name2;
            for (int i = 0; i < len - 1; i++) {
                buddy = list.get(i);
                name1 = buddy.getDisplayName();
                for (int j = i + 1; j < len; j++) {
                    buddy = list.get(j);
                    name2 = buddy.getDisplayName();
                    if (name2.compareToIgnoreCase(name1) < 0) {
                        PeUIBuddy temp = list.get(i);
                        list.set(i, list.get(j));
                        list.set(j, temp);
                        name1 = name2;
                    }
                }
            }
        }
    }
    
    /**
     * Carries the grouped and flat buddy lists for callers to read through getGroups and
     * getBuddies; neither is null after construction.
     */
    public final class BuddiesSearchResultSet extends SearchResultSet<PeUIGroup> {
        /**
         * Column names returned by getColumnNames.
         */
        private final String[] DISPLAY_NAMES = new String[] { 
                "_id", 
                "displayName",
                "buddies"
           };
        private ArrayList<PeUIGroup> mGroups;
        private ArrayList<PeUIBuddy> mBuddies;
        
        public BuddiesSearchResultSet(ArrayList<PeUIGroup> groups, ArrayList<PeUIBuddy> buddies, int type) {
            super(null, type);
            
            mGroups = groups;
            if (mGroups == null) {
                mGroups = new ArrayList<PeUIGroup>(); 
            }
            
            mBuddies = buddies;
            if (mBuddies == null) {
                mBuddies = new ArrayList<PeUIBuddy>(); 
            }
        }
        
        public ArrayList<PeUIGroup> getGroups() {
            return mGroups;
        }
        
        public ArrayList<PeUIBuddy> getBuddies() {
            return mBuddies;
        }

        @Override
        public String[] getColumnNames() {
            return DISPLAY_NAMES;
        }

        @Override
        protected PeUIGroup populateObject() {
            PeUIGroup group = null;
            return group;
        }
    }
}
