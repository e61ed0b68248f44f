/*
 * Holds one list row's child views and is stored as the row's tag, so a recycled row is rebound
 * without repeated lookups.
 */
package com.belneza.connect;

import android.view.View;
import android.widget.TextView;

public class ContactHolder {
        public View vPaddingLeft;
        public TextView tvHeader;
        public TextView tvContactName;
        public TextView tvInfoLine;
        public View vDirectoryIndicator;
        public View vSeparateView;
    }
