/*
 * Drives ShareExample end to end under Robolectric. item builds the launching intent from a
 * Catalogue product's first offer, and example starts the activity, whose onCreate already calls
 * shareTo. Each test then follows the activities it started (opened through the manifest by open)
 * and checks toasts, dialogs, and what ShareApi and WXAPIFactory recorded. signIn writes
 * State.users and the login preferences, and signOut resets the preferences after every test.
 * WXAPIFactory.sentRequests is a shared list, so the tests that count it clear it first.
 */
package com.priletra.libs.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bh.price.util.UserStateUtil;
import com.priletra.price.AppRun;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Catalogue;
import stub.ShareApi;
import stub.State;

/** The share library as ShareExample calls it, against the stand-in server and the WeChat stand-in. */
public class ShareTest extends AppRun {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The example's extras for the first offer of a catalogue product. */
	private static Intent item(int type, int product) throws Exception {
		// Prices are integers turned into two-decimal strings, so 3980 becomes "39.80". The store
		// rate is multiplied by 100 and rounded, so 0.06 becomes "6%".
		JSONObject p = Catalogue.products.get(product), o = p.getJSONArray("offers").getJSONObject(0);
		return new Intent(RuntimeEnvironment.getApplication(), ShareExample.class).putExtra("type", type)
				.putExtra("name", p.getString("name")).putExtra("price", String.format("%.2f", o.getInt("price") / 100.0))
				.putExtra("cashback", String.format("%.2f", o.getInt("cashback") / 100.0))
				.putExtra("rate", Math.round(Catalogue.store(o.getString("store_id")).getDouble("rate") * 100) + "%")
				.putExtra("url", o.getString("url_order")).putExtra("image_url", p.getString("image_url"));
	}

	/**
	 * setup() runs create, start and resume, so the share has already been started when this
	 * returns.
	 */
	private static ShareExample example(Intent intent) {
		return Robolectric.buildActivity(ShareExample.class, intent).setup().get();
	}

	/** Starts the activity the intent resolves to through the manifest, as the device does. */
	private Activity open(Intent intent) throws Exception {
		// resolveActivity picks the activity the manifest maps the intent to; if nothing matches,
		// it returns null and this line throws.
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		// The intent is copied so that the started activity does not share the caller's instance.
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(intent)).setup().get();
	}

	/**
	 * The user goes into State.users so the server side knows the id, and into the login
	 * preferences so the app treats it as signed in.
	 */
	private void signIn(String userId) throws Exception {
		JSONObject user = new JSONObject().put("user_id", userId).put("user_name", "Reader " + userId).put("email", userId + "@mail.example");
		State.users.put(userId, user);
		UserStateUtil.setLoginPreference(user);
	}

	/** UserStateUtil keeps the first application's preferences for the whole run: sign out for the tests after. */
	@After
	public void signOut() throws Exception {
		// A user_id of "0" reads as signed out; AccountTest asserts isLogin false for such a
		// preference.
		UserStateUtil.setLoginPreference(new JSONObject().put("user_id", "0").put("user_name", "").put("email", ""));
	}

	/**
	 * Registers a package named com.tencent.mm with the given versionCode, so that package lookups
	 * find it. The two tests compare 0x21020000 with 0x21020001.
	 */
	private void installWeChat(int versionCode) {
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		wx.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(wx);
	}

	private static JSONObject lastShare() {
		// Answers the newest share ShareApi recorded; it throws when nothing has been recorded
		// yet.
		return ShareApi.shares.get(ShareApi.shares.size() - 1);
	}

	@Test
	public void mailHandsSubjectAndTextToTheMailApp() throws Exception {
		// Type 7 is the mail share.
		ShareExample ex = example(item(7, 0));
		IntentForResult mail = shadowOf(ex).getNextStartedActivityForResult();
		// A mail result is not a successful binding, so ShareExample's onActivityResult finishes
		// the activity once the result arrives.
		assertEquals(19, mail.requestCode);
		assertEquals(Intent.ACTION_SENDTO, mail.intent.getAction());
		assertEquals("mailto", mail.intent.getData().getScheme());
		assertEquals("分享一个精品团购", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		// "The Lighthouse Kee" is the product name cut to 18 characters. Price and cashback gain 元
		// from ShareTools.replace, and the mail text is the filled content with the offer url
		// after it.
		assertEquals("The Lighthouse Kee for 39.80元, 2.39元 back (6%) on Priletra: "
				+ "http://www.shop.example/store/101/NB10231.htm", mail.intent.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(ex).receiveResult(mail.intent, Activity.RESULT_OK, null);
		assertTrue(ex.isFinishing());
	}

	@Test
	public void weChatSendsTheWebPageWhenInstalled() throws Exception {
		WXAPIFactory.sentRequests.clear();
		installWeChat(0x21020001);
		// Type 5 with version 0x21020001: ShareExample finishes at once after starting the WeChat
		// entry activity, and that activity sends the request.
		ShareExample ex = example(item(5, 1));
		assertTrue(ex.isFinishing());
		Activity wx = open(shadowOf(ex).getNextStartedActivity());
		// The && waits for the request first and only then for the entry activity to finish.
		assertTrue(waitFor(() -> WXAPIFactory.sentRequests.size() == 1) && waitFor(wx::isFinishing));
		SendMessageToWX.Req req = WXAPIFactory.sentRequests.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("分享一个精品团购", req.message.title);
		assertEquals("Practical Sourdough for 56.00元, 3.36元 back (6%) on Priletra: ", req.message.description);
		assertEquals("http://www.shop.example/store/101/NB20410.htm", req.message.mediaObject.webpageUrl);
		// A non-empty thumbnail means the image at image_url was fetched and encoded.
		assertTrue(req.message.thumbData.length > 0);

		// With the package removed, type 9 shows the not-installed toast and starts no activity at
		// all.
		shadowOf(app.getPackageManager()).deletePackage("com.tencent.mm");
		ex = example(item(9, 1));
		assertEquals("尚未安装微信应用", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ex).getNextStartedActivity());
	}

	@Test
	public void weChatTimelineNeedsZoneAndANewEnoughApp() throws Exception {
		// Each row is {share type, WeChat versionCode, expected scene}. Type 5 with the older
		// version and type 9 with the newer one both fall back to a chat session, so only type 5
		// on 0x21020001 reaches the timeline, as the previous test shows.
		int[][] cases = {{5, 0x21020000, SendMessageToWX.Req.WXSceneSession}, {9, 0x21020001, SendMessageToWX.Req.WXSceneSession}};
		for (int[] c : cases) {
			WXAPIFactory.sentRequests.clear();
			installWeChat(c[1]);
			open(shadowOf(example(item(c[0], 1))).getNextStartedActivity());
			assertTrue(waitFor(() -> WXAPIFactory.sentRequests.size() == 1));
			assertEquals(c[2], WXAPIFactory.sentRequests.get(0).scene);
		}
	}

	@Test
	public void textMessageGoesToTheMessagingAppAndIsReported() throws Exception {
		// Type 6 maps to TYPE_OTHER in ShareExample, which the recorded share_source "other"
		// confirms.
		ShareExample ex = example(item(6, 2));
		assertTrue(ex.isFinishing());
		Activity contacts = open(shadowOf(ex).getNextStartedActivity());
		IntentForResult sms = shadowOf(contacts).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
		assertEquals("smsto", sms.intent.getData().getScheme());
		// Again the name is cut to 18 characters. The SMS body carries the url, but the recorded
		// content stops before it.
		String content = "A Short Walk Throu for 33.00元, 1.98元 back (6%) on Priletra: ";
		assertEquals(content + "http://www.shop.example/store/101/NB31877.htm", sms.intent.getStringExtra("sms_body"));
		shadowOf(contacts).receiveResult(sms.intent, Activity.RESULT_OK, null);
		assertTrue(waitFor(contacts::isFinishing));
		// "Shared" is handler message 1, delivered even though ShareExample itself has already
		// finished.
		assertEquals("Shared", ShadowToast.getTextOfLatestToast());
		assertEquals(content, lastShare().getString("content"));
		assertEquals("other", lastShare().getString("share_source"));
	}

	@Test
	public void weiboAuthorisesBindsThenShares() throws Exception {
		// Weibo needs a signed-in user, whose id ends up on the recorded share.
		signIn("700001");
		ShareExample ex = example(item(1, 3));
		IntentForResult auth = shadowOf(ex).getNextStartedActivityForResult();
		assertEquals(ShareConstant.AUTH_REQUEST_CODE, auth.requestCode);
		Activity a = open(auth.intent);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("正在验证...\n", texts(ShadowDialog.getLatestDialog()));
		WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// Waits for the asynchronous load of the authorisation page into the activity's WebView.
		assertTrue(waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
		// The user signs in on the service's page and follows its link, as the WebView would.
		String page;
		// The page is fetched for real so the test can find the link a user would follow.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(link.find());
		// Handing the link to the WebViewClient completes the authorisation the same way a tap in
		// the page would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
		assertTrue(waitFor(a::isFinishing));
		assertEquals(ShareConstant.AUTH_RESPONSE_CODE, shadowOf(a).getResultCode());
		// A successful binding makes ShareExample reshare rather than finish straight away; it
		// finishes after the reshare, with message 6.
		shadowOf(ex).receiveResult(auth.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertTrue(waitFor(ex::isFinishing));
		assertEquals("Shared, points earned", ShadowToast.getTextOfLatestToast());
		assertEquals(Set.of("tsina"), ShareApi.bindings.get("700001"));
		assertEquals("700001", lastShare().getString("user_id"));
		assertEquals("tsina", lastShare().getString("share_source"));
	}

	@Test
	public void weiboShareAnswersFromTheBindings() throws Exception {
		signIn("700002");
		// A stored renren_code is not enough on its own: the server has no binding yet, so the
		// share asks the user to bind and starts authorisation with type 4.
		app.getSharedPreferences("auth_pref", 0).edit().putString("renren_code", "1").commit();
		ShareExample ex = example(item(4, 4));
		assertTrue(waitFor(() -> "请先绑定".equals(ShadowToast.getTextOfLatestToast())));
		IntentForResult auth = shadowOf(ex).getNextStartedActivityForResult();
		assertEquals(4, auth.intent.getIntExtra("type", 0));

		// The set is a mutable copy, because Set.of is immutable and the bindings may be changed
		// later.
		ShareApi.bindings.put("700002", new HashSet<>(Set.of("renren")));
		// The first share earns points and the identical second one only shares. The third, whose
		// template is an empty string, answers Share failed.
		Intent[] shares = {item(4, 4), item(4, 4), item(4, 4).putExtra("template", "")};
		String[] answers = {"Shared, points earned", "Shared", "Share failed"};
		for (int i = 0; i < shares.length; i++) {
			ShareExample shared = example(shares[i]);
			assertTrue(waitFor(shared::isFinishing));
			assertEquals(answers[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void templateFillingAndNameShortening() {
		ShareInfo info = new ShareInfo();
		// 19 characters are kept whole, while 20 are cut to 18, as the last assertion shows.
		info.setName("Nineteen characters");
		info.setPrice("12.50");
		info.setCashBack("0.0");
		info.setRate("5%");
		ShareTools.majorizationShare(info);
		assertEquals("Nineteen characters", info.getName());
		List<Map<String, String>> templates = new ArrayList<>();
		templates.add(new HashMap<>(Map.of("content", "[% title %] at [% price %], [% cashback %] back, [% rate %]")));
		ShareTools.replace(templates, info);
		// replace appends 元 to price and cashback and turns "0.0" into "0"; the rate is copied as
		// given.
		assertEquals("Nineteen characters at 12.50元, 0元 back, 5%", templates.get(0).get("content"));
		info.setName("Exactly twenty chars");
		ShareTools.majorizationShare(info);
		assertEquals("Exactly twenty cha", info.getName());
	}
}
