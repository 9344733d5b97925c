/*
 * Callback that hands a tapped item's index to the code that opens its content.
 */
package com.lorrador.uut190418;

/**
 * Receives taps on the items of a list or grid.
 */
public interface ItemClickListener {
    void openContentAt(int index);
}
