package com.priletra.libs.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The caller's part of the share library, as a screen of an app does it: a ShareInfo (from the
 * extras name, price, cashback, rate, url, image_url) filled into a template (extra template),
 * a Share made of it, and new ShareHelper(this).shareTo(type, share) with a handler that shows the
 * ShareState messages. It reshares once AuthActivity reports a binding, and closes on any other
 * result (mail, 19); the library closes it otherwise.
 */
public class ShareExample extends Activity {
	/**
	 * The placeholders [% title %], [% price %], [% cashback %] and [% rate %] are filled by
	 * ShareTools.replace. The url is not part of the template, so mail and SMS append it to the
	 * filled text themselves.
	 */
	static final String TEMPLATE = "[% title %] for [% price %], [% cashback %] back ([% rate %]) on Priletra: ";

	private ShareHelper helper;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Indexed by msg.what, so the library's ShareState codes must run from 0 to 6 in this
			// order. Any other value throws ArrayIndexOutOfBoundsException.
			String[] texts = {"Sharing...", "Shared", "Share failed", "Cancelled", "Not authorised", "Share state unknown",
					"Shared, points earned"};
			Toast.makeText(ShareExample.this, texts[msg.what], Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		ShareInfo info = new ShareInfo();
		info.setName(in.getStringExtra("name"));
		info.setPrice(in.getStringExtra("price"));
		info.setCashBack(in.getStringExtra("cashback"));
		info.setRate(in.getStringExtra("rate"));
		info.setUrl(in.getStringExtra("url"));
		info.setImageUrl(in.getStringExtra("image_url"));
		// Must run before replace. A name of 20 characters or more is cut to 18 here, so the
		// shortened name is what lands in the text.
		ShareTools.majorizationShare(info);
		List<Map<String, String>> templates = new ArrayList<Map<String, String>>();
		templates.add(new HashMap<String, String>());
		// An empty "template" extra still replaces the default, because only the extra's absence
		// falls back to TEMPLATE.
		templates.get(0).put("content", in.hasExtra("template") ? in.getStringExtra("template") : TEMPLATE);
		ShareTools.replace(templates, info);

		int type = in.getIntExtra("type", ShareConstant.SHARE_TO_WEIBO);
		Share share = new Share();
		share.setContent(templates.get(0).get("content"));
		share.setTitle(info.getName());
		share.setUrl(info.getUrl());
		share.setShareShortUrl(info.getUrl());
		share.setImageUrl(info.getImageUrl());
		// Only types 1, 2 and 4 get their own source. Every other type, such as SMS (6), is
		// reported as TYPE_OTHER.
		share.setShareSource(type == 1 ? ShareConstant.ShareSourceType.TYPE_SINA
				: type == 2 ? ShareConstant.ShareSourceType.TYPE_QQ
				: type == 4 ? ShareConstant.ShareSourceType.TYPE_RENREN : ShareConstant.ShareSourceType.TYPE_OTHER);
		helper = new ShareHelper(this);
		helper.setHandler(handler);
		helper.shareTo(type, share);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is read only after both codes match, so a result with no intent, such as mail's,
		// never reaches getIntExtra.
		if (requestCode == ShareConstant.AUTH_REQUEST_CODE && resultCode == ShareConstant.AUTH_RESPONSE_CODE
				&& data.getIntExtra(ShareConstant.AUTH_STATE_NAME, 0) == ShareConstant.BindingState.BINDING_SUCCESS) {
			helper.reshare();
		} else {
			finish();
		}
	}
}
