package com.priletra.android.view.photowall;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Waterfall grid: the adapter's items are laid out in two vertical columns, each item going to
 * the shorter column, with the footer views below. Item views are not recycled.
 */
public class MultiColumnListView extends PLA_AdapterView<ListAdapter> {

	/** Called once when the bottom is reached, and not again until onLoadMoreComplete(). */
	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	/**
	 * Columns share the width equally through layout weights.
	 */
	private static final int COLUMN_COUNT = 2;

	private final LinearLayout[] mColumns = new LinearLayout[COLUMN_COUNT];
	/**
	 * The measured heights of the items in each column, used to choose the shorter one.
	 */
	private final int[] mColumnHeights = new int[COLUMN_COUNT];
	private LinearLayout mContent;
	private FrameLayout mFooters;
	private ListAdapter mAdapter;
	/**
	 * Adapter positions below this are on screen and are not added again until a rebuild.
	 */
	private int mShownCount;
	private OnLoadMoreListener mOnLoadMoreListener;
	/**
	 * True from a load-more call until onLoadMoreComplete.
	 */
	private boolean mLoadingMore;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Any change re-creates every item view from position 0 and resets the columns.
			rebuild();
		}
	};

	public MultiColumnListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MultiColumnListView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContent = new LinearLayout(context);
		mContent.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < COLUMN_COUNT; i++) {
			mColumns[i] = new LinearLayout(context);
			mColumns[i].setOrientation(LinearLayout.VERTICAL);
			// Width 0 with weight 1 gives each column an equal share.
			row.addView(mColumns[i], new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		mFooters = new FrameLayout(context);
		mContent.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mContent.addView(mFooters, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A ScrollView takes one child, so the columns and footers sit in one vertical layout.
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/** Shows the items of the given adapter from the top and follows its data set changes. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		// Back to the top, because the columns start again empty.
		scrollTo(0, 0);
		rebuild();
	}

	/** Adds a view below all items; it is never reported as an item click. */
	public void addFooterView(View footer) {
		mFooters.addView(footer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	/** Allows the next load-more and shows any items appended to the adapter without a notify. */
	public void onLoadMoreComplete() {
		mLoadingMore = false;
		// Items the rebuild already showed are skipped; only positions from mShownCount on are
		// added.
		if (mAdapter != null && mAdapter.getCount() > mShownCount) {
			addItems();
		}
	}

	private void rebuild() {
		for (int i = 0; i < COLUMN_COUNT; i++) {
			mColumns[i].removeAllViews();
			mColumnHeights[i] = 0;
		}
		mShownCount = 0;
		addItems();
	}

	/** Adds the adapter items not shown yet, each to the currently shorter column. */
	private void addItems() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// getWidth() is 0 before the first layout; the screen width is used then.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		// For example, 720 px wide with 10 px padding on each side gives 350 px columns.
		int columnWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight()) / COLUMN_COUNT;
		for (int position = mShownCount; position < count; position++) {
			int column = 0;
			for (int i = 1; i < COLUMN_COUNT; i++) {
				// Strictly less, so on a tie the left column wins.
				if (mColumnHeights[i] < mColumnHeights[column]) {
					column = i;
				}
			}
			// No convertView is passed, so every item view is new.
			View item = mAdapter.getView(position, null, mColumns[column]);
			ViewGroup.LayoutParams lp = item.getLayoutParams();
			// A fixed height in the item's own params is kept; a negative one, for wrap or match,
			// is measured without a bound.
			int height = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
			mColumns[column].addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
			// Measured now, before layout, so the column height is known when the next item is
			// placed.
			item.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), height >= 0
					? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mColumnHeights[column] += item.getMeasuredHeight();
			final int itemPosition = position;
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is fixed when the item is added; the id is read from the
					// adapter at click time.
					performItemClick(v, itemPosition, mAdapter.getItemId(itemPosition));
				}
			});
		}
		mShownCount = count;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Also checked after layout, so a list shorter than the view still asks for more.
		checkLoadMore();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		checkLoadMore();
	}

	/** Calls the load-more listener once the bottom of the content is visible. */
	private void checkLoadMore() {
		// A height of 0 means the view has not been laid out yet.
		if (mLoadingMore || mOnLoadMoreListener == null || mAdapter == null || getHeight() == 0) {
			return;
		}
		// The bottom counts as reached when the visible bottom meets the content's bottom; for
		// example, scroll 1000 + height 800 - padding 0 >= bottom 1800.
		if (getScrollY() + getHeight() - getPaddingBottom() >= mContent.getBottom()) {
			mLoadingMore = true;
			mOnLoadMoreListener.onLoadMore();
		}
	}
}
