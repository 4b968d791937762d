/*
 * Runs a voice-input screen that records speech, turns it into text in an edit field and sends
 * that text back to WeChat as the reply to the request that opened the screen. The speech
 * recognizer starts in onCreate and drives the UI through its listener callbacks:
 * onRecognizerStart checks the network, onResult appends text, onUpdateVolumn moves the level
 * meter, and onVADTimeout or the end button stops listening. When recognition ends, onEnd either
 * shows an editing layout or starts a one-second MyEditThread whose Handler message auto-sends the
 * text. The flags editFocusFlag and isCancleFlag, set by focus changes and by leaving actions,
 * decide which path onEnd and that thread take.
 */
package cn.gardario.wechatsime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.gardario.common.USCError;
import cn.gardario.profession.USCRecognizer;
import cn.gardario.profession.USCRecognizerListener;

import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

public class NewDialogUSCDemoActivity extends Activity implements
		View.OnClickListener, USCRecognizerListener {

	/**
	 * Recognized text so far; onResult rebuilds it from the edit field each time, restart resets
	 * it, and the emptiness checks in onEnd and the Handler read it.
	 */
	private StringBuilder resultText = new StringBuilder();

	private MediaPlayer mediaPlayer;
	private Bundle bundle;
	private IWXAPI api;
	private LinearLayout linearLayoutWaitting;
	AssetFileDescriptor afd = null;

	private Button sendBtn, endBtn, cancleBtn, restartBtn, netWorkBtn, homeImg;
	private ImageButton shareImg;
	private EditText et_search;
	private ImageButton volumnImage;

	private USCRecognizer professionRecognizer;

	/**
	 * Set once the edit field gains focus and never cleared here, so from then on onEnd always
	 * shows the editing layout instead of auto-sending.
	 */
	private boolean editFocusFlag = false;
	/**
	 * Set by every leaving action (share, cancel, network settings, back) so that a pending
	 * MyEditThread posts message 2 instead of auto-sending.
	 */
	private boolean isCancleFlag = false;

	private ImageView loadImg;
	private AnimationDrawable mSpalshDrawable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newlogin_dialog1);

		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.NotificationBar);

		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		// Auto popup is off, so an update dialog appears only through this listener, and only for
		// status 0; every other status is ignored.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0:
					UmengUpdateAgent.showUpdateDialog(
							NewDialogUSCDemoActivity.this, updateInfo);
					break;
				default:
					break;
				}
			}
		});

		// The API handle must be registered before sendResp can deliver replies from the share,
		// send and auto-send paths.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		// Kept so getTransaction can rebuild the incoming request and copy its transaction into
		// each reply.
		bundle = getIntent().getExtras();

		linearLayoutWaitting = (LinearLayout) findViewById(R.id.linearLayoutWaitting);

		String path = "talk_begin.mp3";
		try {
			afd = getAssets().openFd(path);
			afd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		endBtn = (Button) findViewById(R.id.endBtn);
		endBtn.setOnClickListener(this);

		sendBtn = (Button) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);

		cancleBtn = (Button) findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);

		restartBtn = (Button) findViewById(R.id.restartBtn);
		restartBtn.setOnClickListener(this);

		netWorkBtn = (Button) findViewById(R.id.netWorkBtn);
		netWorkBtn.setOnClickListener(this);

		et_search = (EditText) findViewById(R.id.newedtext);
		et_search.setText(resultText);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

		// Gaining focus marks the user as editing; only gaining focus is handled, so losing focus
		// leaves the flag set.
		et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					WXTalkEdit();
					editFocusFlag = true;
				}
			}
		});

		volumnImage = (ImageButton) findViewById(R.id.micimg);

		loadImg = ((ImageView) findViewById(R.id.newloadimg));
		// The loading animation loops (one-shot off) and is started by the end button and
		// onVADTimeout while the final result is awaited.
		loadImg.setBackgroundResource(R.anim.loading);
		mSpalshDrawable = (AnimationDrawable) loadImg.getBackground();
		mSpalshDrawable.setOneShot(false);

		shareImg = (ImageButton) findViewById(R.id.settimg);
		shareImg.setOnClickListener(this);

		// Listening begins as soon as the screen is created; results and state changes arrive
		// through this activity's USCRecognizerListener methods.
		professionRecognizer = new USCRecognizer(NewDialogUSCDemoActivity.this,
				"YOUR_USC_APP_KEY");
		professionRecognizer.setListener(NewDialogUSCDemoActivity.this);
		professionRecognizer.setRecordingDataEnable(true);
		professionRecognizer.start();

	}

	private void WXTalkEdit() {
		MobclickAgent.onEvent(this, "WXTalkEdit");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onEnd(USCError error) {
		loadImg.setVisibility(View.GONE);

		// On error the end button is swapped for restart, showing the same hint onRecognizerStart
		// uses when offline.
		if (error != null) {
			et_search.setHint("好像网络不给力哦");
			et_search.setGravity(Gravity.CENTER);
			endBtn.setVisibility(View.GONE);
			restartBtn.setVisibility(View.VISIBLE);
			return;
		}

		// An empty resultText means onResult never delivered text since the last start or restart,
		// so the screen offers only restart and cancel.
		if (("").equals(resultText.toString())) {

			professionRecognizer.stop();
			volumnImage.setBackgroundResource(R.drawable.m0);
			et_search.setGravity(Gravity.CENTER);
			et_search.setHint("没有听到声音");

			sendBtn.setVisibility(View.GONE);
			endBtn.setVisibility(View.GONE);
			restartBtn.setVisibility(View.VISIBLE);
			cancleBtn.setBackgroundResource(R.drawable.newcancle_selector);

			return;
		}

		// This branch matches Handler case 2: it grows the field to 180 pixels, moves the cursor
		// to the end and shows the send button.
		if (editFocusFlag) {
			cancleBtn.setBackgroundResource(R.drawable.newcancle_selector);
			String textedit = et_search.getText().toString();
			et_search.setSelection(textedit.length());
			volumnImage.setVisibility(View.GONE);
			et_search.setHeight(180);

			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.scale);
			et_search.startAnimation(animation);

			sendBtn.setVisibility(View.VISIBLE);
			endBtn.setVisibility(View.GONE);
			restartBtn.setVisibility(View.GONE);

		} else {
			// Not editing: wait a second on another thread, then let the Handler send or switch to
			// editing depending on the flags at that moment.
			new MyEditThread().start();
		}
	}

	@Override
	public void onRecordingStop(ArrayList data) {
	}

	@Override
	public void onResult(String result, boolean isLast) {
		et_search.setHint("");
		et_search.setGravity(Gravity.LEFT);

		// Once any text arrives the end button is disabled, so the recognizer's own end or a VAD
		// timeout must finish the session.
		endBtn.setEnabled(false);

		String textedit = et_search.getText().toString();
		// Starting from the field's current text keeps the user's edits; for example, a field
		// holding "ab" plus a result "c" becomes "abc".
		resultText = new StringBuilder(textedit);
		resultText.append(result);
		// setText resets the cursor, so the position saved before it is restored, but only when
		// the field already had text.
		int index = et_search.getSelectionStart();
		et_search.setText(resultText);
		if (textedit != null && textedit.length() > 0) {
			et_search.setSelection(index);
		}
	}

	/**
	 * The recognizer reports 0 to 100; each band of ten from 0 to 89 picks image m0 to m8, e.g. a
	 * volume of 73 shows m7.
	 */
	@Override
	public void onUpdateVolumn(double volumn) {
		// Scales the level down by ten so each whole-number band selects one meter image; 90 or
		// more, and anything negative, shows m0.
		volumn = volumn / 10;
		if (volumnImage != null) {
			if (volumn < 1.0) {
				volumnImage.setBackgroundResource(R.drawable.m0);
			} else if (volumn < 2.0) {
				volumnImage.setBackgroundResource(R.drawable.m1);
			} else if (volumn < 3.0) {
				volumnImage.setBackgroundResource(R.drawable.m2);
			} else if (volumn < 4.0) {
				volumnImage.setBackgroundResource(R.drawable.m3);
			} else if (volumn < 5.0) {
				volumnImage.setBackgroundResource(R.drawable.m4);
			} else if (volumn < 6.0) {
				volumnImage.setBackgroundResource(R.drawable.m5);
			} else if (volumn < 7.0) {
				volumnImage.setBackgroundResource(R.drawable.m6);
			} else if (volumn < 8.0) {
				volumnImage.setBackgroundResource(R.drawable.m7);
			} else if (volumn < 9.0) {
				volumnImage.setBackgroundResource(R.drawable.m8);
			} else {
				volumnImage.setBackgroundResource(R.drawable.m0);
			}
		}
	}

	/**
	 * 提供精确的加法运算。
	 * 
	 * @param v1 被加数
	 * @param v2 加数
	 * @return 两个参数的和
	 */
	public static double add(double v1, double v2) {
		// Going through Double.toString makes BigDecimal use the shortest decimal form, so
		// add(0.1, 0.2) returns 0.3 instead of 0.30000000000000004.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.add(b2).doubleValue();
	}

	@Override
	public void onUploadUserData(USCError error) {

	}

	@Override
	public void onVADTimeout() {
		professionRecognizer.stop();
		volumnImage.setBackgroundResource(R.drawable.m0);
		et_search.setHint("");
		loadImg.setVisibility(View.VISIBLE);

		endBtn.setEnabled(false);
		restartBtn.setVisibility(View.GONE);
		mSpalshDrawable.start();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.settimg: {
			MobclickAgent.onEvent(this, "WXShareToFriend");

			// Setting the cancel flag first makes any pending MyEditThread post the non-sending
			// message.
			isCancleFlag = true;
			professionRecognizer.stop();

			WXWebpageObject webpage = new WXWebpageObject();
			// The share reply carries a web page object, not the recognized text.
			webpage.webpageUrl = "http://www.voiceinput.example/products/share/";
			WXMediaMessage msg = new WXMediaMessage(webpage);

			msg.title = "分享给你一个非常好用的微信工具";
			msg.description = "想知道我为什么打字这么快吗？下载微信语音输入试试吧!";

			GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
			resp.transaction = getTransaction();
			resp.message = msg;
			api.sendResp(resp);

			finish();
			overridePendingTransition(R.anim.push_left_out,
					R.anim.my_alpha_action);
			break;
		}

		case R.id.cancleBtn:
			isCancleFlag = true;
			MobclickAgent.onEvent(this, "WXTalkCancle");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
			professionRecognizer.stop();
			finish();
			overridePendingTransition(R.anim.push_left_out,
					R.anim.my_alpha_action);
			break;
		case R.id.endBtn:
			MobclickAgent.onEvent(this, "WXTalkEnd");

			professionRecognizer.stop();
			endBtn.setEnabled(false);
			volumnImage.setBackgroundResource(R.drawable.m0);
			et_search.setHint("");
			loadImg.setVisibility(View.VISIBLE);
			mSpalshDrawable.start();
			restartBtn.setVisibility(View.GONE);

			break;
		case R.id.sendBtn:

			MobclickAgent.onEvent(this, "WXSend");

			// Sends whatever the field holds, so manual edits are included; an empty field gives
			// the nothing-heard layout without stopping the recognizer.
			final String textedit = et_search.getText().toString();

			if (textedit != null && textedit.length() > 0) {
				WXTextObject textObj = new WXTextObject();
				textObj.text = textedit;

				WXMediaMessage msg = new WXMediaMessage(textObj);
				msg.description = textedit;

				GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
				resp.transaction = getTransaction();
				resp.message = msg;
				api.sendResp(resp);
				finish();
				overridePendingTransition(R.anim.push_left_out,
						R.anim.my_alpha_action);
			} else {
				et_search.setGravity(Gravity.CENTER);
				et_search.setHint("没有听到声音");

				sendBtn.setVisibility(View.GONE);
				endBtn.setVisibility(View.GONE);
				restartBtn.setVisibility(View.VISIBLE);
				cancleBtn.setBackgroundResource(R.drawable.newcancle_selector);
			}
			break;
		case R.id.restartBtn:
			MobclickAgent.onEvent(this, "WXTalkRestart");
			// Restores the listening layout and clears resultText before starting, so onEnd's
			// empty check applies afresh to the new session.
			endBtn.setVisibility(View.VISIBLE);
			endBtn.setEnabled(true);
			endBtn.setClickable(true);
			sendBtn.setVisibility(View.GONE);
			restartBtn.setVisibility(View.GONE);
			resultText = new StringBuilder();
			professionRecognizer.start();
			break;
		case R.id.netWorkBtn:
			isCancleFlag = true;
			professionRecognizer.stop();
			// Opens the system Wi-Fi settings by action string and closes this screen; the user
			// must reopen it from WeChat.
			Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
			startActivity(wifiSettingsIntent);

			overridePendingTransition(R.anim.push_left_in,
					R.anim.my_alpha_action);
			finish();

			break;
		default:
			break;
		}
	}

	private String getTransaction() {
		// A new request object is built from the saved extras on each call only to read its
		// transaction id.
		final GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
		return req.transaction;
	}

	class waitThread extends Thread {
		public void run() {

			try {
				try {
					sleep(1000);

					String textedit = et_search.getText().toString();

					if (resultText != null && resultText.length() > 0) {
						WXTextObject textObj = new WXTextObject();
						textObj.text = textedit;

						WXMediaMessage msg = new WXMediaMessage(textObj);
						msg.description = textedit;

						GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
						resp.transaction = getTransaction();
						resp.message = msg;
						api.sendResp(resp);
						finish();
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} catch (SecurityException e) {
				return;
			}
		}
	};

	/**
	 * Waits one second after a successful onEnd so that a focus change or a leaving action can
	 * still change the outcome, then posts 1 to auto-send or 2 to show the editing layout.
	 */
	class MyEditThread extends Thread {
		public void run() {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!editFocusFlag && !isCancleFlag) {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Created on the UI thread with the activity, so handleMessage can touch views on behalf of
	 * MyEditThread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				cancleBtn.setBackgroundResource(R.drawable.newcancle_selector);
				String textedit = et_search.getText().toString();
				// The send needs a non-empty resultText but sends the field text, which may differ
				// if the user edited it.
				if (resultText != null && resultText.length() > 0) {
					WXTextObject textObj = new WXTextObject();
					textObj.text = textedit;

					WXMediaMessage msg1 = new WXMediaMessage(textObj);
					msg1.description = textedit;

					GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
					resp.transaction = getTransaction();
					resp.message = msg1;
					api.sendResp(resp);
					finish();
					overridePendingTransition(R.anim.push_left_out,
							R.anim.my_alpha_action);
				}
				break;
			case 2:
				cancleBtn.setBackgroundResource(R.drawable.newcancle_selector);
				String textedit2 = et_search.getText().toString();
				et_search.setSelection(textedit2.length());
				volumnImage.setVisibility(View.GONE);
				et_search.setHeight(180);

				Animation animation = AnimationUtils.loadAnimation(
						NewDialogUSCDemoActivity.this, R.anim.scale);
				et_search.startAnimation(animation);

				sendBtn.setVisibility(View.VISIBLE);
				endBtn.setVisibility(View.GONE);
				restartBtn.setVisibility(View.GONE);

				break;

			default:
				break;
			}
		}

	};

	/**
	 * Hides the waiting layout only on its first visible call; the cancel button style follows
	 * whether the end button is shown.
	 */
	private void closeWaitting() {
		if (linearLayoutWaitting.getVisibility() == View.VISIBLE) {
			linearLayoutWaitting.setVisibility(View.GONE);
			if (endBtn.getVisibility() == View.GONE) {
				cancleBtn.setBackgroundResource(R.drawable.newcancle_selector);
			} else {
				cancleBtn.setBackgroundResource(R.drawable.canclefill_selector);
			}
		}
	}

	@Override
	public void onRecognizerStart() {
		closeWaitting();

		// When offline the recognizer is left running, but sharing is disabled and restart is
		// offered.
		if (isNetWorkConnceted()) {

			volumnImage.setVisibility(View.VISIBLE);
			et_search.setVisibility(View.VISIBLE);

			endBtn.setVisibility(View.VISIBLE);
			shareImg.setEnabled(true);

		} else {
			et_search.setHint("好像网络不给力哦");
			shareImg.setEnabled(false);
			volumnImage.setVisibility(View.VISIBLE);
			volumnImage.setBackgroundResource(R.drawable.m0);
			et_search.setVisibility(View.VISIBLE);
			restartBtn.setVisibility(View.VISIBLE);
			return;
		}

	}

	private boolean isNetWorkConnceted() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// No active network counts as disconnected; otherwise the result is whether the active
		// network reports itself available.
		if (info != null) {
			return info.isAvailable();
		} else {
			return false;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops recognition and finishes like cancel, and the key event is still passed to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isCancleFlag = true;
			professionRecognizer.stop();
			finish();
			overridePendingTransition(R.anim.push_left_out,
					R.anim.my_alpha_action);
		}
		return super.onKeyDown(keyCode, event);
	}

}
