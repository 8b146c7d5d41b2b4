/*
 * Shows a full-screen dialog that loads a web page and turns special "exchange" links from that
 * page into native reward redemptions. The constructor builds either a WebView with a centered
 * spinner or, when offline, a plain message, and in both cases a bottom bar whose button closes
 * the dialog. QMWebViewClient drives the spinner, swaps in an error message when a load fails, and
 * routes links: ordinary URLs stay in the same WebView, while exchange links open a confirm or
 * code-entry AlertDialog that calls one of the three exchange methods. Each exchange method shows
 * a spinner and posts a form on a new thread. It then returns to the main looper to dismiss the
 * spinner, call AppActivity.SetActiveInfor and show the outcome.
 */
package com.talnotix.active;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.lxd.bwjy.R;
import com.velbetia.ad.net.ApiClient;
import com.velbetia.ad.utils.NetStateManager;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.TelephoneUtils;
import org.json.JSONObject;

public class WebViewDialog extends Dialog {

	/**
	 * Stays null when the device was offline at construction; onKeyDown checks for that before
	 * using it.
	 */
	WebView mWebView = null;
	/**
	 * Created only in the online branch, together with the client whose callbacks use it, so those
	 * callbacks find it set.
	 */
	private ProgressBar mProgressBar;
	private String mUrl;
	private String urp = "";

	public WebViewDialog(final Context context, String url) {
		super(context);
		// Must come before setContentView, as Android requires for window features; it removes the
		// title area so the content fills the dialog.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mUrl = url;
		RelativeLayout lay = new RelativeLayout(getContext());
		// Connectivity is checked once here. If it changes later, the layout chosen now is kept,
		// and load failures are left to onReceivedError.
		boolean isConn = NetStateManager.isOnline(getContext());
		if (isConn) {

			mWebView = new WebView(getContext());
			mWebView.setWebViewClient(new QMWebViewClient());
			mWebView.setWebChromeClient(new WebChromeClient());
			mWebView.setVerticalScrollBarEnabled(false);
			WebSettings ws = mWebView.getSettings();
			ws.setJavaScriptEnabled(true);
			ws.setCacheMode(WebSettings.LOAD_DEFAULT);

			mProgressBar = new ProgressBar(getContext(), null,
					android.R.attr.progressBarStyleLarge);
			mProgressBar.setVisibility(View.VISIBLE);
			LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.CENTER_IN_PARENT);
			mProgressBar.setLayoutParams(p);

			// Children of a RelativeLayout stack in the order they are added, so the WebView fills
			// the back, the spinner sits centered above it, and the bottom bar added next overlays
			// the page's lower 44dp.
			lay.addView(mWebView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			lay.addView(mProgressBar);

			lay.addView(getBottomToolsBar());
			setContentView(lay);
			// Loading starts only after the layout is set; onPageStarted then shows the spinner
			// for this load and for each later navigation.
			mWebView.loadUrl(mUrl);

		} else {

			TextView mTextView = new TextView(getContext());
			mTextView.setText("连接失败,请检查网络或返回重试");
			LayoutParams rParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			lay.addView(mTextView, rParams);
			lay.setBackgroundColor(Color.WHITE);
			lay.addView(getBottomToolsBar());
			setContentView(lay);

		}
		// Called after setContentView so the window is resized to full screen width and height
		// instead of the default dialog size.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

	}

	/**
	 * Back steps through the WebView history first. It dismisses only when there is no page to
	 * return to or no WebView. Both back cases return true so the key is consumed, while other
	 * keys go to Dialog's default handling. Example: after following two links, the first two
	 * presses go back and the third closes the dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode && mWebView != null
				&& mWebView.canGoBack()) {
			mWebView.goBack();
		} else if (KeyEvent.KEYCODE_BACK == keyCode)
		{	
			dismiss();
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	/**
	 * Builds a bar pinned to the parent's bottom edge, 44dp converted to pixels by
	 * DensityUtil.DipToPixels so it scales with screen density; its one horizontal row holds only
	 * the exit button.
	 */
	private View getBottomToolsBar() {
		RelativeLayout layout = new RelativeLayout(getContext());
		LayoutParams layoutparams = new LayoutParams(
				LayoutParams.MATCH_PARENT, DensityUtil.DipToPixels(
						getContext(), 44));

		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.setBackgroundResource(R.drawable.lcwx_banner);
		layout.setLayoutParams(layoutparams);

		LinearLayout bottomtools = new LinearLayout(getContext());
		LinearLayout.LayoutParams toolsparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		bottomtools.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(bottomtools, toolsparams);

		ImageButton exit = new ImageButton(getContext());
		exit.setBackgroundResource(android.R.color.transparent);
		exit.setImageResource(R.drawable.lcwx_exit);
		LinearLayout.LayoutParams parames = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// With weight 1 and no siblings, the button's touch area stretches across the free width
		// of the row.
		parames.weight = 1;
		bottomtools.addView(exit, parames);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Swaps in the pressed image on ACTION_DOWN and restores it on ACTION_UP while the button
		// is enabled. Returning false leaves the event unconsumed, so the click listener still
		// fires and dismisses.
		exit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final ImageButton imagebutton = (ImageButton) v;
				if (imagebutton.isEnabled()) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						imagebutton.setImageResource(R.drawable.lcwx_exit_on);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						imagebutton.setImageResource(R.drawable.lcwx_exit);
					}
				}
				return false;
			}
		});

		return layout;
	}

	private class QMWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// bringToFront reorders the spinner above the WebView and bottom bar in the
			// RelativeLayout, so it stays visible during each navigation.
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.bringToFront();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Replaces the whole content view, so the WebView and bottom bar are no longer shown;
			// the back key still goes through onKeyDown.
			final RelativeLayout lay = new RelativeLayout(getContext());
			TextView mTextView = new TextView(getContext());
			mTextView.setText("***连接失败,请检查网络或返回重试***");
			LayoutParams rParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			lay.addView(mTextView, rParams);
			lay.setBackgroundColor(Color.WHITE);
			WebViewDialog.this.setContentView(lay);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.GONE);
		}

		/**
		 * Always returns true, so the WebView never handles a navigation by itself. Non-exchange
		 * URLs are reloaded into the same view with loadUrl, and exchange URLs are consumed here.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// "exchange" links carry the exchange type after the first 11 characters
			if (url.startsWith("exchange")) {
				if (url.length() > 11) {
					final String num = url.substring(11);
					// Type 1 confirms first and then passes num, which is always "1" here, as the
					// aid to exchange_zajindan.
					if ("1".equals(num)) {/* 砸金蛋 */
						Dialog alertDialog = new AlertDialog.Builder(getContext())
								.setTitle("温馨提示")
								.setMessage("确认兑换奖品？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												exchange_zajindan(num);

											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).create();
						alertDialog.show();
					} else if("2".equals(num)){
						// Type 2 asks for a code in an EditText. The positive button rejects an
						// empty entry with a toast; otherwise it sends the text unchanged,
						// including any surrounding spaces.
						final EditText edit = new EditText(getContext());
						Dialog alertDialog = new AlertDialog.Builder(getContext())
								.setTitle("兑换码兑换")
								.setView(edit)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												String data = edit.getText() + "";
												if(data.equals("")){
													Toast.makeText(getContext(), "兑奖码不能为空", Toast.LENGTH_SHORT).show();
												}else {
													exchange_duihuan(data);
												}
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).create();
						alertDialog.show();
					}else if("4".equals(num)) {
						Dialog alertDialog = new AlertDialog.Builder(getContext())
								.setTitle("温馨提示")
								.setMessage("确认兑换奖品？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												exchange_zhuanpan(num);

											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).create();
						alertDialog.show();
					}
				}
			} else {
				view.loadUrl(url);
			}

			return true;
		}
	}

    /**
     * Toast.makeText needs a thread with a Looper, so this runnable and the three below must run
     * on one, such as through a main-looper Handler.
     */
    final Runnable mnewtoast = new Runnable(){
        public void run(){
            Toast.makeText(getContext(),"使用三分钟即可获得积分",Toast.LENGTH_LONG).show();
        }
    };

	/**
	 * Shows a spinner that outside touches cannot close, then sends the request off the main
	 * thread, where Android disallows network I/O. Any exception leaves res null, which matches
	 * none of the codes and ends in the generic retry toast.
	 */
	public void exchange_zajindan(final String key){
		final ProgressDialog progressDialog = new ProgressDialog(getContext());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("处理中...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		/**
		 * 机卡匹配 涉及字段
		 * aid  imsi ProID ChannelID
		 */
		final Thread t = new Thread() {
			@Override
			public void run() {
				String res = null;
				try {

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("aid", key);
					params.put("ProID", "2");
					params.put("imsi", TelephoneUtils.getIMSI(getContext()));
					// Concatenating "" turns the channel ID into a String; a null reference
					// becomes the text "null".
					params.put("ChannelID", TelephoneUtils.getChannelID(AppActivity.s_Activity, "channelId")+"");

					res = ApiClient.http_post(
							"http://activity-server.example:9448/bwjyAct/eggs/isExchange.php",
							params, null);
				} catch (Exception e) {

				}
				final String result = res;
				/* 返回页面  金蛋 */
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {

						progressDialog.dismiss();

						// Codes "3", "4" and "5" each call SetActiveInfor with a type and amount
						// (for "3": "2" and "10000"), show a toast and an alert, then close this
						// dialog. "0" and any other reply leave the dialog open with a failure
						// toast.
						if ("3".equals(result)) {
							AppActivity.SetActiveInfor("2","10000");
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setMessage("您成功兑换了饼干×10000");
							alert.show();
							dismiss();
						} else if ("4".equals(result)) {
							AppActivity.SetActiveInfor("4","6");
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setMessage("您成功兑换了蜂蜜×6");
							alert.show();
							dismiss();
						} else if ("5".equals(result)) {
							AppActivity.SetActiveInfor("5","6");
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setMessage("您成功兑换了重玩卡×6");
							alert.show();
							dismiss();
						}  else if ("0".equals(result)) {
							Toast.makeText(getContext(), "兑换失败,暂无奖品可以兑换", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getContext(), "兑换失败,请稍后重试", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Sends the user-typed code as awardCode and reads a JSON reply, unlike the two aid-based
	 * methods, which compare a bare reply string.
	 */
	public void exchange_duihuan(final String awardCode){
		final ProgressDialog progressDialog = new ProgressDialog(getContext());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("处理中...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		final Thread t = new Thread() {
			@Override
			public void run() {
				String res = null;
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					String imsi = TelephoneUtils.getIMSI(getContext());
					String channelID = TelephoneUtils.getChannelID(AppActivity.s_Activity, "channelId") + "";

					params.put("imsi", imsi);
					params.put("ProID", "2");
					params.put("ChannelID", channelID);
					params.put("awardCode", awardCode);
					res = ApiClient.http_post("http://activity-server.example:9448/bwjyAct/Exchange/isExchange.php", params, null);
					Log.i("保卫家园活动","res = "+res);
					// -99 remains when the reply is null or empty, so that case falls to the
					// switch's default and shows the retry toast.
					int status = -99;
					int type = 0;
					int number = 0;
					String note = "";
					if(res != null && !"".equals(res)) {
						JSONObject jsonObject = new JSONObject(res);
						// optInt yields 0 for a missing or non-numeric field, so a JSON reply
						// without status takes case 0.
						status = jsonObject.optInt("status");
						type = jsonObject.optInt("type");
						number = jsonObject.optInt("number");
						note = jsonObject.optString("note");
					}

					Log.i("保卫家园活动","status = "+status + "\n" +
									"type = " + type + "\n" +
							"number = " + number + "\n" +
							"note = " + note) ;
					final int fStatus = status;
					final int fType = type;
					final int fNumber = number;
					final String fNote = note;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							switch (fStatus){
								case 0:
									Toast.makeText(getContext(), "该兑换码已使用", Toast.LENGTH_SHORT).show();
									break;
								case -1:
									Toast.makeText(getContext(), "抱歉，无效兑换码", Toast.LENGTH_SHORT).show();
									break;
								case 1:
									// Example: {"status":1,"type":4,"number":6} calls
									// SetActiveInfor("4","6"). Status 1 with any other type, or
									// with a number of 0 or less, grants nothing and shows no
									// toast. Success here does not dismiss this dialog.
									if((fType == 2 || fType == 3 || fType == 4|| fType == 5) && fNumber > 0) {
										AppActivity.SetActiveInfor(fType + "", fNumber + "");
										Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
									}
									break;
								// Status 2 shows nothing from the switch, leaving any message to
								// the note below.
								case 2:
									break;
								default:
									Toast.makeText(getContext(), "兑换失败,请稍后重试", Toast.LENGTH_SHORT).show();
									break;
							}

							// Runs after every status, so a non-blank note appears in an alert
							// alongside the switch's toast; optString yields "" for a missing
							// note, so nothing extra is shown then.
							if(!fNote.trim().equals("")) {
								AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
								alert.setMessage(fNote.trim());
								alert.create().show();
							}
						}
					});
				} catch (Exception e) {
					// Catches network and JSON parse failures alike; the spinner has to be
					// dismissed here, because the normal-path post never ran.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(getContext(), "兑换失败,请稍后重试", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		t.start();
	}
	final Runnable mMakeNotice = new Runnable(){
		public void run(){
			Toast.makeText(getContext(),"应用已经开始下载",Toast.LENGTH_LONG).show();
		}
	};
	final Runnable mDuplicateDownload = new Runnable(){
		public void run(){
			Toast.makeText(getContext(),"该应用已经在下载中，不需重复下载",Toast.LENGTH_LONG).show();
		}
	};
	final Runnable mInstalledApp = new Runnable(){
		public void run(){
			Toast.makeText(getContext(),"该应用已经安装过",Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Uses the same request fields as exchange_zajindan but sends them to the award endpoint and
	 * accepts a wider set of reply codes.
	 */
	public void exchange_zhuanpan(final String key){
		final ProgressDialog progressDialog = new ProgressDialog(getContext());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("处理中...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		final Thread t = new Thread() {
			@Override
			public void run() {
				String res = null;
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("aid", key);
					params.put("ProID", "2");
					params.put("imsi", TelephoneUtils.getIMSI(getContext()));
					params.put("ChannelID", TelephoneUtils.getChannelID(AppActivity.s_Activity, "channelId")+"");
					res = ApiClient.http_post("http://activity-server.example:9448/bwjyAct/award/isExchange.php", params, null);
				} catch (Exception e) {
				}
				final String result = res;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						// The pairs "3"/"4" and "5"/"6" take identical actions. "3" or "4" makes
						// two SetActiveInfor calls, ("2","15000") and then ("4","6"). Codes "3"
						// through "9" close this dialog after the alert; "0", null and anything
						// else only show a toast.
						if ("3".equals(result)) {
							AppActivity.SetActiveInfor("2","15000");
							AppActivity.SetActiveInfor("4","6");
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setMessage("您成功兑换了星光大礼包");
							alert.show();
							dismiss();
						} else if ("4".equals(result)) {
							AppActivity.SetActiveInfor("2","15000");
							AppActivity.SetActiveInfor("4","6");
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

							alert.setMessage("您成功兑换了星光大礼包");
							alert.show();
							dismiss();
						} else if ("5".equals(result)) {
							AppActivity.SetActiveInfor("4","3");

							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setMessage("您成功兑换了蜂蜜×3");
							alert.show();
							dismiss();
						}  else if ("6".equals(result)) {
							AppActivity.SetActiveInfor("4","3");
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setMessage("您成功兑换了蜂蜜×3");
							alert.show();
							dismiss();
						} else if ("7".equals(result)) {
							AppActivity.SetActiveInfor("5","10");
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setMessage("您成功兑换了重玩卡×10");
							alert.show();
							dismiss();
						} else if ("8".equals(result)) {

							AppActivity.SetActiveInfor("4","10");
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setMessage("您成功兑换了蜂蜜×10");
							alert.show();
							dismiss();
						} else if ("9".equals(result)) {
							AppActivity.SetActiveInfor("2","1000");
							Toast.makeText(getContext(), "兑换成功", Toast.LENGTH_SHORT).show();
							AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
							alert.setMessage("您成功兑换了饼干×1000");
							alert.show();
							dismiss();
						} else if ("0".equals(result)) {
							Toast.makeText(getContext(), "兑换失败,暂无奖品可以兑换", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getContext(), "兑换失败,请稍后重试", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};
		t.start();
	}
}
