/*
 * Builds the choices as two parallel lists: names feeds the list adapter, and mUris holds the URI
 * at the same position, so one list position indexes both. The optional rows from the extras come
 * first, then each sound from RingtoneManager's cursor. The row checked at start is found by
 * looking up the existing URI in mUris. Tapping a row previews it through IMRingtone, and OK maps
 * the checked position back through mUris for the result. A static reference to the live instance
 * lets other code reach it and call finishActivity.
 */
package com.belneza.connect.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belneza.connect.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The IM notification sound picker, started with the standard ringtone picker extras: optional
 * "default" and "silent" rows, then the sounds of the requested type. Tapping a row plays it; OK
 * returns the chosen URI (null for silent) in EXTRA_RINGTONE_PICKED_URI.
 */
public class IMRingtonePickerDialog extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance, so a
     * newer picker created before an older one is destroyed keeps its reference.
     */
    private static IMRingtonePickerDialog sInstance;

    private final List<Uri> mUris = new ArrayList<Uri>();
    private ListView mListView;
    private IMRingtone mPreview;

    public static IMRingtonePickerDialog getInstance() {
        return sInstance;
    }

    public void finishActivity() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        Intent intent = getIntent();
        CharSequence title = intent.getCharSequenceExtra(RingtoneManager.EXTRA_RINGTONE_TITLE);
        if (title != null) {
            setTitle(title);
        }
        List<String> names = new ArrayList<String>();
        // Both optional rows are shown when their extra is absent.
        if (intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)) {
            names.add(getString(R.string.presence_im_notification_default_ringtone));
            // Without a default URI extra, this row stands for the system default notification
            // sound.
            mUris.add(intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI) != null
                    ? (Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI)
                    : Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        if (intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)) {
            names.add(getString(R.string.presence_im_notification_silence_ringtone));
            // null marks the silent row: OK returns it as the picked URI, and onItemClick skips
            // previewing it.
            mUris.add(null);
        }
        RingtoneManager manager = new RingtoneManager(this);
        // When the caller gives no sound type, the list shows notification sounds.
        manager.setType(intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
        Cursor cursor = manager.getCursor();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                // The cursor position is the row index in RingtoneManager's own list, so
                // getRingtoneUri gives the URI for the title just added. names and mUris grow
                // together, which keeps their indexes aligned.
                mUris.add(manager.getRingtoneUri(cursor.getPosition()));
            }
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mListView = new ListView(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        mListView.setOnItemClickListener(this);
        // Height 0 with weight 1 lets the list take the space left above the button row.
        root.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        root.addView(buttons);
        addButton(buttons, R.string.alert_dialog_cancel, false);
        addButton(buttons, R.string.alert_dialog_ok, true);
        setContentView(root);

        // indexOf compares with Uri.equals, and an absent extra (null) matches the silent row.
        // With both optional rows shown, that is index 1. No match leaves nothing checked.
        int checked = mUris.indexOf((Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        if (checked >= 0) {
            mListView.setItemChecked(checked, true);
        }
    }

    private void addButton(LinearLayout parent, int textId, final boolean ok) {
        Button button = new Button(this);
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checked = mListView.getCheckedItemPosition();
                // Cancel, or OK with no row checked, finishes without setting a result, so the
                // caller receives RESULT_CANCELED.
                if (ok && checked != ListView.INVALID_POSITION) {
                    setResult(RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, mUris.get(checked)));
                }
                finish();
            }
        });
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The single choice mode also checks the tapped row, so a previewed sound is what OK
        // returns; the silent row plays nothing.
        if (mUris.get(position) != null) {
            mPreview = new IMRingtone(this, mUris.get(position));
            mPreview.play();
        }
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
