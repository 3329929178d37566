/*
 * Callbacks for clicks, long clicks and touches on adapter items, each given the adapter, the item
 * view and the position.
 */
package app.ui.callbacks;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemActionListener {
	void onItemClick(RecyclerView.Adapter adapter, View view, int pos);

	boolean onItemLongClick(RecyclerView.Adapter adapter, View view, int pos);

	void onItemTouch(RecyclerView.Adapter adapter, View view, int pos);
}
