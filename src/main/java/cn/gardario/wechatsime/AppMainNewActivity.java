/*
 * Main menu screen that routes taps on its rows to help, about, feedback, an update check,
 * plain-text sharing, posting a web link to the WeChat timeline, or opening WeChat itself.
 * Creation wires every row to the single onClick handler, registers the app with the WeChat SDK
 * and starts a silent update check. Each tap logs a named Umeng analytics event before acting, and
 * onResume and onPause report the screen's visible time. The WeChat API object made in onCreate is
 * shared by the timeline and open-WeChat branches.
 */
package cn.gardario.wechatsime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class AppMainNewActivity extends Activity implements View.OnClickListener {

	RelativeLayout about_item;
	RelativeLayout update_item;
	RelativeLayout feedback_item;
	RelativeLayout share_item; // 软件分享
	RelativeLayout wxTimeline_item; // 发送到朋友圈
	TextView tv1;
	TextView tv2;
	private IWXAPI api;

	/**
	 * Feedback notification and back-button settings are applied before the layout is inflated;
	 * then both text links and all five rows get this activity as their click handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 加入回复信息通知
		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.NotificationBar);
		// 显示返回按钮
		UMFeedbackService.setGoBackButtonVisible();

		setContentView(R.layout.app_main_new);

		tv1 = (TextView) this.findViewById(R.id.tv_help);
		tv2 = (TextView) this.findViewById(R.id.tv_gotowx);
		update_item = (RelativeLayout) this.findViewById(R.id.update_item);
		feedback_item = (RelativeLayout) this.findViewById(R.id.feebback_item);
		about_item = (RelativeLayout) this.findViewById(R.id.about_item);
		share_item = (RelativeLayout) this.findViewById(R.id.share_item);
		wxTimeline_item = (RelativeLayout) this
				.findViewById(R.id.wxTimeline_item);

		tv1.setOnClickListener(this);
		tv2.setOnClickListener(this);
		update_item.setOnClickListener(this);
		feedback_item.setOnClickListener(this);
		about_item.setOnClickListener(this);
		share_item.setOnClickListener(this);
		wxTimeline_item.setOnClickListener(this);

		// 实例化微信
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		// 将该app注册到微信
		api.registerApp("YOUR_WECHAT_APP_ID");

		// 更新提示
		UmengUpdateAgent.update(this);
		// Auto popup is off so the listener decides what to show; at creation only status 0 opens
		// the update dialog and every other result stays silent.
		UmengUpdateAgent.setUpdateAutoPopup(false); // 不自动弹出更新对话框
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(AppMainNewActivity.this,
							updateInfo);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * One handler for every row, picked by view id; each branch logs its analytics event first,
	 * then opens a screen, shares, or hands over to WeChat.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tv_help:
			MobclickAgent.onEvent(this, "WXHelp");
			intent = new Intent();
			intent.setClass(this, AppHelpNewActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.my_alpha_action);
			break;
		case R.id.update_item:
			MobclickAgent.onEvent(this, "WXUpdate");
			// 更新提示
			UmengUpdateAgent.update(this);
			UmengUpdateAgent.setUpdateAutoPopup(false); // 不自动弹出更新对话框
			// Same check as in onCreate, but statuses 1 to 3 also show a toast so a manual check
			// always answers; any other status shows nothing.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(
								AppMainNewActivity.this, updateInfo);
						break;
					case 1: // has no update
						Toast.makeText(AppMainNewActivity.this, "当前已是最新版本",
								Toast.LENGTH_SHORT).show();
						break;
					case 2: // none wifi
						Toast.makeText(AppMainNewActivity.this, "没有网络连接",
								Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						Toast.makeText(AppMainNewActivity.this, "网络连接超时",
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			});
			break;
		case R.id.feebback_item:
			MobclickAgent.onEvent(this, "WXFeedBack");
			// 打开反馈界面
			UMFeedbackService.openUmengFeedbackSDK(this);
			// The listener field is set by its initializer when the activity is constructed, so it
			// already exists here.
			UMFeedbackService.setFeedBackListener(listener);
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.my_alpha_action);
			break;
		case R.id.about_item:
			MobclickAgent.onEvent(this, "WXAbout");
			intent = new Intent();
			intent.setClass(this, AppAboutActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.my_alpha_action);
			break;
		case R.id.wxTimeline_item:
			MobclickAgent.onEvent(this, "WXShareToWXTimeline");
			// Wraps the download page in a media message with title, description and the logo as
			// thumbnail, and targets the timeline scene.
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://www.voiceapp.example/download/";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "分享给你一个非常好用的微信工具";
			msg.description = "想知道我为什么在微信里打字这么快吗？微信聊天利器，每分钟输入100字，让好友目瞪口呆。";
			// 使用logo作为缩略图
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.logo);
			msg.thumbData = Util.bmpToByteArray(thumb, true);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The transaction id is "webpage" followed by the current time in milliseconds.
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			// After the request is handed to the WeChat SDK, this screen finishes rather than
			// staying open.
			api.sendReq(req);
			// 发送后结束
			finish();
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.my_alpha_action);
			break;
		case R.id.share_item:
			MobclickAgent.onEvent(this, "WXShareSoft");
			intent = new Intent(Intent.ACTION_SEND);
			// 分享类型
			intent.setType("text/plain");
			// 分享主题
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享软件");
			// 分享内容
			intent.putExtra(
					Intent.EXTRA_TEXT,
					"分享给您一个非常好用的微信工具，聊天利器，每分钟输入100字，让好友目瞪口呆。下载地址:http://www.voiceapp.example/download/");
			// The chooser lets the user pick any app that accepts plain text.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, "软件分享"));
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.my_alpha_action);
			break;
		case R.id.tv_gotowx:
			MobclickAgent.onEvent(this, "WXGoToWX"); 
			// Opens the WeChat app and then finishes this screen.
			api.openWXApp();
			finish();
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.my_alpha_action);
			break;
		default:
		}
	}

	/**
	 * Attached when the feedback screen opens; on submit it reads the selected item of the
	 * feed_type spinner from that screen's layout and stores its text under feed_name in the
	 * contact map. Reset does nothing.
	 */
	FeedBackListener listener = new FeedBackListener() {
		@Override
		public void onSubmitFB(Activity activity) {

			Spinner spinner = (Spinner) activity.findViewById(R.id.feed_type); // custom view

			Map<String, String> contact = new HashMap<String, String>();
			contact.put("feed_name", spinner.getSelectedItem().toString());

			UMFeedbackService.setContactMap(contact);
		}

		@Override
		public void onResetFB(Activity activity, Map<String, String> contactMap,
				Map<String, String> remarkMap) {
		}
	};

	/**
	 * For type "webpage" this yields "webpage" plus the millisecond clock; a null type yields the
	 * clock value alone.
	 */
	private String buildTransaction(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics session covers the time this screen
		// is visible.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the slide-out animation before the superclass also handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			this.overridePendingTransition(R.anim.push_left_out,
					R.anim.my_alpha_action);
		}
		return super.onKeyDown(keyCode, event);
	}
}
