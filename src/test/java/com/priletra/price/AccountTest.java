/*
 * Exercises the account screens with the app's own activities against the records in State,
 * AccountApi and SkuApi, which are reset before each test. start builds and sets up an activity.
 * next takes the next activity the application started and checks its class, so a test follows
 * navigation as start(X, next(X)). toastAfter taps a view and answers the toast that follows.
 * Failures come in two kinds: BrowserTest.whileServerDown makes requests fail, while clearing the
 * active network info makes the app refuse before sending, and each shows its own message.
 */
package com.priletra.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bh.price.android.drawer.MenuDrawer;
import com.bh.price.browser.ShopWebView;
import com.bh.price.home.HomeActivity;
import com.bh.price.sku.SkuActivity;
import com.bh.price.util.UserStateUtil;
import com.bh.price.util.Utils;
import com.priletra.price.account.AccountCenterActivity;
import com.priletra.price.account.AccountUpdateActivity;
import com.priletra.price.account.LoginActivity;
import com.priletra.price.account.RegisterActivity;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AccountApi;
import stub.SkuApi;
import stub.State;

/** The account screens, from the login screen the shop page opens. */
public class AccountTest extends AppRun {
	private final Application app = RuntimeEnvironment.getApplication();
	private JSONObject amy;

	@Before
	public void users() throws Exception {
		// amy is the live record AccountApi keeps. Tests mutate it (points, earnings) and read it
		// back, for example the nickname after saving.
		State.reset();
		amy = AccountApi.addUser("amy@example.com", "secret1", "amy");
	}

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() runs the lifecycle through resume, so each screen's onCreate work has started by
		// the time this returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(app, screen));
	}

	private Intent next(Class<?> screen) {
		// Consumes the queued intent; if nothing was started, the next line throws on null.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the view and waits for a toast; answers its text. */
	private static String toastAfter(Activity a, int id) {
		// Resetting first stops an older toast from satisfying the wait. If no toast comes, the
		// wait times out, null is returned and the caller's assertEquals fails.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String login(Activity a, String name, String password) {
		type(a, R.id.etloginemail, name);
		type(a, R.id.etloginpassword, password);
		return toastAfter(a, R.id.btlogin);
	}

	private static boolean closed(Dialog d) {
		return !d.isShowing();
	}

	@Test
	public void logsInFromTheShopPageAndFetchesTheCashbackRate() throws Exception {
		// The product page loads from SkuApi; its text shows other stores only after the data has
		// arrived.
		SkuActivity product = start(SkuActivity.class, new Intent(app, SkuActivity.class).putExtra("api_url", SkuApi.apiUrl("s1032")));
		assertTrue(waitFor(() -> texts(product).contains(" items in other stores")));
		product.findViewById(R.id.sku_shop_parent).performClick();
		ShopWebView shop = start(ShopWebView.class, next(ShopWebView.class));
		// Collecting from the shop page without a login opens LoginActivity.
		shop.findViewById(R.id.web_collection_layout).performClick();
		LoginActivity login = start(LoginActivity.class, next(LoginActivity.class));

		// The welcome toast uses the account's nickname, not the e-mail.
		assertEquals("amy, welcome back!", login(login, "amy@example.com", "secret1"));
		assertTrue(login.isFinishing());
		assertEquals(amy.getString("user_id"), UserStateUtil.getUserId());
		assertEquals("amy@example.com", UserStateUtil.getEmail());
		// The cashback rate is fetched after login and becomes "60"; logging out brings it back to
		// "50", as the account centre test shows.
		assertTrue(waitFor(() -> Utils.getCashbackRate().equals("60")));
	}

	/** Home's drawer header logs in, then shows the user and opens the account centre. */
	@Test
	public void homeDrawerHeaderLogsInThenOpensTheAccountCentre() throws Exception {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		// The MenuDrawer is the first child of the content view, so its visibility can be checked
		// after each tap.
		MenuDrawer drawer = (MenuDrawer) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		home.findViewById(R.id.home_menu_btn).performClick();
		// Signed out, the drawer header shows the login prompt above the menu items.
		assertTrue(waitFor(() -> texts(home).contains("Log in to keep your price checks and collections\nHome\nScan\nSay\n")));
		home.findViewById(R.id.personal_info_without_login).performClick();
		// Tapping the header closes the drawer before opening the login screen.
		assertFalse(drawer.isMenuVisible());
		assertEquals("amy, welcome back!", login(start(LoginActivity.class, next(LoginActivity.class)), "amy@example.com", "secret1"));

		// Points are changed on the server record, and pause/resume makes home reload so the
		// centre later shows 80.
		amy.put("points", 80);
		controller.pause().resume();
		home.findViewById(R.id.home_menu_btn).performClick();
		assertTrue(waitFor(() -> texts(home).contains("amy\namy@example.com\nHome\nScan\nSay\n")));
		home.findViewById(R.id.personnal_basic_info).performClick();
		assertFalse(drawer.isMenuVisible());
		AccountCenterActivity centre = start(AccountCenterActivity.class, next(AccountCenterActivity.class));
		assertTrue(waitFor(() -> texts(centre).contains("amy\namy@example.com\nMember\n") && texts(centre).contains("80 points")));
	}

	@Test
	public void loginRefusesAndFails() throws Exception {
		// Keeps amy's data in preferences but with user_id "0". The login field is prefilled with
		// "amy", and isLogin stays false.
		UserStateUtil.setLoginPreference(new JSONObject(amy.toString()).put("user_id", "0"));
		LoginActivity a = start(LoginActivity.class);
		assertEquals("amy", text(a, R.id.etloginemail));
		// Each empty field is refused before any request is made.
		assertEquals("Please enter your e-mail", login(a, "", "secret1"));
		assertEquals("Please enter your password", login(a, "amy", ""));
		assertEquals("Wrong e-mail or password", login(a, "amy", "secret2"));
		assertFalse(a.isFinishing());
		assertFalse(UserStateUtil.isLogin());

		BrowserTest.whileServerDown(() -> {
			assertEquals("The network is not available, please check your connection", login(a, "amy", "secret1"));
			// removeDialog(DIALOG_LOGIN) means the progress dialog with id 1 no longer exists
			// after the failure.
			assertEquals(null, shadowOf(a).getDialogById(1)); // removeDialog(DIALOG_LOGIN), which dismisses it on a device
		});
		// With no active network the app refuses up front. After ShadowDialog.reset no new dialog
		// appears, which shows nothing was sent.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowDialog.reset();
		assertEquals("The network is not available, please check your connection", login(a, "amy", "secret1"));
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertFalse(UserStateUtil.isLogin());
	}

	@Test
	public void registersAndOpensTheAccountCentre() throws Exception {
		// The register button on the login screen opens RegisterActivity.
		start(LoginActivity.class).findViewById(R.id.register_button).performClick();
		RegisterActivity a = start(RegisterActivity.class, next(RegisterActivity.class));
		type(a, R.id.etloginemail, "bob@example.com");
		type(a, R.id.etloginpassword, "hunter22");
		type(a, R.id.etloginpasswordagain, "hunter22");
		assertEquals("bob@example.com is registered. Welcome!", toastAfter(a, R.id.btlogin));
		assertTrue(a.isFinishing());
		JSONObject bob = State.usersByEmail.get("bob@example.com");
		// The server keeps the password exactly as it was typed.
		assertEquals("hunter22", bob.getString("password"));
		assertEquals(bob.getString("user_id"), UserStateUtil.getUserId());

		AccountCenterActivity centre = start(AccountCenterActivity.class, next(AccountCenterActivity.class));
		// A new account shows Member level and a 0.00￥ balance.
		assertTrue(waitFor(() -> texts(centre).contains("bob\nbob@example.com\nMember\n0.00￥\n")));
	}

	@Test
	public void registerRulesAndAnswers() throws Exception {
		RegisterActivity a = start(RegisterActivity.class);
		// Rows are {e-mail, password, repeat, expected toast}. The limits are 6 to 18 password
		// characters, and the 19-character row is refused.
		String[][] cases = {
				{"", "hunter22", "hunter22", "Please enter an e-mail address"},
				{"bob@", "hunter22", "hunter22", "Please enter a valid e-mail address"},
				{"bob@example.com", "hunt", "hunt", "The password needs at least 6 characters"},
				{"bob@example.com", "hunter22hunter22hun", "hunter22hunter22hun", "The password can have at most 18 characters"},
				{"bob@example.com", "hunter22", "hunter23", "The two passwords are not the same"},
				{"amy@example.com", "hunter22", "hunter22", "This is taken by another account already"},
				{"bob@shop.123", "hunter22", "hunter22", "This e-mail address is not accepted"}};
		for (String[] c : cases) {
			type(a, R.id.etloginemail, c[0]);
			type(a, R.id.etloginpassword, c[1]);
			type(a, R.id.etloginpasswordagain, c[2]);
			// The e-mail is the assertion message, so a failing row is easy to spot.
			assertEquals(c[0], c[3], toastAfter(a, R.id.btlogin));
			// The password field is cleared only when the toast is about the password; otherwise
			// the typed text stays.
			assertEquals(c[3].contains("password") ? "" : c[1], text(a, R.id.etloginpassword));
		}
		type(a, R.id.etloginemail, "bob@example.com");
		type(a, R.id.etloginpassword, "hunter22");
		type(a, R.id.etloginpasswordagain, "hunter22");
		BrowserTest.whileServerDown(() -> {
			assertEquals("Could not send it, please check the network", toastAfter(a, R.id.btlogin));
			// The progress dialog closes even when sending fails.
			assertTrue(closed(ShadowDialog.getLatestDialog()));
		});
		assertFalse(a.isFinishing());
		// Only amy exists, so neither the refused rows nor the failed send created an account.
		assertEquals(1, State.users.size());

		// The agreement opens in a dialog WebView that loads a bundled asset, and that asset is
		// read to check its text.
		a.findViewById(R.id.account_aggrement_layout).performClick();
		WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.account_bind_webview);
		assertEquals("file:///android_asset/registration_agreement.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(new String(app.getAssets().open("registration_agreement.html").readAllBytes()).contains("registration agreement"));
	}

	/** amy, with earnings, logged in as the login screen keeps her. */
	private AccountCenterActivity centre() throws Exception {
		// Sets known earnings and logs amy in. The centre should then show 143.45￥ as (12345 +
		// 2000) / 100, 93.45￥ as that minus 5000 / 100, and 123.45￥ and 20.00￥ as each part alone.
		amy.put("cashback_taobao", 12345).put("cashback_b2c", 2000).put("withdrawn", 5000).put("points", 80).put("profile_image", "amy7");
		UserStateUtil.setLoginPreference(amy);
		return start(AccountCenterActivity.class);
	}

	@Test
	public void accountCentreShowsTheAccountOpensTheNicknameAndLogsOut() throws Exception {
		AccountCenterActivity a = centre();
		// The level reads Silver for this record; the loading layout hides once the data has
		// arrived.
		assertTrue(waitFor(() -> texts(a).contains("amy\namy@example.com\nSilver\n143.45￥\n93.45￥\n123.45￥\n20.00￥\n80 points\n")));
		assertFalse(a.findViewById(R.id.loading_layout).isShown());
		// The image named by profile_image loads asynchronously.
		assertTrue(waitFor(() -> ((ImageView) a.findViewById(R.id.account_image)).getDrawable() != null));

		a.findViewById(R.id.account_nick_name_layout).performClick();
		Intent update = next(AccountUpdateActivity.class);
		// account_update 1 selects the nickname editor, and account_value carries the current
		// nickname.
		assertEquals(1, update.getIntExtra("account_update", 0));
		assertEquals("amy", update.getStringExtra("account_value"));

		a.findViewById(R.id.quit_login).performClick();
		// Logging out finishes the centre, clears the login, and resets the cashback rate to "50".
		assertTrue(a.isFinishing());
		assertFalse(UserStateUtil.isLogin());
		assertTrue(waitFor(() -> Utils.getCashbackRate().equals("50")));
	}

	@Test
	public void accountCentreFailures() throws Exception {
		BrowserTest.whileServerDown(() -> {
			// centre() declares Exception, so it is rethrown as an AssertionError to fail the test
			// from inside the callback.
			try {
				AccountCenterActivity a = centre();
				assertTrue(waitFor(() -> "Loading failed".equals(ShadowToast.getTextOfLatestToast())));
				// After a failed load the loading layout stays visible.
				assertTrue(a.findViewById(R.id.loading_layout).isShown());
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		centre();
		// No waiting here: with no network the toast is already shown during setup.
		assertEquals("The network is not available, please check your connection", ShadowToast.getTextOfLatestToast());
	}

	private AccountUpdateActivity nicknameEditor() throws Exception {
		UserStateUtil.setLoginPreference(amy);
		// Opens the editor with the same extras the account centre sends.
		Intent intent = new Intent(app, AccountUpdateActivity.class).putExtra("account_update", 1).putExtra("account_value", "amy");
		return start(AccountUpdateActivity.class, intent);
	}

	@Test
	public void changesTheNickname() throws Exception {
		AccountUpdateActivity a = nicknameEditor();
		assertEquals("Change your nickname", text(a, R.id.account_update_title));
		assertEquals("amy", text(a, R.id.account_update_edit));
		type(a, R.id.account_update_edit, "Amelia");
		assertEquals("Saved", toastAfter(a, R.id.account_update_submit));
		assertTrue(a.isFinishing());
		// Saving updates both the local preferences and the server record.
		assertEquals("Amelia", UserStateUtil.getUserName());
		assertEquals("Amelia", amy.getString("user_name"));
	}

	@Test
	public void nicknameRulesAndAnswersStayOnScreen() throws Exception {
		// Zoe's account makes her nickname taken for the duplicate check below.
		AccountApi.addUser("zoe@example.com", "secret1", "Zoe Lee");
		AccountUpdateActivity a = nicknameEditor();
		// The clear button empties the field.
		a.findViewById(R.id.account_update_clear).performClick();
		assertEquals("", text(a, R.id.account_update_edit));
		// These rules are shown on screen in error_reason with its icon, not as toasts. Three
		// characters is too short and 17 is too long.
		String[][] cases = {
				{"", "Please enter a nickname"},
				{"7amy", "A nickname starts with a letter or a Chinese character"},
				{"amy", "The nickname is too short"},
				{"amyamyamyamyamyam", "The nickname is too long"}};
		for (String[] c : cases) {
			type(a, R.id.account_update_edit, c[0]);
			a.findViewById(R.id.account_update_submit).performClick();
			assertEquals(c[0], c[1], text(a, R.id.error_reason));
			assertTrue(a.findViewById(R.id.error_icon).isShown());
		}
		// "zoe lee" differs from "Zoe Lee" only in case, yet it still counts as taken.
		type(a, R.id.account_update_edit, "zoe lee");
		a.findViewById(R.id.account_update_submit).performClick();
		assertTrue(waitFor(() -> text(a, R.id.error_reason).equals("This is taken by another account already")));
		// A user_id of "0" makes the server refuse the change.
		UserStateUtil.setLoginPreference(new JSONObject(amy.toString()).put("user_id", "0"));
		type(a, R.id.account_update_edit, "Amelia");
		a.findViewById(R.id.account_update_submit).performClick();
		assertTrue(waitFor(() -> text(a, R.id.error_reason).equals("The nickname could not be changed")));
		BrowserTest.whileServerDown(() -> assertEquals("Could not send it, please check the network",
				toastAfter(a, R.id.account_update_submit)));
		assertFalse(a.isFinishing());
		// None of the failures changed the server record.
		assertEquals("amy", amy.getString("user_name"));
	}

	/** The sign-in page the dialog loaded (served here over http), and the redirect its link leads to. */
	private static String signInLink(WebView web) throws Exception {
		// The page is fetched directly to find its only link, which is the redirect back to the
		// app's callback. If none is found, the assertion reports the page text.
		String page = new String(new URL(shadowOf(web).getLastLoadedUrl().replaceFirst("^https:", "http:")).openStream().readAllBytes());
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(page, link.find());
		return link.group(1);
	}

	@Test
	public void signsInWithTaobaoFromTheLoginScreen() throws Exception {
		LoginActivity a = start(LoginActivity.class);
		a.findViewById(R.id.taobao_login).performClick();
		Dialog bind = ShadowDialog.getLatestDialog();
		WebView web = bind.findViewById(R.id.account_bind_webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://oauth.taobao.com/authorize?view=wap&response_type=code"));
		// Progress is fed to the WebChromeClient by hand; 50 shows "50%" and 100 hides the loading
		// layout.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
		assertEquals("50%", ((TextView) bind.findViewById(R.id.account_bind_load_increase)).getText().toString());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(bind.findViewById(R.id.account_loading_info_layout).isShown());

		String link = signInLink(web);
		// The redirect carries a code to the rebate server's callback.
		assertTrue(link, link.startsWith("http://api.rebate.example/api/auto/taobao_oauth2?code="));
		// Handling the redirect signs in, closes the dialog, and sets the Taobao nickname.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		assertTrue(waitFor(() -> closed(bind)));
		assertEquals("Taobao shopper", UserStateUtil.getUserName());
		assertTrue(UserStateUtil.isLogin());
	}

	@Test
	public void bindsTaobaoFromTheAccountCentre() throws Exception {
		AccountCenterActivity a = centre();
		a.findViewById(R.id.account_bind_tb_layout).performClick();
		WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.account_bind_webview);
		ShadowToast.reset();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signInLink(web));
		// Binding is confirmed by a toast, the label, and the stored bind preference; a second tap
		// answers that it is already bound.
		assertTrue(waitFor(() -> "Your account is bound".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Taobao account: bound", text(a, R.id.account_tb_bind_info));
		assertTrue(UserStateUtil.isAccountBindPref("taobao"));
		assertEquals("Your Taobao account is bound already", toastAfter(a, R.id.account_bind_tb_layout));
	}

	@Test
	public void signInAnswersFailedOrError() throws Exception {
		AccountCenterActivity a = centre();
		a.findViewById(R.id.account_bind_tb_layout).performClick();
		Dialog bind = ShadowDialog.getLatestDialog();
		WebView web = bind.findViewById(R.id.account_bind_webview);
		ShadowToast.reset();
		// A code the server refuses still closes the dialog but leaves the account unbound and the
		// nickname unchanged.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://api.rebate.example/api/auto/taobao_oauth2?code=used");
		assertTrue(waitFor(() -> "The account could not be bound".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Taobao account: not bound", text(a, R.id.account_tb_bind_info));
		assertEquals("amy", UserStateUtil.getUserName());
		assertTrue(closed(bind));

		a.findViewById(R.id.account_bind_tb_layout).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		WebView web2 = again.findViewById(R.id.account_bind_webview);
		String link = signInLink(web2);
		BrowserTest.whileServerDown(() -> {
			// A callback that fails on the network also closes the dialog without binding.
			shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, link);
			assertTrue(waitFor(() -> closed(again)));
		});
		assertFalse(UserStateUtil.isAccountBindPref("taobao"));
		assertEquals("amy", UserStateUtil.getUserName());
	}
}
