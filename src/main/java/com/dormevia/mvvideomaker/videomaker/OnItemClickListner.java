/*
 * Callback for a tapped list row with its view and item.
 */
package com.dormevia.mvvideomaker.videomaker;

import android.view.View;

public interface OnItemClickListner<T> {
    void onItemClick(View view, T item);
}
