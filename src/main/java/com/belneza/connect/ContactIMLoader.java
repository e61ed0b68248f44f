package com.belneza.connect;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ImageView;

import com.belneza.connect.IMDatabase.IMDatabase;
import com.belneza.connect.IMDatabase.Participant;
import com.belneza.connect.ui.PeUIBuddy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows or hides a new-message indicator per contact. The "photoId" values are contact IDs, used
 * in Contacts._ID lookups. The cache and request maps are touched from both the handler's thread
 * and the loader thread.
 */
public class ContactIMLoader implements Callback {
    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_PHOTOS_LOADED   = 2;
    private static final String LOADER_THREAD_NAME = "ContactIMLoader";

    private volatile boolean mPaused;

    /**
     * Maintains the state of a particular photo.
     */
    private static class BitmapHolder {
        private static final int NEEDED  = 0;
        private static final int LOADING = 1;
        private static final int LOADED  = 2;

        /**
         * The current state of the photo. Can be either {@link #NEEDED},
         * {@link #LOADING} or {@link #LOADED}.
         */
        int state;

        /**
         * Participants matched by the contact's display name, and whether any of them has a new
         * message.
         */
        List<Participant> participants;
        boolean isNewMessage;

        public BitmapHolder() {
            // Default value
            participants = new ArrayList<Participant>();
            isNewMessage = false;
        }
    }

    /** Cache of message states per contact. */
    private final ConcurrentHashMap<Long, BitmapHolder> mBitmapCache = new ConcurrentHashMap<Long, BitmapHolder>();

    /**
     * A map from ImageView to the corresponding contact ID.
     */
    private final ConcurrentHashMap<ImageView, Long> mPendingRequests = new ConcurrentHashMap<ImageView, Long>();

    /** Handler for messages sent to the UI thread. */
    private final Handler mMainThreadHandler = new Handler(this);

    /** Thread responsible for loading photos from the database. */
    private LoaderThread mLoaderThread;

    /**
     * A gate to make sure we only send one instance of MESSAGE_REQUEST_LOADING at
     * a time.
     */
    private boolean mLoadingRequested;

    /** Context used to query contacts. */
    private final Context mContext;

    /*
     * @param context content context
     */
    public ContactIMLoader(Context context) {
        mContext = context;
        // The buddy list is read here, and again in resume only when requests are pending.
        PresenceUIEngine peUIEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
        listBuddies = new ArrayList<PeUIBuddy>();
        listBuddies.clear();
        listBuddies = peUIEngine.getBuddies();
    }

    List<PeUIBuddy> listBuddies;

    /**
     * An ID of 0 hides the indicator and drops any request for this view. Requests are keyed by
     * view, so a recycled view keeps only its latest contact.
     */
    public void loadMessage(ImageView view, long photoId, String contactName) {
        if (photoId == 0) {
            view.setVisibility(View.GONE);
            mPendingRequests.remove(view);
        } else {
            if (loadCachedPhoto(view, photoId, contactName)) {
                mPendingRequests.remove(view);
            } else {
                mPendingRequests.put(view, photoId);
                if (!mPaused) {
                    // Send a request to start loading photos
                    requestLoading();
                }
            }
        }
    }

    /**
     * Checks if the photo is present in cache. If so, sets the photo on the
     * view.
     *
     * @return false if the photo needs to be (re)loaded from the provider.
     */
    private boolean loadCachedPhoto(ImageView view, long photoId,
            String contactName) {
        BitmapHolder holder = mBitmapCache.get(photoId);
        if (holder == null) {
            // The bitmap has not been loaded - should display the placeholder
            // image.
            holder = new BitmapHolder();

            // On a miss the IM database is queried on the calling thread. The holder is still
            // stored as NEEDED, so the loader thread replaces it.
            refreshBitmapHolder(holder, contactName);

            mBitmapCache.put(photoId, holder);
        }
        else {
            if (holder.state == BitmapHolder.LOADED) {
                view.setVisibility(holder.isNewMessage ? View.VISIBLE
                        : View.GONE);
                return true;
            }
            else {
                // The bitmap has not been loaded - should display the
                // placeholder image.
                view.setVisibility(View.GONE);
                // This also resets holders left LOADING, for example when cacheBitmap returned
                // early during a pause, so the next pass queues them again.
                holder.state = BitmapHolder.NEEDED;
                return false;
            }
        }

        view.setVisibility(View.GONE);
        holder.state = BitmapHolder.NEEDED;
        return false;
    }

    /**
     * Stops loading images, kills the loader thread and clears all caches.
     */
    public void stop() {
        // Pausing first makes cacheBitmap drop results still arriving from the loader. mPaused
        // stays true until resume.
        pause();

        if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }

        mPendingRequests.clear();
        synchronized (mBitmapCache) {
            mBitmapCache.clear();
        }
    }

    /**
     * Clears pending requests and the cache.
     */
    public void clear() {
        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    /**
     * Temporarily stops loading photos from the database.
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * Resumes loading photos from the database.
     */
    public void resume() {
        mPaused = false;
        // Refreshes buddies and restarts loading only when requests were queued during the pause.
        if (!mPendingRequests.isEmpty()) {
            listBuddies = RegisterService.getService().getUIEngine().getPeUIEngine().getBuddies();
            requestLoading();
        }
    }

    /**
     * Sends a message to this thread to load requested photos.
     */
    private void requestLoading() {
        // Collapses repeated calls into one queued message until handleMessage clears the gate.
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                mLoadingRequested = false;
                if (!mPaused) {
                    // The loader thread is created lazily, and created again after stop has set it
                    // to null.
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread(mContext.getContentResolver());
                        mLoaderThread.start();
                    }

                    mLoaderThread.requestLoading();
                }
                return true;
            }

            case MESSAGE_PHOTOS_LOADED: {
                if (!mPaused) {
                    processLoadedImages();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Goes over pending loading requests and displays loaded photos. If some of
     * the photos still haven't been loaded, sends another request for image
     * loading.
     */
    private void processLoadedImages() {
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            long photoId = mPendingRequests.get(view);
            // getContact queries the contacts provider on this thread for every pending view.
            boolean loaded = loadCachedPhoto(view, photoId,
                    getContact(photoId));
            if (loaded) {
                iterator.remove();
            }
        }

        // Re-requests until every pending view has a LOADED holder.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Stores the loaded message state for the given contact.
     *
     * @param contactId the contactId of the entry
     * @param photoData raw photo data, not used
     */
    private void cacheBitmap(long contactId, InputStream photoData) {
        if (mPaused) {
            return;
        }

        // Replaces any earlier holder for this contact with a new LOADED one.
        BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.LOADED;
        refreshBitmapHolder(holder, getContact(contactId));
        synchronized (mBitmapCache) {
            if (mPaused) {
                return;
            }
            mBitmapCache.put(contactId, holder);
        }
    }

    /**
     * Populates an array of photo IDs that need to be loaded.
     */
    private void obtainContactIdsToLoad(ArrayList<Long> photoIds,
            ArrayList<String> photoIdsAsStrings) {
        photoIds.clear();
        photoIdsAsStrings.clear();

        /*
         * Since the call is made from the loader thread, the map could be
         * changing during the iteration.
         */
        for (Long photoId : mPendingRequests.values()) {
            BitmapHolder holder = mBitmapCache.get(photoId);
            // Marking LOADING here keeps a contact from being loaded twice, whether it is shown in
            // several views or seen again in a later pass. Iterating ConcurrentHashMap views
            // tolerates concurrent changes.
            if (holder != null && holder.state == BitmapHolder.NEEDED) {
                holder.state = BitmapHolder.LOADING;
                photoIds.add(photoId);
                photoIdsAsStrings.add(photoId.toString());
            }
        }
    }

    private class LoaderThread extends HandlerThread implements Callback {
        private final StringBuilder mStringBuilder = new StringBuilder();
        private final ArrayList<Long> mContactIds = new ArrayList<Long>();
        private final ArrayList<String> mContactIdsAsStrings = new ArrayList<String>();

        private final ContentResolver mResolver;
        private Handler mLoaderThreadHandler;

        public LoaderThread(ContentResolver resolver) {
            super(LOADER_THREAD_NAME);
            this.mResolver = resolver;
        }

        /**
         * Sends a message to this thread to load requested photos.
         */
        public void requestLoading() {
            if (mLoaderThreadHandler == null) {
                // getLooper waits until the thread has started its looper.
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads photos and then sends a message to
         * the main thread to process them.
         */
        @Override
        public boolean handleMessage(Message msg) {

            loadPhotosFromDatabase();
            // Posted even when nothing was loaded, so the main thread re-checks pending requests.
            mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);

            return true;
        }

        @SuppressWarnings("resource")
        private void loadPhotosFromDatabase() {
            obtainContactIdsToLoad(mContactIds, mContactIdsAsStrings);

            final int count = mContactIds.size();
            if (count == 0) {
                return;
            }

            for (int i = 0; i < count; i++) {
                Long photoId = mContactIds.get(i);
                InputStream photoData = loadContactPhoto(photoId);
                try {
                    cacheBitmap(photoId, photoData);
                } finally {
                    if (photoData != null) {
                        try {
                            photoData.close();
                        } catch (IOException e) {
                            // Nothing more to release.
                        }
                    }
                }
            }
        }

        private InputStream loadContactPhoto(long photoId) {
            final Uri contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, photoId);
            return Contacts.openContactPhotoInputStream(mResolver, contactUri);
        }

    }

    /**
     * Returns "" for a negative ID, a null cursor or no matching row.
     */
    private String getContact(long photoId) {
        String displayName = "";
        if (photoId >= 0) {
            String strSelection = ContactsContract.Contacts._ID + "= ? ";
            Cursor contactCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME}, strSelection, new String[] { String.valueOf(photoId) }, null);
            if (contactCursor != null) {
                if(contactCursor.moveToFirst()) {
                    displayName = contactCursor.getString(0);
                }
                contactCursor.close();
            }
        }

        return displayName;
    }

    private void refreshBitmapHolder(BitmapHolder holder, String contactName) {
        IMDatabase imDatabaseHelper = IMDatabase.getInstance();        
        // Participants are found by display name, so contacts sharing a name get the same result.
        // The database is closed after every lookup.
        holder.participants = imDatabaseHelper.getParticipantByParticipantName(contactName);
        holder.isNewMessage = imDatabaseHelper.isNewMessageByParticipants(holder.participants);
        
        imDatabaseHelper.closeDatabase();
    }
}
