/*
 * Shows the home screen inside a HomeActivity: a search field, scan, snap and say buttons, and a
 * list of recently checked products read from the shared RecentProductController. The constructors
 * register a load listener with the controller. onFinishInflate then finds the views, builds the
 * list with one header, the adapter and two footers, and sets the first footer state.
 * onPushViewCompleted must run after inflation because it attaches click handlers to the views
 * found there. Controller callbacks switch the empty marker, the clear button and the loading row,
 * and refresh the adapter; scrolling to the last list position asks the controller for the next
 * page while it reports more.
 */
package com.bh.price.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priletra.price.R;
import com.bh.price.android.DelayedInitView;
import com.bh.price.android.TaskSegment;
import com.bh.price.compare.CompareActivity;
import com.bh.price.control.home.RecentProductController;
import com.bh.price.control.home.RecentProductSubscriber;
import com.bh.price.log.DebugLog;
import com.bh.price.search.FirstInBarcodeActivity;
import com.bh.price.search.say.SpeechActivity;
import com.bh.price.util.FlurryUtil;
import com.bh.price.util.SearchUtil;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;

public class HomeView extends LinearLayout implements DelayedInitView,
		RecentProductSubscriber {
	private static final String Tag = "HomeView";
	private RecentProductAdapter mAdapter = null;

	private boolean mApplicationStarted = false;
	private boolean mCheckPrePromoCallCompleted = false;

	private HomeActivity mHomeActivity = null;
	private RecentProductController mRecentProductController = null;

	private View mRecentProductsClearButton = null;

	private View mRecentProductsHeader = null;

	private View mRecentProductsListHeader = null;

	private View mRecentProductsListFooter = null;

	private View mRecentProductsListLoadMore = null;

	private View mListFooterLoadMore = null;

	private ListView mRecentProductsListView = null;

	private ImageButton mSayItButton = null;

	private ImageButton mScanItButton = null;

	private ImageButton mSnapItButton = null;

	private EditText mSearchInput = null;
	private View mRecentListEmpty = null;

	private boolean loadCompleted = false;

	public HomeView(Context context) {
		super(context);

		mRecentProductController = RecentProductController.getInstance();
		// The cast throws a ClassCastException unless the view is created with a HomeActivity as
		// its context.
		mHomeActivity = (HomeActivity) context;
		
		initData();
	}

	public HomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRecentProductController = RecentProductController.getInstance();
		mHomeActivity = (HomeActivity) context;
		initData();
	}

	private void initData() {
		// Routes the controller's load, clear and load-more events to myLoadDataListener, which
		// updates the footers, the clear button and the adapter.
		mRecentProductController.setOnLoadDataListener(new myLoadDataListener());
	}

	/**
	 * Needs onFinishInflate to have run first, since every view used here is still null before it.
	 */
	public void onPushViewCompleted() {
		DebugLog.d("HomeView", "onPushViewCompleted");

		mRecentProductsClearButton.setOnClickListener(new myOnClickListener());
		mSearchInput.setOnClickListener(new myOnClickListener());
		mScanItButton.setOnClickListener(new myOnClickListener());
		mSnapItButton.setOnClickListener(new myOnClickListener());
		mSayItButton.setOnClickListener(new myOnClickListener());
	}

	public void onError(Exception e) {

	}

	private AlertDialog mClearAllAlertDialog = null;

	/**
	 * Both buttons share one listener class, which tells them apart by the which argument.
	 */
	private void clearRecentProducts() {
		Resources res = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(mHomeActivity);
		String mymessage = res.getString(R.string.home_clear_all_message);

		builder.setMessage(mymessage);
		builder.setCancelable(true);
		builder.setPositiveButton(res
				.getString(R.string.home_clear_all_recent_price_checks_confirm_button),
				new mDialogListener());
		builder.setNegativeButton(res
				.getString(R.string.home_clear_all_recent_price_checks_cancel_button),
				new mDialogListener());
		mClearAllAlertDialog = builder.create();
		mClearAllAlertDialog.show();
	}

	class mDialogListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			// Confirm path: close the dialog, empty the controller, reset the visitor id to "0",
			// then refresh the footer and toast; any other button only closes the dialog.
			if (which == DialogInterface.BUTTON1) {
				mClearAllAlertDialog.cancel();
				mRecentProductController.clearAll();
				UserStateUtil.setVisitorId("0");

				// Re-reads the controller's state after clearAll, so the empty footer and clear
				// button match what is left.
				showFooter();

				Toast.makeText(mHomeActivity,
						R.string.home_clear_all_toast_message,
						Toast.LENGTH_SHORT).show();
			} else {
				mClearAllAlertDialog.cancel();
			}
		}

	}

	@Override
	protected void onAttachedToWindow() {
	}

	@Override
	protected void onDetachedFromWindow() {
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		Context mContext = getContext();
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		mRecentProductsHeader = inflate(mContext, R.layout.priceoz_header, null);
		// Index 0 puts the inflated header above the children that came from the layout.
		addView(mRecentProductsHeader, 0, params);

		// The menu button is in the header added just above, so it can only be found after that
		// addView.
		findViewById(R.id.home_menu_btn).setOnClickListener(
				new myOnClickListener());

		mRecentProductsListHeader = inflate(mContext,
				R.layout.priceoz_list_header, null);

		mRecentProductsListView = (ListView) findViewById(R.id.recent_products_list_view);

		mRecentProductsListView.setScrollbarFadingEnabled(true);
		mRecentProductsListView.setHeaderDividersEnabled(true);
		mRecentProductsListView.setItemsCanFocus(true);
		mRecentProductsListView.setFocusable(true);
		// From here list position 0 is this header, so adapter row i sits at list position i + 1.
		mRecentProductsListView.addHeaderView(mRecentProductsListHeader);

		mSearchInput = (EditText) findViewById(R.id.home_search);
		// Prefills the field with the last words the user edited.
		mSearchInput.setText(Utils.getLastEditWords());
		mScanItButton = (ImageButton) findViewById(R.id.scan_it);
		mSnapItButton = (ImageButton) findViewById(R.id.snap_it);
		mSayItButton = (ImageButton) findViewById(R.id.say_it);
		mRecentProductsClearButton = findViewById(R.id.home_clear_recent_product_button);
		
		// The adapter holds no copy of the rows; each call reads the controller directly.
		mAdapter = new RecentProductAdapter();
		mRecentProductsListView.setAdapter(mAdapter);

		mRecentProductsListFooter = inflate(mContext,
				R.layout.priceoz_list_footer, null);

		mRecentProductsListLoadMore = inflate(mContext,
				R.layout.priceoz_loading_earlier_data, null);

		mRecentProductsListView.setFooterDividersEnabled(false);

		mRecentListEmpty = mRecentProductsListFooter
				.findViewById(R.id.history_empty);

		mListFooterLoadMore = mRecentProductsListLoadMore
				.findViewById(R.id.priceoz_load_more_layout);

		// Footer order is empty-state first, then loading row, both after the rows: with 3 rows
		// they take positions 4 and 5.
		mRecentProductsListView.addFooterView(mRecentProductsListFooter);
		mRecentProductsListView.addFooterView(mRecentProductsListLoadMore);
		// The clear button must already be found here, because showFooter also sets its
		// visibility.
		showFooter();
		mRecentProductsListView
				.setOnItemClickListener(new myItemClickListener());
		mRecentProductsListView.setOnScrollListener(new myOnScrollListener());
	}
	
	/**
	 * Empty controller: show the empty-state footer and hide the clear button; otherwise the
	 * reverse.
	 */
	private void showFooter(){
		if (mRecentProductController.isEmpty()) {
			mRecentProductsListFooter.setVisibility(View.VISIBLE);
			mRecentProductsClearButton.setVisibility(View.GONE);
		} else {
			mRecentProductsListFooter.setVisibility(View.GONE);
			mRecentProductsClearButton.setVisibility(View.VISIBLE);
		}
	}

	class myOnClickListener implements View.OnClickListener {

		public void onClick(View v) {
			// Dispatches on view id; an id without a case is ignored.
			switch (v.getId()) {
			case R.id.home_search:
				showSearchPage();
				break;

			case R.id.scan_it:
				showScanPage();
				break;

			case R.id.snap_it:
				showSnapPage();
				break;

			case R.id.say_it:
				showSayPage();
				break;

			case R.id.home_clear_recent_product_button:
				DebugLog.d("HomeView", "clear all recent product");
				clearRecentProducts();
				break;
			case R.id.home_menu_btn:
				mHomeActivity.menuControll();
				break;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		DebugLog.i("HomeView", "onWindowFocusChanged");
	}

	private void showSearchPage() {
		// Sends an analytics event before handing off to the activity's search request.
		FlurryUtil.send(getResources().getString(R.string.fluerry_event_1001));
		mHomeActivity.onSearchRequested();
	}

	public String getQueryWords() {
		return mSearchInput.getText().toString();
	}

	public void refreshSearchInput() {
		mSearchInput.setText(Utils.getLastEditWords());
		// Selecting all lets the next keystroke replace the restored text.
		mSearchInput.selectAll();
	}

	public void showScanPage() {
		FlurryUtil.send(getResources().getString(R.string.fluerry_event_1002));
		// The intro screen is shown on the first barcode use; later uses start the scan intent
		// action directly.
		Intent i = SearchUtil.isFistUseBarcode(mHomeActivity) ? new Intent(mHomeActivity, FirstInBarcodeActivity.class)
				: new Intent("com.google.zxing.client.android.SCAN");
		// Restricts the intent to that package, so the scan action resolves only to activities
		// inside it.
		i.setPackage("com.priletra.price");
		mHomeActivity.startActivity(i);
	}

	public void showSayPage() {
		FlurryUtil.send(getResources().getString(R.string.fluerry_event_1004));
		Intent intent = new Intent(mHomeActivity, SpeechActivity.class);
		// The spoken result comes back to HomeActivity's onActivityResult under the
		// GET_SPEECH_RESULT request code.
		mHomeActivity.startActivityForResult(intent, TaskSegment.GET_SPEECH_RESULT);
	}

	private void showSnapPage() {
		FlurryUtil.send(getResources().getString(R.string.fluerry_event_1003));
		mHomeActivity.startSnap();
	}

	class myItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DebugLog.d("HomeView", "position --> " + position);

			// Only the rows open a product: the list header occupies position 0 and the
			// footers follow the rows.
			if (position >= 1 && position <= mRecentProductController.getSize()) {
				// Example with 3 rows: positions 1 to 3 open rows 0 to 2, while 0, 4 and 5 do
				// nothing.
				jumpToCompare(position - 1);
			}
		}

	}

	/**
	 * Takes a zero-based row index into the controller's data and passes that row's gtin on to the
	 * comparison screen.
	 */
	private void jumpToCompare(int position) {
		String gtin = mRecentProductController.getData()
				.get(position).get("gtin");

		Intent intent = new Intent(mHomeActivity, CompareActivity.class);
		intent.putExtra("gtin", gtin);
		intent.putExtra("iscompare", true);

		// A gtin such as "9781234567897" sends cat_id "10"; any other prefix, such as
		// "0123456789012", sends "96".
		if (gtin.startsWith("978")) {
			intent.putExtra("cat_id", "10");
		} else {
			intent.putExtra("cat_id", "96");
		}

		mHomeActivity.startActivity(intent);
	}

	public void refreshData() {
		// Reload first so that notifyDataSetChanged redraws from the new data.
		mRecentProductController.reloadData();
		mAdapter.notifyDataSetChanged();
	}

	class RecentProductAdapter extends BaseAdapter {

		public int getCount() {
			// Counts rows only; the ListView adds its header and footers around them.
			return mRecentProductController.getSize();
		}

		public Object getItem(int position) {
			// Returns null; rows are read from the controller by position instead.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through the ViewHolder stored in its tag, and inflates a new row
		 * only when none is passed in.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;

			if (convertView == null) {
				convertView = inflate(mHomeActivity,
						R.layout.recent_compare_list_item, null);
				mHolder = new ViewHolder();

				mHolder.itemImg = (ImageView) convertView
						.findViewById(R.id.history_item_img);
				mHolder.itemName = (TextView) convertView
						.findViewById(R.id.history_item_name);
				mHolder.itemGtin = (TextView) convertView
						.findViewById(R.id.history_item_gtin);
				mHolder.itemTime = (TextView) convertView
						.findViewById(R.id.history_item_time);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			mHolder.itemName.setText(mRecentProductController
					.getData().get(position)
					.get("name"));
			mHolder.itemGtin.setText(mRecentProductController
					.getData().get(position)
					.get("gtin"));
			mHolder.itemTime.setText(mRecentProductController
					.getData().get(position)
					.get("save_time"));
			String imageUrl = mRecentProductController.getData()
					.get(position).get("image_url");

			// The placeholder is set first so a recycled row does not keep the previous row's
			// picture; only a non-empty URL starts a download.
			mHolder.itemImg
					.setImageResource(R.drawable.grid_item_loading_picture);
			if (null != imageUrl && !imageUrl.equals("")) {
				mHomeActivity.getDownloader().setLoadingImage(
						UserStateUtil.isLoadingImage());
				mHomeActivity.getDownloader().DisplayImage(imageUrl,
						mHolder.itemImg);
			}

			return convertView;
		}
	}

	class ViewHolder {
		private ImageView itemImg;
		private TextView itemName;
		private TextView itemGtin;
		private TextView itemTime;
	}

	class myOnScrollListener implements AbsListView.OnScrollListener {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// getCount includes the header and both footers, so with 10 rows the count is 13 and
			// loading starts when position 12, the loading row, is visible.
			if (mRecentProductController.isMore()&&view.getLastVisiblePosition() == view.getCount() - 1 ) {
				mRecentProductController.loadNextPage();
			}
		}

	}
	
	class myLoadDataListener implements RecentProductController.OnLoadDataListener{

		/**
		 * Data arrived: hide the empty marker inside the footer, show the clear button and redraw.
		 */
		public void onLoadDataCompleted() {
			mRecentListEmpty.setVisibility(View.GONE);
			mRecentProductsClearButton.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		}

		/**
		 * All data cleared: show the empty marker, hide the clear button and redraw.
		 */
		public void onClearAllData() {
			mRecentListEmpty.setVisibility(View.VISIBLE);
			mRecentProductsClearButton.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
		}

		/**
		 * Shows or hides only the inner loading layout; the footer view itself stays in the list.
		 */
		public void startLoadMore() {
			mListFooterLoadMore.setVisibility(View.VISIBLE);
		}

		public void endLoadMore() {
			mListFooterLoadMore.setVisibility(View.GONE);
		}
		
	}
}
