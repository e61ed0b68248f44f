/*
 * Loads contact photos in the background for holders identified by a contact display name, and
 * caches each name with its photo and the contact's status, location, new-IM and voicemail
 * indicators. loadPhoto serves a holder from the cache or records it as pending, and
 * requestLoading posts one coalesced message to this object's handler. That handler starts a
 * LoaderThread, which takes every NEEDED name and marks it LOADING. The loader resolves each name
 * to a contact id with a provider query, decodes that contact's photo, and stores a new LOADED
 * entry. It then posts back so the pending holders are re-checked. The pending map and the cache
 * are shared between the two threads, and pause, resume and stop gate the request, store and
 * delivery steps.
 */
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
import android.view.View;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.belneza.connect.contact.ContactItem;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ContactManagerLoaderByName implements Handler.Callback
{
    
    private static final String LOADER_THREAD_NAME = "ContactManagerLoaderById";
    
    private final static int MESSAGE_REQUEST_LOADING = 1;
    
    private final static int MESSAGE_PHOTOS_LOADED = 2;
    
    private final int mDefaultResourceId = R.color.grey;
    
    /**
     * Keyed by display name. A holder goes from NEEDED to LOADING in place and is replaced by a
     * new LOADED holder once the loader has handled that name.
     */
    private final ConcurrentHashMap<String, BitmapHolder> mBitmapCache =
        new ConcurrentHashMap<String, BitmapHolder>();
    
    /**
     * Map containing the requests submitted by views. The key is the view tthat
     * will receive the photo, the value is the display name of the associated
     * contact.
     */
    private final ConcurrentHashMap<ContactHolder, String> mPendingRequests =
        new ConcurrentHashMap<ContactHolder, String>();
    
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
    
    String textName = "Sample User 12";
    
    public ContactManagerLoaderByName(Context context)
    {
        mContext = context;
    }
    
    /**
     * Load Photo
     */
    public void loadPhoto(ContactHolder holder, String photoId)
    {
        // No photo is needed
        if (TextUtils.isEmpty(photoId))
        {
            
            setDefaultView(holder);
            mPendingRequests.remove(holder);
        }
        else
        {
            // On a hit, the photo has already been applied, so only a stale pending entry is
            // removed. On a miss, the holder is mapped to this name, replacing any earlier name
            // for it. Loading is requested unless paused, and resume sends the request later.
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
    private boolean loadCachedPhoto(ContactHolder holder, String photoId)
    {
        // Example: the first call for "Ann" stores a NEEDED entry and returns false. After the
        // loader has stored a LOADED entry for "Ann", the next call applies it and returns true.
        BitmapHolder cachedHolder = mBitmapCache.get(photoId);
        if (cachedHolder == null)
        {
            
            cachedHolder = new BitmapHolder();
            setImageLoader(cachedHolder, photoId);
            mBitmapCache.put(photoId, cachedHolder);
        }
        else
        {
            // Only LOADED counts as a hit. The indicators are re-read from the contact on each
            // hit, so they follow status changes without reloading the photo.
            if (cachedHolder.state == BitmapHolder.LOADED)
            {
                setImageLoader(cachedHolder, photoId);
                setView(holder, cachedHolder);
                return true;
            }
        }
        
        // Not found in cache
        setDefaultView(holder);
        // Entries that are not LOADED, including ones the loader marked LOADING, are reset to
        // NEEDED so the next pass picks them up again.
        cachedHolder.state = BitmapHolder.NEEDED;
        return false;
    }
    
    /**
     * Looks the contact up by name through the running service's contact manager. With no match,
     * the holder keeps its grey, transparent and hidden defaults.
     */
    private void setImageLoader(BitmapHolder holder, String photoId)
    {
        
        ContactItem item = RegisterService.getService().getContactManager().findContactByName(photoId);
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
        // The pause must come first. cacheBitmap re-checks the flag under the same lock as the
        // clear below, so a pass finishing later cannot repopulate the cache.
        pause();
        
        if (mLoaderThread != null)
        {
            // quit ends the loader's looper without running its queued messages. The null makes
            // the next request build and start a new thread.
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
     * Empties both maps without pausing or touching the loader thread, unlike stop.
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
        // Requests made while paused sent no message, so one is sent here if any holder is still
        // pending.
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
        // The flag collapses repeated calls into one queued MESSAGE_REQUEST_LOADING. handleMessage
        // resets it when it takes that message.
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
        // Runs on the thread whose Looper was current when this object was built. The loader
        // thread is created on the first request and reused. While paused, both messages are
        // consumed without work, and unknown codes return false.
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
    
    private void processLoadedImages()
    {
        // Holders whose entry is now LOADED are served by loadCachedPhoto and removed through the
        // iterator, which ConcurrentHashMap allows during concurrent changes. Any holders still
        // pending cause another request, so passes repeat until none remain or loading is paused.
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
     * Runs on the loader thread. The parameter hides the field of the same name, and only the
     * parameter is used. A null stream, from an unmatched name or a contact with no photo, still
     * stores a LOADED entry without a bitmap, so that name is not fetched again.
     */
    private void cacheBitmap(String textName, InputStream is)
    {
        // When paused, the stream is closed and nothing is stored. The entry stays LOADING until
        // loadCachedPhoto resets it to NEEDED.
        if (mPaused)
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
            return;
        }
        
        BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.LOADED;
        
        ContactItem item = RegisterService.getService().getContactManager().findContactByName(textName);
        if (item != null)
        {
            holder.status = item.getPeUIBuddy().stateImage();
            holder.location = item.getPeUIBuddy().locImage();
            holder.newIM = item.isNewIM() ? View.VISIBLE : View.GONE;
            holder.newVM = item.isVoiceMail() ? View.VISIBLE : View.GONE;
        }
        
        if (is != null)
        {
            // The finally closes the stream even if decoding throws. The SoftReference lets the
            // garbage collector reclaim the bitmap under memory pressure.
            try
            {
                Bitmap decodedBitmap = BitmapFactoryInstrumentation.decodeStream(is);
                holder.bitmapRef = new SoftReference<Bitmap>(decodedBitmap);
            }
            finally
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
        
        synchronized (mBitmapCache)
        {
            // Checked again under the lock because pause or stop may have happened while the photo
            // was decoding.
            if (mPaused)
            {
                return;
            }
            mBitmapCache.put(textName, holder);
        }
    }
    
    /**
     * Populates an array of contact names whose photos need to be loaded.
     */
    private void obtainContactIdsToLoad(ArrayList<String> photoIds, ArrayList<String> photoIdsAsStrings)
    {
        // Both lists are reused loader buffers and are filled with the same names. A name pending
        // for several holders is added once, because the first match marks it LOADING. Names with
        // no cache entry are skipped.
        photoIds.clear();
        photoIdsAsStrings.clear();
        
        for (String name : mPendingRequests.values())
        {
            BitmapHolder holder = mBitmapCache.get(name);
            if (holder != null && holder.state == BitmapHolder.NEEDED)
            {
                holder.state = BitmapHolder.LOADING;
                photoIds.add(name);
                photoIdsAsStrings.add(name);
            }
        }
    }
    
    /**
     * Finds the _ID of the first contact whose display name matches through LIKE. The name is a
     * selection argument, so % and _ in it act as LIKE wildcards; "A%", for example, would match
     * any name starting with A. Returns -1 for a null or empty name, a null cursor, or no match.
     */
    private Long getContactIdByDisplayName(String DisplayName)
    {
        Long contact_id = new Long(-1);
        if (!TextUtils.isEmpty(DisplayName))
        {
            ContentResolver contentResolver = mContext.getContentResolver();
            Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID },
                ContactsContract.Contacts.DISPLAY_NAME + " like ? ",
                new String[] { DisplayName }, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    contact_id = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        
        return contact_id;
    }
    
    /**
     * The thread that performs loading of photos from the database.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback
    {
        
        /**
         * The Handler is created on the first requestLoading call, after start(), because
         * getLooper waits until this thread's Looper exists.
         */
        private Handler mLoaderThreadHandler;
        
        private final StringBuilder mStringBuilder = new StringBuilder();
        
        private final ArrayList<String> mContactIds = new ArrayList<String>();
        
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
            if (mLoaderThreadHandler == null)
            {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            // Each call queues one pass, and passes run one after another on this thread.
            mLoaderThreadHandler.sendEmptyMessage(0);
        }
        
        @Override
        public boolean handleMessage(Message msg)
        {
            // The handler thread is notified after every pass, even an empty one, so
            // processLoadedImages can reset stalled entries and decide whether to request again.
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
                String name = mContactIds.get(i);
                // Each name costs one provider query, made through the context's resolver, before
                // its photo stream is opened.
                Long contactId =
                    getContactIdByDisplayName(name);
                cacheBitmap(name, loadContactPhoto(contactId));
            }
            
            return;
        }
        
        private InputStream loadContactPhoto(long photoId)
        {
            // -1 is the not-found value from getContactIdByDisplayName. Returning null then makes
            // cacheBitmap store a LOADED entry without a bitmap.
            if (photoId != -1)
            {
                Uri photoUri =
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoId);
                return ContactsContract.Contacts.openContactPhotoInputStream(mResolver,
                    photoUri);
            }
            else
                return null;
        }
    }
    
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
