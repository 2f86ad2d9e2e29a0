/*
 * Shows the help page bundled as an asset in a WebView, with JavaScript and built-in zoom turned
 * on. Links stay inside the view. The More button loads the URL from the help_url string resource,
 * and Back or Main asks before closing.
 */
package net.ixnomex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import net.ixnomex.android.R;
import net.ixnomex.android.common.ActivityUtils;

public class HelpActivity extends Activity {
	private Context myContext;
	private WebView wbView;
	private Button btnMore;
	private Button btnMain;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			btnMain.performClick();
			break;
		default:
			bResult = super.onKeyDown(keyCode, event);
			break;
		}
		return bResult;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setTitle(R.string.m_jq);
		ActivityUtils.showAd((LinearLayout) findViewById(R.id.adLayout), this);
		myContext = this;
		wbView = (WebView) findViewById(R.id.helpwebview);
		btnMore = (Button) findViewById(R.id.btnMore);
		btnMain=(Button)findViewById(R.id.btnMain);
		// The bundled page is drawn over a transparent background. The More button switches to
		// white before loading the remote page.
		wbView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		wbView.getSettings().setJavaScriptEnabled(true);
		wbView.getSettings().setBuiltInZoomControls(true);
		wbView.loadUrl("file:///android_asset/help.html");
		// 不通过浏览器打开链接
		wbView.setWebViewClient(new WebViewClient() {
			// Loading the URL in the same view and returning true keeps every clicked link inside
			// this WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		// 按钮点击事件
		View.OnClickListener oClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnMain: {
					ActivityUtils.dialog(false, getString(R.string.prompt),
							"是否退出【驾考技巧】?", "是", "否", myContext,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							});
				}
					break;
				case R.id.btnMore:
					wbView.setBackgroundColor(android.graphics.Color.WHITE);
					wbView.loadUrl(getString(R.string.help_url));
					break;
				}
			}
		};
		btnMore.setOnClickListener(oClickListener);
		btnMain.setOnClickListener(oClickListener);
	}
}
