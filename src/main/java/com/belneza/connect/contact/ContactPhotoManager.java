/*
 * Keeps one pending name per view and queues loads on a single background thread. Each result is
 * applied on the main thread only if loading is not paused and that view still waits for the same
 * name. Binding a view again replaces its name, so an older load that finishes late is dropped.
 */
package com.belneza.connect.contact;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.belneza.connect.ui.CircleImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Binds the photo of the local contact with a given name into a view, loading it off the main
 * thread. Without a photo the view is cleared, so the circle's background and initials show.
 * While paused, requests are kept and loaded on resume.
 */
public class ContactPhotoManager {
    private static ContactPhotoManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the loads one at a time, in the order they were queued.
     */
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor();
    /**
     * Weak keys let an entry vanish once nothing else holds its view.
     */
    private final Map<CircleImageView, String> mRequests = new WeakHashMap<>();
    private boolean mPaused;

    private ContactPhotoManager(Context context) {
        // The application context is kept so that the singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized ContactPhotoManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ContactPhotoManager(context);
        }
        return sInstance;
    }

    public synchronized void bindPhoto(CircleImageView view, String name) {
        if (view == null) {
            return;
        }
        mRequests.put(view, name);
        // While paused the request only waits in the map, and resume queues it.
        if (!mPaused) {
            load(view, name);
        }
    }

    public synchronized void pause() {
        mPaused = true;
    }

    public synchronized void resume() {
        mPaused = false;
        for (Map.Entry<CircleImageView, String> request : new ArrayList<>(mRequests.entrySet())) {
            load(request.getKey(), request.getValue());
        }
    }

    private void load(final CircleImageView view, final String name) {
        mLoader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap photo = loadPhoto(name);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ContactPhotoManager.this) {
                            // A result is dropped if the manager is paused, the view was already
                            // served, or the view was rebound. For example, after binding "Ann"
                            // and then "Bob", Ann's load finds "Bob" and is ignored. A result
                            // dropped while paused stays in the map for resume.
                            if (mPaused || !mRequests.containsKey(view) || !TextUtils.equals(name, mRequests.get(view))) {
                                return;
                            }
                            // Removing the entry marks the view as served, so a duplicate load for
                            // it is ignored.
                            mRequests.remove(view);
                        }
                        if (photo != null) {
                            view.setImageBitmap(photo);
                        } else {
                            // Clears any earlier photo on the view.
                            view.setImageResource(android.R.color.transparent);
                        }
                    }
                });
            }
        });
    }

    private Bitmap loadPhoto(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        // Matches the display name exactly and uses the first row found.
        try (Cursor c = mContext.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts.PHOTO_URI },
                Contacts.DISPLAY_NAME + " = ?", new String[] { name }, null)) {
            if (c == null || !c.moveToFirst() || c.isNull(0)) {
                return null;
            }
            try (InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(c.getString(0)))) {
                return in == null ? null : BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any failure in the query or the decoding counts as no photo.
            return null;
        }
    }
}
