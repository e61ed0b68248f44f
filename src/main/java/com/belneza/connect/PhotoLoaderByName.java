package com.belneza.connect;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.belneza.connect.contact.ContactItem;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asynchronously loads contact photos and maintains a cache of photos
 */
public class PhotoLoaderByName implements Handler.Callback
{

    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_PHOTOS_LOADED = 2;
    private static final String LOADER_THREAD_NAME = "ContactManagerLoaderById";

    private final Context mContext;
    private final int mDefaultResourceId = R.color.grey;
    /**
     * Cache keyed by display name, so contacts sharing a name share one entry and one photo. Both
     * threads use it, hence the concurrent map. An entry moves from NEEDED to LOADING, and
     * cacheBitmap then replaces it with a new LOADED holder.
     */
    private final ConcurrentHashMap<String, BitmapHolder>   mBitmapCache     = new ConcurrentHashMap<String, BitmapHolder>();
    /**
     * Each view holder has at most one pending name. A holder reused for another contact
     * overwrites its earlier request, so the old contact's photo is never applied to it.
     */
    private final ConcurrentHashMap<PhotoHolder, String> mPendingRequests = new ConcurrentHashMap<PhotoHolder, String>();
    private final Handler                                        mMainThreadHandler = new Handler(this);

    /** Thread that runs requests and sends results to the main thread. */
    private LoaderThread mLoaderThread;
    /** A flag indicating that a request has been submitted to the loader thread. */
    private boolean      mLoadingRequested;
    /** A flag indicating that loading is paused */
    private volatile boolean mPaused;
    
    String textName="Sample Person 12";

    public PhotoLoaderByName(Context context)
    {
        mContext = context;
    }

    public void loadPhoto(PhotoHolder holder, final String displayName)
    {
        // A null or empty name gets the default photo at once. Its pending request is dropped so a
        // later load cannot overwrite it.
        if (TextUtils.isEmpty(displayName))
        {
            setDefaultView(holder);
            mPendingRequests.remove(holder);
        }
        else
        {
            if (loadCachedPhoto(holder,displayName))
            {
                mPendingRequests.remove(holder);
            }
            else
            {
                mPendingRequests.put(holder, displayName);
                if (!mPaused)
                {
                    // Send a request to start a load and wait for it to finish
                    requestLoading();
                }
            }
        }
    }

    private boolean loadCachedPhoto(PhotoHolder holder, String displayName)
    {
        BitmapHolder bitmapHolder = mBitmapCache.get(displayName);

        if (bitmapHolder == null)
        {
            bitmapHolder = new BitmapHolder();
            setImageLoader(bitmapHolder, displayName);
            mBitmapCache.put(displayName, bitmapHolder);
            // fall through and complete the rest
        }
        else
        {
        	// Only a LOADED entry whose photo has not been collected counts as a hit. NEEDED and
        	// LOADING entries both fall through to the default view.
        	if (bitmapHolder.state == BitmapHolder.LOADED
        	        && (bitmapHolder.bitmapRef == null || bitmapHolder.bitmapRef.get() != null))
        	{
                // Status and location icons are re-read from the contact on every hit, so presence
                // changes show even when the photo itself comes from the cache.
                setImageLoader(bitmapHolder, displayName);
                setView(holder, bitmapHolder);
                return true;
        	}
        }

        // No value has been loaded yet... the image will be loaded async in the thread
        setDefaultView(holder);
        // This also resets an entry that is LOADING, which makes it eligible for the next loader
        // pass again.
        bitmapHolder.state = BitmapHolder.NEEDED;
        return false;
    }

    private void setImageLoader(BitmapHolder holder, String displayName)
    {
        ContactItem contact = RegisterService.getService().getContactManager().findContactByName(displayName);
        if (contact != null)
        {
        	holder.status   = contact.getPeUIBuddy().stateImage();
        	holder.location = contact.getPeUIBuddy().locImage();
        }
    }

    public void stop()
    {
        // Pausing first makes cacheBitmap on the loader thread discard any result still in flight.
        // The next load request creates a new thread.
        pause();
        if (mLoaderThread != null)
        {
            mLoaderThread.quit();
            mLoaderThread = null;
        }
        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    public void clear()
    {
        // Unlike stop, this keeps the loader thread and the paused flag as they are.
        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    public void pause()
    {
        // A pass already running on the loader thread continues, but its results are neither
        // cached nor shown until resume.
        mPaused = true;
    }

    /**
     * Restarts the loading thread, if necessary.
     */
    public void resume()
    {
        mPaused = false;
        if (!mPendingRequests.isEmpty())
        {
            requestLoading();
        }
    }

    /**
     * Sends a message to this thread to load requested photos.
     */
    private void requestLoading()
    {
        // Folds many calls into a single queued message. The flag is cleared when that message is
        // handled.
        if (!mLoadingRequested)
        {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * Processes requests on the main thread.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MESSAGE_REQUEST_LOADING:
            {
                mLoadingRequested = false;
                // Checked again because pause may be called after the message was posted.
                if (!mPaused)
                {
                    if (mLoaderThread == null)
                    {
                        mLoaderThread = new LoaderThread(mContext.getContentResolver());
                        mLoaderThread.start();
                    }
                    mLoaderThread.requestLoading();
                }
                return true;
            }

            case MESSAGE_PHOTOS_LOADED:
            {
                if (!mPaused)
                {
                    processLoadedImages();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Goes over pending loading requests and displays loaded photos.  If some of the
     * photos still haven't been loaded, sends another request for image loading.
     */
    private void processLoadedImages()
    {
        // The concurrent map's iterator allows removal during the walk and tolerates changes made
        // by the loader thread.
        Iterator<PhotoHolder> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext())
        {
            PhotoHolder holder = iterator.next();
            boolean loaded = loadCachedPhoto(holder,mPendingRequests.get(holder));
            if (loaded)
            {
                iterator.remove();
            }
        }

        // Keeps the request and load cycle going until every pending holder has been served.
        if (!mPendingRequests.isEmpty())
        {
            requestLoading();
        }
    }

    private void cacheBitmap(String displayName, InputStream is)
    {
        // A result dropped while paused leaves its cache entry in LOADING.
        if (mPaused)
            return;

        BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.LOADED;

        ContactItem contact = RegisterService.getService().getContactManager().findContactByName(displayName);
        if (contact != null)
        {
        	holder.status   = contact.getPeUIBuddy().stateImage();
        	holder.location = contact.getPeUIBuddy().locImage();
        }

        // A null stream still yields a LOADED holder with no bitmap, which setView draws as the
        // default colour.
        if (is != null) 
        {
	        Bitmap photo = BitmapFactoryInstrumentation.decodeStream(is);
	        holder.bitmapRef = new SoftReference<Bitmap>(photo);
        }        

        // Only replaces an entry that is still present, so a cleared cache is not refilled.
        mBitmapCache.replace(displayName, holder);
    }

    /**
     * Populates lists of display names that have not yet been loaded
     */
    private void obtainContactIdsToLoad(ArrayList<String> displayNames,
    								    ArrayList<String> displayNamesAsStrings)
    {
        displayNames.clear();
        displayNamesAsStrings.clear();

        for (String displayName : mPendingRequests.values())
        {
            BitmapHolder holder = mBitmapCache.get(displayName);
            // Several holders may wait on one name. The first match marks it LOADING, so each name
            // is loaded once per pass.
            if (holder != null && holder.state == BitmapHolder.NEEDED)
            {
                // Mark as loading so the entry is not picked up again
                holder.state = BitmapHolder.LOADING;
                displayNames.add(displayName);
                displayNamesAsStrings.add(displayName);
            }
        }
    }

    private void setDefaultView(PhotoHolder holder)
    {
        holder.qcbContactPhoto.setImageResource(mDefaultResourceId);
    }
    
    private void setView(PhotoHolder holder, BitmapHolder bitmapHolder)
    {
    	holder.imgStatus.setBackgroundResource(bitmapHolder.status);
    	holder.imgLocation.setBackgroundResource(bitmapHolder.location);

        if (bitmapHolder.bitmapRef == null)
        {
            holder.qcbContactPhoto.setImageResource(mDefaultResourceId);
            return;
        }

    	// The collector may clear the soft reference under memory pressure. The default photo is
    	// then shown.
    	Bitmap bitmap = bitmapHolder.bitmapRef.get();
    	if (bitmap != null)
        {
            holder.qcbContactPhoto.setImageBitmap(bitmap);
        }
    	else
    	{
    		holder.qcbContactPhoto.setImageResource(mDefaultResourceId);
    	}
    }
    
    /**
     * A holder for a contact photo.
     */
    private static class BitmapHolder
    {
        final static int NEEDED  = 0;
        final static int LOADING = 1;
        final static int LOADED  = 2;

        int state;
        SoftReference<Bitmap> bitmapRef;
        /**
         * Used when no contact matches the name.
         */
        int status = R.color.grey;
        int location = R.color.transparent;
    }

    /**
     * A thread that runs in the background and loads photos.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback
    {

        private final StringBuilder                  mStringBuilder     = new StringBuilder();
        private final ArrayList<String>     mContactIds = new ArrayList<String>();
        private final ArrayList<String>  mContactIdsAsStrings = new ArrayList<String>();
        private final ContentResolver mResolver;
        private Handler                              mLoaderThreadHandler;

        public LoaderThread(ContentResolver resolver)
        {
            super(LOADER_THREAD_NAME);
            mResolver = resolver;
        }

        /**
         * Sends a message to this thread to load requested photos.
         */
        public void requestLoading()
        {
            if (mLoaderThreadHandler == null)
            {
                // getLooper blocks until the thread has started and prepared its looper.
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads photos and then sends a message
         * to the main thread to process them.
         */
        @Override
        public boolean handleMessage(Message msg)
        {
            loadPhotosFromDatabase();
            // Sent even when nothing was loaded, so the main thread rechecks the pending requests.
            mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }

        /**
         * Loads the photos of the contacts named in mContactIds and stores them in the cache.
         * If a photo is missing, the cached holder has no bitmap.
         */
        private void loadPhotosFromDatabase()
        {
            obtainContactIdsToLoad(mContactIds, mContactIdsAsStrings);

            int count = mContactIds.size();
            if (count == 0)
            {
                return;
            }
            
            String displayName;
            Long contactId;
            InputStream is;

            for(int i=0; i<count; i++)
            {
            	displayName = mContactIds.get(i);
            	// A name is resolved to an id for every load, so a renamed contact is looked up
            	// under its current name.
            	contactId = getContactIdByDisplayName(displayName);
            	is = loadContactPhoto(contactId);
            	try
            	{
            	    cacheBitmap(displayName,is);
            	}
            	finally
            	{
            	    closeStream(is);
            	}
            }
        }
        
        private void closeStream(InputStream is)
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        private InputStream loadContactPhoto(Long contactId)
        {
        	 if(contactId != null) {
	            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	            // Yields null when the contact has no photo.
	            return ContactsContract.Contacts.openContactPhotoInputStream(mResolver, uri);
        	 }
        	return null;
        }

    }


    /**
     * Looks up the id of the first contact whose display name matches, or -1 if none.
     */
    private Long getContactIdByDisplayName(String displayName) {
		// A null or empty name, a null cursor or no matching row all give -1.
		Long contactId = (long) -1;
		if (!TextUtils.isEmpty(displayName)) {
			ContentResolver cr = mContext.getContentResolver();
			// Runs on the loader thread, so this query stays off the main thread. LIKE makes % and
			// _ in the name act as wildcards, and only the first matching row is used.
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID },
					ContactsContract.Contacts.DISPLAY_NAME + " like ? ",
					new String[] { displayName }, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					contactId = cur.getLong(0);
				}
				cur.close();
			}
		}
		return contactId;
	}
}
