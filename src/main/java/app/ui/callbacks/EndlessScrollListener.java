/*
 * Watches a RecyclerView's scroll events to report whether the list is at its top, and to ask for
 * more items as the user nears the end. Subclasses supply onLoadMore and onTopStateChanged, and
 * must call finishLoading after each load. loading starts true, so no request fires until the
 * first finishLoading call. setAtTop mutes the request but leaves the throttling in place.
 */
package app.ui.callbacks;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
	public int visibleThreshold = 10;

	public LinearLayoutManager layoutManager;
	public boolean loading = true;
	public boolean loadMoreEnabled = true;
	public int loadDelayMillis = 3000;
	public long lastLoadTime = 0;

	public EndlessScrollListener(LinearLayoutManager layoutManager, int loadThreshold, int loadDelay) {
		this.layoutManager = layoutManager;
		visibleThreshold = loadThreshold;
		loadDelayMillis = loadDelay;
	}

	public abstract void onLoadMore(int posEnd);

	public abstract void onTopStateChanged(boolean isAtTop);

	public void setAtTop(boolean isAtTop) {
		loadMoreEnabled = !isAtTop;
	}

	public void finishLoading() {
		loading = false;
	}

	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		super.onScrolled(view, dx, dy);
		int visibleItemCount = view.getChildCount();
		int totalItemCount = layoutManager.getItemCount();
		int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
		// Called on every scroll event, not only when the top state changes.
		onTopStateChanged(firstVisibleItem == 0);

		// load more when scrolling down past the end minus the threshold, at most once per delay
		int posEnd = firstVisibleItem + visibleItemCount + visibleThreshold;
		// Example: first=20, eight visible children and threshold 10 give posEnd 38. With 35 items
		// and a downward scroll (dy>0), this triggers.
		if (!loading && posEnd > totalItemCount && dy > 0) {
			long currentTime = System.currentTimeMillis();
			// lastLoadTime 0 means no load has happened yet. Later triggers within loadDelayMillis
			// of the last one are ignored.
			if (lastLoadTime == 0 || currentTime - lastLoadTime > loadDelayMillis) {
				if (loadMoreEnabled) {
					onLoadMore(posEnd);
				}
				// Set even when onLoadMore was skipped, so the next trigger again waits for
				// finishLoading and the delay.
				loading = true;
				lastLoadTime = currentTime;
			}
		}
	}
}
