/*
 * Loads contact photos on a background thread and caches each one by id, together with the
 * contact's status, location, new-IM and voicemail indicators. loadPhoto either serves a holder
 * from the cache or records it as pending. requestLoading then posts a single message to this
 * object's handler, which starts a LoaderThread and passes the work to it. The loader marks NEEDED
 * entries as LOADING, opens and decodes each contact photo, and stores a fresh LOADED entry. It
 * then posts back so the pending holders are checked again. Both threads share the pending map and
 * the cache, and pause, resume and stop gate the request, store and delivery steps.
 */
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
import android.view.View;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.belneza.connect.contact.ContactItem;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ContactManagerLoaderById implements Handler.Callback
{
    
    private static final String LOADER_THREAD_NAME = "ContactManagerLoaderById";
    
    private final static int MESSAGE_REQUEST_LOADING = 1;
    
    private final static int MESSAGE_PHOTOS_LOADED = 2;
    
    private final int mDefaultResourceId = R.color.grey;
    
    /**
     * Keyed by the same long passed to loadPhoto, which is used as a contact id both for the
     * contact lookup and for the Contacts URI. An entry moves from NEEDED to LOADING in place.
     * When the loader finishes, a new LOADED holder replaces it.
     */
    private final ConcurrentHashMap<Long, BitmapHolder> mBitmapCache =
        new ConcurrentHashMap<Long, BitmapHolder>();
    
    /**
     * Map containing the requests submitted by views. The key is the view tthat
     * will receive the photo, the value is the id of the associated contact.
     */
    private final ConcurrentHashMap<ContactHolder, Long> mPendingRequests =
        new ConcurrentHashMap<ContactHolder, Long>();
    
    /**
     * Handler for messages sent to the UI thread.
     */
    private final Handler mMainThreadHandler = new Handler(this);
    
    /**
     * Thread responsible for loading photos from the database. Created upon the
     * first request.
     */
    private LoaderThread mLoaderThread;
    
    /**
     * A flag indicating that a loading request has already been sent to the
     * main thread.
     */
    private boolean mLoadingRequested;
    
    /**
     * Flag indicating if the image loading is paused.
     */
    private volatile boolean mPaused;
    
    private final Context mContext;
    
    public ContactManagerLoaderById(Context context)
    {
        mContext = context;
    }
    
    /**
     * Load Photo
     */
    public void loadPhoto(ContactHolder holder, long photoId)
    {
        
        // Zero means the caller has no photo. The holder gets the default view and any earlier
        // request for it is dropped, so a later loader pass cannot deliver to it.
        if (photoId == 0)
        {
            // No photo is needed
            setDefaultView(holder);
            mPendingRequests.remove(holder);
        }
        else
        {
            // On a hit, loadCachedPhoto has already applied the photo, so only a stale pending
            // entry is removed. On a miss, the holder is registered, replacing any earlier id for
            // the same holder. Loading is requested unless paused; in that case resume sends the
            // request later.
            if (loadCachedPhoto(holder, photoId))
            {
                mPendingRequests.remove(holder);
            }
            else
            {
                mPendingRequests.put(holder, photoId);
                if (!mPaused)
                {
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
    private boolean loadCachedPhoto(ContactHolder holder, long photoId)
    {
        // On a miss, a new holder starts as NEEDED (the int default 0) and is stored so
        // obtainContactIdsToLoad finds it. Example: the first call with id 42 stores a NEEDED
        // entry and returns false. Once the loader has stored a LOADED entry for 42, the next call
        // applies it and returns true.
        BitmapHolder cachedHolder = mBitmapCache.get(photoId);
        if (cachedHolder == null)
        {
            cachedHolder = new BitmapHolder();
            setImageLoader(cachedHolder, photoId);
            mBitmapCache.put(photoId, cachedHolder);
        }
        else
        {
            // Only LOADED entries count as hits. The indicators are refreshed from the contact on
            // every hit, so status changes show without reloading the photo.
            if (cachedHolder.state == BitmapHolder.LOADED)
            {
                setImageLoader(cachedHolder, photoId);
                setView(holder, cachedHolder);
                return true;
            }
        }
        
        // Not found in cache
        setDefaultView(holder);
        // Any entry that is not LOADED, including one the loader has already marked LOADING, is
        // set back to NEEDED here. The next loader pass will therefore request it again.
        cachedHolder.state = BitmapHolder.NEEDED;
        return false;
    }
    
    /**
     * If no contact matches the id, the holder keeps its defaults: grey status, transparent
     * location, and hidden IM and voicemail indicators.
     */
    private void setImageLoader(BitmapHolder holder, long photoId)
    {
        
        ContactItem item = RegisterService.getService().getContactManager().findContactByContactId(photoId);
        if (item != null)
        {
            holder.status = item.getPeUIBuddy().stateImage();
            holder.location = item.getPeUIBuddy().locImage();
            holder.newIM = item.isNewIM() ? View.VISIBLE : View.GONE;
            holder.newVM = item.isVoiceMail() ? View.VISIBLE : View.GONE;
        }
        
    }
    
    private void setDefaultView(ContactHolder holder)
    {
    
    }
    
    private void setView(ContactHolder holder, BitmapHolder cachedHolder)
    {
    
    }
    
    /**
     * Stops loading images, kills the image loader thread and clears all
     * caches.
     */
    public void stop()
    {
        // Pausing first matters. cacheBitmap checks the flag inside the same lock used for the
        // clear below, so a pass that finishes after this call cannot put entries back.
        pause();
        
        if (mLoaderThread != null)
        {
            // quit ends the loader's looper without running its queued messages. The null makes
            // the next request create and start a new thread.
            mLoaderThread.quit();
            mLoaderThread = null;
        }
        
        mPendingRequests.clear();
        synchronized (mBitmapCache)
        {
            mBitmapCache.clear();
        }
    }
    
    /**
     * Empties both maps but, unlike stop, leaves the pause flag and the loader thread as they are.
     */
    public void clear()
    {
        mPendingRequests.clear();
        mBitmapCache.clear();
    }
    
    /**
     * Temporarily stops loading images.
     */
    public void pause()
    {
        mPaused = true;
    }
    
    /**
     * Resumes loading images.
     */
    public void resume()
    {
        // Holders registered while paused never sent a request, so one is sent here if any are
        // waiting.
        mPaused = false;
        if (!mPendingRequests.isEmpty())
        {
            requestLoading();
        }
    }
    
    /**
     * Sends a message to this, the main thread.
     */
    private void requestLoading()
    {
        // Repeated calls collapse into one queued MESSAGE_REQUEST_LOADING. handleMessage resets
        // the flag when it takes that message, so later calls can send again.
        if (!mLoadingRequested)
        {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }
    
    /**
     * Processes requests on the main thread.
     */
    public boolean handleMessage(Message msg)
    {
        // Runs on the thread whose Looper was current when this object was built. While paused,
        // both messages are consumed without doing any work. Unknown codes return false so the
        // Handler's own handleMessage receives them.
        switch (msg.what)
        {
            case MESSAGE_REQUEST_LOADING:
            {
                mLoadingRequested = false;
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
     * LOADED entries are applied by loadCachedPhoto and their holders are removed through the
     * iterator, which ConcurrentHashMap allows while other threads change the map. Holders still
     * waiting trigger another request, so passes repeat until none remain or loading is paused.
     */
    private void processLoadedImages()
    {
        Iterator<ContactHolder> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext())
        {
            ContactHolder holder = iterator.next();
            boolean loaded = loadCachedPhoto(holder, mPendingRequests.get(holder));

            if (loaded)
            {
                iterator.remove();
            }
        }
        
        if (!mPendingRequests.isEmpty())
        {
            requestLoading();
        }
    }
    
    /**
     * Runs on the loader thread. A null stream, which the Contacts provider returns when a contact
     * has no photo, still yields a LOADED entry without a bitmap, so that id is not fetched again.
     */
    private void cacheBitmap(long photoId, InputStream is)
    {
        // When paused, nothing is cached and the entry stays LOADING until loadCachedPhoto resets
        // it to NEEDED.
        if (mPaused)
        {
            closeStream(is);
            return;
        }
        
        BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.LOADED;
        
        ContactItem item = RegisterService.getService().getContactManager().findContactByContactId(photoId);
        if (item != null)
        {
            holder.status = item.getPeUIBuddy().stateImage();
            holder.location = item.getPeUIBuddy().locImage();
            holder.newIM = item.isNewIM() ? View.VISIBLE : View.GONE;
            holder.newVM = item.isVoiceMail() ? View.VISIBLE : View.GONE;
        }
        
        if (is != null)
        {
            Bitmap decodedBitmap;
            try
            {
                decodedBitmap = BitmapFactoryInstrumentation.decodeStream(is);
            }
            finally
            {
                closeStream(is);
            }
            // The SoftReference lets the garbage collector reclaim the bitmap under memory
            // pressure.
            holder.bitmapRef = new SoftReference<Bitmap>(decodedBitmap);
        }
        
        synchronized (mBitmapCache)
        {
            // Checked again under the lock because pause or stop may have happened while the photo
            // was decoding.
            if (mPaused)
            {
                return;
            }
            mBitmapCache.put(photoId, holder);
        }
    }
    
    private static void closeStream(InputStream is)
    {
        if (is == null)
        {
            return;
        }
        try
        {
            is.close();
        }
        catch (IOException e)
        {
            // Nothing more can be done with the stream.
        }
    }
    
    /**
     * Populates an array of photo ids that need to be loaded.
     */
    private void obtainContactIdsToLoad(ArrayList<Long> photoIds, ArrayList<String> photoIdsAsStrings)
    {
        // Both lists are reused loader buffers, so they are cleared first. Example: holders A and
        // B both pending on id 7 with a NEEDED entry give [7] and ["7"], because B finds the entry
        // already LOADING. Ids with no cache entry are skipped.
        photoIds.clear();
        photoIdsAsStrings.clear();
        
        for (long photoId : mPendingRequests.values())
        {
            BitmapHolder holder = mBitmapCache.get(photoId);
            if (holder != null && holder.state == BitmapHolder.NEEDED)
            {
                // Assuming that the caller will successfully load the photo
                // later. Marking this photoId to avoid duplicate requests.
                holder.state = BitmapHolder.LOADING;
                photoIds.add(photoId);
                photoIdsAsStrings.add(String.valueOf(photoId));
            }
        }
    }
    
    /**
     * The thread that performs loading of photos from the database.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback
    {
        private Handler mLoaderThreadHandler;
        
        private final StringBuilder mStringBuilder = new StringBuilder();
        
        private final ArrayList<Long> mContactIds = new ArrayList<Long>();
        
        private final ArrayList<String> mContactIdsAsStrings =
            new ArrayList<String>();
        
        private final ContentResolver mResolver;
        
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
            // The Handler is created on the first call, after start(), because getLooper waits
            // until this thread's Looper exists. Each call queues one pass, and passes run one
            // after another.
            if (mLoaderThreadHandler == null)
            {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }
        
        /**
         * After each pass the handler thread is always notified, even if nothing loaded, so
         * processLoadedImages can reset stalled entries and decide whether to request again.
         */
        @Override
        public boolean handleMessage(Message msg)
        {
            loadPhotosFromDatabase();
            mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }
        
        /**
         * Loads photos from the database.
         */
        private void loadPhotosFromDatabase()
        {
            obtainContactIdsToLoad(mContactIds, mContactIdsAsStrings);
            
            int count = mContactIds.size();
            if (count == 0)
            {
                return;
            }
            
            for (int i = 0; i < count; i++)
            {
                Long photoId = mContactIds.get(i);
                // Entries become LOADED one at a time as the loop runs, but holders only receive
                // them after the whole pass, through MESSAGE_PHOTOS_LOADED.
                cacheBitmap(photoId, loadContactPhoto(photoId));
            }
            
            return;
        }
        
        private InputStream loadContactPhoto(long photoId)
        {
            // use general contact id
            Uri photoUri =
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoId);
            // The provider returns the contact's photo stream, or null when the contact has none.
            return ContactsContract.Contacts.openContactPhotoInputStream(mResolver,
                photoUri);
        }
    }
    
    /**
     * One cache entry: a load state, the softly held bitmap, and resource ids and visibility
     * values for the four indicators.
     */
    private static class BitmapHolder
    {
        
        private final static int NEEDED = 0;
        
        private final static int LOADING = 1;
        
        private final static int LOADED = 2;
        
        int state;
        
        SoftReference<Bitmap> bitmapRef;
        
        int status = R.color.grey;
        
        int location = R.color.transparent;
        
        int newIM = View.GONE;
        
        int newVM = View.GONE;
    }
    
}
