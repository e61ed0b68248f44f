package com.belneza.connect.ui.DrapNDrop;

/** A dragged row was put down: flat list positions it came from and was dropped on. */
public interface DropListener {
    void onDrop(int from, int to);
}
