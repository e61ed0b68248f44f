package com.belneza.connect;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;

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
public class PhotoLoaderById implements Handler.Callback
{

    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_PHOTOS_LOADED = 2;
    private static final String LOADER_THREAD_NAME = "ContactManagerLoaderById";

    private final Context mContext;
    private final int mDefaultResourceId = R.color.grey;
    /**
     * Cache keyed by contact id. The main thread and the loader thread both use it, hence the
     * concurrent map. An entry moves from NEEDED to LOADING, and cacheBitmap then replaces it with
     * a new LOADED holder.
     */
    private final ConcurrentHashMap<Long, BitmapHolder>   mBitmapCache     = new ConcurrentHashMap<Long, BitmapHolder>();
    /**
     * Each view holder has at most one pending contact id. A holder reused for another contact
     * overwrites its earlier request, so the old contact's photo is never applied to it.
     */
    private final ConcurrentHashMap<PhotoHolder, Long> mPendingRequests = new ConcurrentHashMap<PhotoHolder, Long>();
    private final Handler                                        mMainThreadHandler = new Handler(this);

    /** Thread that runs requests and sends results to the main thread. */
    private LoaderThread mLoaderThread;
    /** A flag indicating that a request has been submitted to the loader thread. */
    private boolean      mLoadingRequested;
    /** A flag indicating that loading is paused */
    private volatile boolean mPaused;

    public PhotoLoaderById(Context context)
    {
        mContext = context;
    }

    public void loadPhoto(PhotoHolder holder, final long contactId)
    {
        // Id 0 gets the default photo at once. Its pending request is dropped so a later load
        // cannot overwrite it.
        if (contactId == 0)
        {
            setDefaultView(holder);
            mPendingRequests.remove(holder);
        }
        else
        {
            if (loadCachedPhoto(holder,contactId))
            {
                mPendingRequests.remove(holder);
            }
            else
            {
                mPendingRequests.put(holder, contactId);
                if (!mPaused)
                {
                    // Send a request to start a load and wait for it to finish
                    requestLoading();
                }
            }
        }
    }

    private boolean loadCachedPhoto(PhotoHolder holder, long contactId)
    {
        BitmapHolder bitmapHolder = mBitmapCache.get(contactId);

        if (bitmapHolder == null)
        {
            bitmapHolder = new BitmapHolder();
            setImageLoader(bitmapHolder, contactId);
            mBitmapCache.put(contactId, bitmapHolder);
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
                setImageLoader(bitmapHolder, contactId);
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

    private void setImageLoader(BitmapHolder holder, long contactId)
    {
        ContactItem contact = RegisterService.getService().getContactManager().findContactByContactId(contactId);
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
        // Requests queued while paused are started only here.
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
                    // The thread is created lazily, and again after stop.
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
            boolean loaded = loadCachedPhoto(holder,mPendingRequests.get(holder).longValue());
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

    private void cacheBitmap(long contactId, InputStream is)
    {
        // A result dropped while paused leaves its cache entry in LOADING.
        if (mPaused)
            return;

        BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.LOADED;

        ContactItem contact = RegisterService.getService().getContactManager().findContactByContactId(contactId);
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
        mBitmapCache.replace(contactId, holder);
    }

    /**
     * Populates an array of Ids that have not yet been loaded
     */
    private void obtainContactIdsToLoad(ArrayList<Long>     contactIds,
    								    ArrayList<String> contactIdsAsStrings)
    {
        contactIds.clear();
        contactIdsAsStrings.clear();

        for (Long contactId : mPendingRequests.values())
        {
            BitmapHolder holder = mBitmapCache.get(contactId);
            // Several holders may wait on one id. The first match marks it LOADING, so each id is
            // loaded once per pass.
            if (holder != null && holder.state == BitmapHolder.NEEDED)
            {
                // Mark as loading so the entry is not picked up again
                holder.state = BitmapHolder.LOADING;
                contactIds.add(contactId);
                contactIdsAsStrings.add(contactId.toString());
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

    	Bitmap bitmap = bitmapHolder.bitmapRef.get();
    	// The collector may clear the soft reference under memory pressure. The default photo is
    	// then shown.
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

        /**
         * Defaults to NEEDED, since that constant is 0.
         */
        int state;
        SoftReference<Bitmap> bitmapRef;
        /**
         * Used when no contact matches the id.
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
        private final ArrayList<Long>     mContactIds = new ArrayList<Long>();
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
         * Loads the photos of the contacts listed in mContactIds and stores them in the cache.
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
            
            Long contactId;
            InputStream is;

            for(int i=0; i<count; i++)
            {
            	contactId = mContactIds.get(i);
            	is = loadContactPhoto(contactId);
            	try
            	{
            		cacheBitmap(contactId,is);
            	}
            	finally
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
            }
        }
        
        private InputStream loadContactPhoto(long contactId)
        {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            // Yields null when the contact has no photo.
            return ContactsContract.Contacts.openContactPhotoInputStream(mResolver, uri);
        }

    }
}
