/*
 * Runs the home screen: a home view with a left slide-out menu, plus the starting points for
 * camera, voice and keyword searches. onCreate builds the drawer and then the menu list, and
 * onResume re-binds the home view and switches the menu header by login state. Camera and speech
 * screens are started for a result, and onActivityResult turns an OK result into a
 * SearchResultsActivity launch tagged "snap" or "say". Menu rows, header rows and footer rows are
 * routed through showMenuAction or onClick, and most of them close the drawer afterwards.
 */
package com.bh.price.home;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priletra.price.BaseActivity;
import com.priletra.price.R;
import com.priletra.price.account.AccountCenterActivity;
import com.priletra.price.account.LoginActivity;
import com.bh.price.android.TaskSegment;
import com.bh.price.android.drawer.MenuDrawer;
import com.bh.price.android.drawer.MenuItem;
import com.bh.price.android.drawer.Position;
import com.bh.price.cache.CacheManager;
import com.bh.price.cache.ImageDownloader;
import com.bh.price.control.home.CustomDialog;
import com.bh.price.log.DebugLog;
import com.bh.price.search.SearchResultsActivity;
import com.bh.price.search.say.SpeechActivity;
import com.bh.price.setting.SettingsActivity;
import com.bh.price.util.FlurryUtil;
import com.bh.price.util.UserStateUtil;

import java.io.File;

public class HomeActivity extends BaseActivity implements SearchManager.OnCancelListener, View.OnClickListener{
	/**
	 * Extra keys that onActivityResult reads from the speech screen's result intent: an int status
	 * and a string value.
	 */
	protected static final String SPEECH_RESULT_STATUS = "speechResultStatus";
	protected static final String SPEECH_RESULT_VALUE = "speechResultValue";
	private final static String Tag = "HomeActivity";
	
	private LayoutInflater mInflater = null;
	/**
	 * Stays null until the first onResume looks it up, so getCurrentView and the search callbacks
	 * rely on onResume having run.
	 */
	private HomeView mHomeView = null;
	
	private View mSearchLayout = null;
	private boolean keyboardHidden = false;
	private SearchManager mSearchManager = null;
	private CacheManager mCacheManager = null;
	
	private ImageDownloader mDownloader = null;
	
	/** 菜单栏控件 */
	private MenuDrawer mMenuDrawer = null;
	private View mHomeMenu = null;
	private View mContentView = null;
	
	private ListView mMenuList = null;
	private MenuAdapter mMenuAdapter = null;
	
	private EditText mKeyWordsText  = null;
	
	private View mMenuListHeaderView = null;
	private View mMenuListFooterView  = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mInflater = getLayoutInflater();
		// The disk cache is set up under "home" before the downloader that uses it is constructed.
		ImageDownloader.initDiskCache(this,"home");
		mDownloader = new ImageDownloader();
		super.onCreate(savedInstanceState);
		mSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		mSearchManager.setOnCancelListener(this);
		mCacheManager = CacheManager.getInstance(this);
	
		setContentView(R.layout.activity_home);
		// initMenuDrawer must run before initViews, because it assigns mMenuList, which initViews
		// uses straight away.
		initMenuDrawer();
		initViews();
	}
	
	private void initMenuDrawer(){
		mHomeMenu = mInflater.inflate(R.layout.menu_list_layout,null);
		mContentView = mInflater.inflate(R.layout.activity_home,null);
		mMenuList = (ListView)mHomeMenu.findViewById(R.id.menu_list);
		
		// The menu layout gives the list, and a freshly inflated activity_home becomes the
		// drawer's content, so later view lookups go through the drawer's hierarchy.
		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT);
		mMenuDrawer.setTouchMode(1);
		mMenuDrawer.setContentView(mContentView);
		mMenuDrawer.setMenuView(mHomeMenu);
		mMenuDrawer.setDropShadow(R.drawable.shadow);
		mMenuDrawer.setDropShadowSize((int)getResources().getDimension(R.dimen.shadow_width));
		mMenuDrawer.setMaxAnimationDuration(3000);
		mMenuDrawer.setHardwareLayerEnabled(false);
		mMenuDrawer.setMenuSize((int)getResources().getDimension(R.dimen.slidingmenu_offset));
		mMenuDrawer.setTouchBezelSize(50);
	}
	
	public void initViews(){
		mMenuListHeaderView = mInflater.inflate(R.layout.menu_list_header, null);
		mMenuListFooterView = mInflater.inflate(R.layout.menu_list_footer,null);
		// The header's two rows (by login state, switched in onResume) go through onClick too.
		mMenuList.addHeaderView(mMenuListHeaderView);
		mMenuList.addFooterView(mMenuListFooterView);
		// Headers and footers are added before setAdapter, since ListView wraps the adapter to
		// count them and older platform versions reject addHeaderView after an adapter is set.
		mMenuAdapter = new MenuAdapter(this,R.menu.home_menu);
		mMenuList.setAdapter(mMenuAdapter);
		mMenuList.setOnItemClickListener(new myMenuListener());
		
		// Footer and header rows go to this activity's onClick rather than to myMenuListener.
		mMenuListFooterView.findViewById(R.id.menu_setting_layout).setOnClickListener(this);
		mMenuListFooterView.findViewById(R.id.menu_quit_layout).setOnClickListener(this);
		mMenuListHeaderView.findViewById(R.id.personnal_basic_info).setOnClickListener(this);
		mMenuListHeaderView.findViewById(R.id.personal_info_without_login).setOnClickListener(this);
	}
	public View getCurrentView(){
		return mHomeView;
	}
	
	public ImageDownloader getDownloader(){
		return mDownloader;
	}
	
	public void startSnap(){
		final String TAKE_PICTURE = MediaStore.ACTION_IMAGE_CAPTURE;
		final String Dir = "snap_temp";
		Intent tackpicIntent = new Intent();		
		tackpicIntent.setAction(TAKE_PICTURE);
		// The camera is asked to write the full-size picture to a fixed file at the external
		// storage root, so each capture overwrites the previous one.
		tackpicIntent.putExtra(MediaStore.EXTRA_OUTPUT, 
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(),Dir+".jpg")));
		// Request code REQ_CODE must match the check in onActivityResult.
		startActivityForResult(tackpicIntent, TaskSegment.REQ_CODE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Looked up again on every resume, then shown and refreshed so its data and search text
		// are current after returning from another screen.
		mHomeView = (HomeView)findViewById(R.id.home_view);
		mHomeView.setVisibility(View.VISIBLE);
		mHomeView.onPushViewCompleted();
		mHomeView.refreshData();
		mHomeView.refreshSearchInput();
		// 根据用户登录状态切换侧面菜单栏的头部显示
		if(UserStateUtil.isLogin()){
			mMenuListHeaderView.findViewById(R.id.personnal_basic_info).setVisibility(View.VISIBLE);
			mMenuListHeaderView.findViewById(R.id.personal_info_without_login).setVisibility(View.GONE);
			initUserInfo();
		}else{
			mMenuListHeaderView.findViewById(R.id.personnal_basic_info).setVisibility(View.GONE);
			mMenuListHeaderView.findViewById(R.id.personal_info_without_login).setVisibility(View.VISIBLE);
			
		}
	}
	
	private void initUserInfo() {
		ImageView personalHeader = (ImageView)mMenuListHeaderView.findViewById(R.id.personal_header_img);
		String userPicture = UserStateUtil.getUserPicture();
		// userPicture must not be null because equals is called on it; an empty value or the
		// literal text "null" means the user has no picture, and the default header image stays.
		if(!userPicture.equals("") && !userPicture.equals("null")){
			StringBuffer userPictureUrl = new StringBuffer();  
			userPictureUrl.append("http://www.shop.example/i?");
			// The stored picture value is appended as the image_id query parameter, and the
			// downloader loads it into the header image.
			userPictureUrl.append("image_id=" + userPicture);
			mDownloader.DisplayImage(userPictureUrl.toString(), personalHeader);
		}
		TextView userNameText = (TextView)mMenuListHeaderView.findViewById(R.id.personal_name_text);
		userNameText.setText(UserStateUtil.getUserName());
		
		TextView userMailText = (TextView)mMenuListHeaderView.findViewById(R.id.personal_account_text);
		userMailText.setText(UserStateUtil.getEmail());
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	public boolean onSearchRequested() {
		// Hidden while the system search UI is up; onCancel makes it visible again.
		mHomeView.setVisibility(View.INVISIBLE);
		Bundle bundle = new Bundle();
		bundle.putString("data",mHomeView.getQueryWords());
        // The current query words prefill the search box and are also passed as app data under
        // "data"; the query text is not preselected and the search is not global.
        startSearch(mHomeView.getQueryWords(), false, bundle, false);
        // Returning true tells the framework the search was launched here.
        return true;
	}
	
	// 这里从拍照或者语音返回的时候处理结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A camera result counts only when OK; the search screen gets just the type, with no
		// picture data in the intent.
		if (requestCode == TaskSegment.REQ_CODE && resultCode == RESULT_OK) {
			Intent searchIntent = new Intent(this,SearchResultsActivity.class);
			searchIntent.putExtra("type", "snap");
			startActivity(searchIntent);
		}else if (requestCode == TaskSegment.GET_SPEECH_RESULT) {
			// A cancelled speech result is ignored. An OK result must carry data, because its
			// extras are read directly, and a missing status defaults to 0.
			if (resultCode != RESULT_CANCELED) { 
				if (resultCode == RESULT_OK) {
					Intent searchIntent = new Intent(this,SearchResultsActivity.class);
					searchIntent.putExtra("type", "say");
					Log.d(Tag, "value : " + data.getStringExtra(SPEECH_RESULT_VALUE));
					searchIntent.putExtra("status", data.getIntExtra(SPEECH_RESULT_STATUS, 0));
					searchIntent.putExtra("value",data.getStringExtra(SPEECH_RESULT_VALUE));
					startActivity(searchIntent);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/** 处理BACK键退出事件 */
	@Override
	public boolean onKeyDown(int	keyCode, KeyEvent event) {  
		// BACK and MENU are consumed by returning true, so BACK never finishes the activity
		// directly. It closes an open menu or asks for confirmation, and any other key returns
		// false.
		boolean quit  = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(mMenuDrawer.isMenuVisible()){
				mMenuDrawer.closeMenu();
			}else{
				showQuitDialog();
			}
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			menuControll();
		}else{
			quit = false;
		}
    	return quit;
	}
	
	/** 从搜索返回的取消事件 */
	@Override
	public void onCancel() {
		DebugLog.d(Tag, "search cancel");
		mHomeView.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		// Hides the keyboard if it is shown; a hidden one stays hidden.
		imm.hideSoftInputFromWindow(mHomeView.getWindowToken(), 0);  
	}
	
	/**
	 *  分别控制侧面菜单栏 打开和关闭
	 */
	public void menuControll(){
		// Toggles the drawer, so when it is called right after a menu-item action it closes the
		// menu that was just used.
		if(mMenuDrawer.isMenuVisible()){
			mMenuDrawer.closeMenu();
		}else{
			mMenuDrawer.openMenu();
		}
	}
	
	/**
	 * 弹出退出程序的对话框
	*/
	private void showQuitDialog(){
		  final CustomDialog dialog = new CustomDialog(this,R.style.MyDialog,R.layout.priceoz_quit_dialog);
		  // Only the positive button exits; the cancel button just dismisses the dialog and leaves
		  // the app running.
		  dialog.setOnButtonListener(new CustomDialog.CustomListener() {
				
				@Override
				public void onPositiveButtonPressed() {
					// 退出程序
					exit();
					dialog.dismiss();
				}

				@Override
				public void onCancelButtonPressed() {
					// 取消操作
					dialog.dismiss();
				}
			});
		  dialog.show();
	}
	
	/** 供外界调用退出程序 */
	public void quitApp(){
		exit();
	}
	
	/** 供外界调用清除缓存 */
	public void clearCache(){
		mCacheManager.clearCache();
	}
	
	/** 供外界调用显示缓存大小 */
	public float getCacheSize(){
		return mCacheManager.getCacheSize();
	}
	
	/**
	 * 处理侧滑菜单条目事件
	 */
	private void showMenuAction(int id){
		switch (id) {
			case R.id.menu_home:
				// Home is already showing, so this only closes the drawer.
				mMenuDrawer.closeMenu();
				break;
			case R.id.menu_scan:
				// The same as home's scan button: the first-use guide, then the app's own scanner.
				mHomeView.showScanPage();
				menuControll();
				break;
			case R.id.menu_say:
				// Logs an analytics event before opening the speech screen.
				FlurryUtil.send(getResources().getString(R.string.fluerry_event_1004));
				Intent speechIntent = new Intent(this,SpeechActivity.class);
				// Request code GET_SPEECH_RESULT must match the speech branch in onActivityResult.
				startActivityForResult(speechIntent,TaskSegment.GET_SPEECH_RESULT);
				menuControll();
				break;
			default:
				break;
		}
	}

	class myMenuListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The header comes first and the footer follows the items; their rows have their own listeners.
			position -= mMenuList.getHeaderViewsCount();
			if (position >= 0 && position < mMenuAdapter.getCount()) {
				MenuItem item = (MenuItem) mMenuAdapter.getItem(position);
				showMenuAction(item.getId());
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case  R.id.menu_setting_layout:
			Intent settingsIntent = new Intent(this,SettingsActivity.class);
			startActivity(settingsIntent);
			mMenuDrawer.closeMenu();
			break;
		// Quits directly with no confirmation dialog, unlike BACK.
		case R.id.menu_quit_layout:
			quitApp();
			break;
		// Only one of these two header rows is visible at a time, as set in onResume, so a tap
		// reaches the account center when logged in and the login screen otherwise.
		case R.id.personnal_basic_info:
			goAccountCenter();
			mMenuDrawer.closeMenu();
			break;
		case R.id.personal_info_without_login:
			goLogin();
			mMenuDrawer.closeMenu();
			break;
		}
	}
	
	private void goLogin(){
		Intent loginIntent = new Intent(HomeActivity.this,LoginActivity.class);
		startActivity(loginIntent);
	}
	
	private void goAccountCenter(){
		Intent accountIntent = new Intent(HomeActivity.this,AccountCenterActivity.class);
		startActivity(accountIntent);
	}
	
}
