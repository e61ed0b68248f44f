package com.belneza.connect.ui.DrapNDrop;

/** A dragged row was let go outside the list: its flat position. */
public interface RemoveListener {
    void onRemove(int which);
}
