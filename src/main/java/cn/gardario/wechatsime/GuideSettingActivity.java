/*
 * Builds a settings screen whose rows start an update check, open feedback, show an about page,
 * share a text recommendation through the system chooser, or post a webpage card to WeChat chat or
 * timeline. onCreate binds every row and the back button to the single onClick, which switches on
 * the view id. onCreate also creates and registers the IWXAPI that the two WeChat share branches
 * later use. The back button, the back key and both WeChat shares finish the activity and play the
 * same exit animation.
 */
package cn.gardario.wechatsime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;
import com.umeng.update.UmengUpdateAgent;

public class GuideSettingActivity extends Activity implements View.OnClickListener {
	RelativeLayout updateLayout;
	RelativeLayout feedbackLayout;
	RelativeLayout aboutLayout;
	RelativeLayout shareSoftLayout;
	private RelativeLayout shareWebpageLayout;
	private RelativeLayout shareTimelineLayout;
	private Button backButton;

	/**
	 * Appends the current time in milliseconds to the prefix, e.g. "webpage" at 1700000000000
	 * gives "webpage1700000000000"; a null prefix gives only the digits.
	 */
	private static String buildUniqueId(String prefix)
	{
		if (prefix == null)
			return String.valueOf(System.currentTimeMillis());
		return prefix + System.currentTimeMillis();
	}

	/**
	 * Assigned in onCreate; the WeChat share branches call sendReq on it, so they rely on onCreate
	 * having run first.
	 */
	private IWXAPI wxApi;
	/**
	 * Created with this activity and handed to the feedback service each time the feedback row is
	 * clicked.
	 */
	FeedBackListener feedBackListener = new FeedBackCallback(this);
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens AppMainNewActivity before finishing, so leaving settings returns to that screen
		// rather than to whatever was below this one.
		case R.id.guide_setting_back_layout:
			startActivity(new Intent(GuideSettingActivity.this,AppMainNewActivity.class));
			finish();
			overridePendingTransition(0, R.anim.wechat_set_out);
			break;
		case R.id.guide_setting_update_layout:
			MobclickAgent.onEvent(GuideSettingActivity.this, "WXUpdate");
			// The check is started first; auto popup is then turned off, Wi-Fi-only is disabled
			// and UmengUpdateCallback is set as the update listener.
			UmengUpdateAgent.update(this);
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateCallback(this));
			break;
		case R.id.guide_setting_feedback_layout:
			MobclickAgent.onEvent(GuideSettingActivity.this, "WXFeedBack");
			UMFeedbackService.openUmengFeedbackSDK(this);
			// The listener is attached after the feedback screen is opened, on every click.
			UMFeedbackService.setFeedBackListener(feedBackListener);
			overridePendingTransition(0, R.anim.wechat_set_out);
			break;
		case R.id.guide_setting_soft_layout:
			MobclickAgent.onEvent(GuideSettingActivity.this, "WXShareSoft");
			Intent shareSoftIntent = new Intent(Intent.ACTION_SEND);
			shareSoftIntent.setType("text/plain");
			shareSoftIntent.putExtra(Intent.EXTRA_SUBJECT, "分享软件");
			shareSoftIntent.putExtra(Intent.EXTRA_TEXT, "每分钟输入100个字毫无压力，非常好用，强力推荐！" +
			"下载地址:http://www.vendor.example/products/app/");
			// The flag is set on the inner send intent; the chooser built from it is what actually
			// gets started.
			shareSoftIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(shareSoftIntent, "软件分享"));
			overridePendingTransition(0, R.anim.wechat_set_out);
			break;
		case R.id.guide_setting_about_layout:
			MobclickAgent.onEvent(GuideSettingActivity.this, "WXAbout");
			Intent intent = new Intent();
			intent.setClass(GuideSettingActivity.this, AppAboutActivity.class);
			startActivity(intent);
			overridePendingTransition(0, R.anim.wechat_set_out);
			break;
		// This case and the next build the same webpage message and differ only in the analytics
		// event and the scene (timeline here, chat 0 below).
		case R.id.guide_setting_share_to_timeline_layout:
			MobclickAgent.onEvent(GuideSettingActivity.this, "WXShareToWXTimeline");
			WXWebpageObject timelineWebpage = new WXWebpageObject();
			timelineWebpage.webpageUrl = "http://www.vendor.example/products/app/";
			WXMediaMessage timelineMsg = new WXMediaMessage(timelineWebpage);
			timelineMsg.title = "分享给你一个微信聊天利器！";
			timelineMsg.description = "每分钟输入100个字毫无压力，非常好用，强力推荐！";
			// The app icon is decoded and converted to bytes because the message carries its
			// thumbnail as thumbData.
			Bitmap timelineThumb = BitmapFactory.decodeResource(GuideSettingActivity.this.getResources(), R.drawable.app_icon);
			timelineMsg.thumbData = Util.bmpToByteArray(timelineThumb, true);

			SendMessageToWX.Req timelineReq = new SendMessageToWX.Req();
			// The "webpage" prefix plus the time gives each request its own transaction tag.
			timelineReq.transaction = GuideSettingActivity.buildUniqueId("webpage");
			timelineReq.message = timelineMsg;
			timelineReq.scene = SendMessageToWX.Req.WXSceneTimeline;
			// The request goes out through the API registered in onCreate; the activity then
			// closes right away without waiting for a reply.
			wxApi.sendReq(timelineReq);
			finish();
			overridePendingTransition(0, R.anim.wechat_set_out);
			
			break;
		case R.id.guide_setting_share_to_weixin_layout:
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://www.vendor.example/products/app/";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "分享给你一个微信聊天利器！";
			msg.description = "每分钟输入100个字毫无压力，非常好用，强力推荐！";
			Bitmap thumb = BitmapFactory.decodeResource(GuideSettingActivity.this.getResources(), R.drawable.app_icon);
			msg.thumbData = Util.bmpToByteArray(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = GuideSettingActivity.buildUniqueId("webpage");
			req.message = msg;
			req.scene = 0;
			wxApi.sendReq(req);
			finish();
			overridePendingTransition(0, R.anim.wechat_set_out);
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain every id looked up below, or the cast or setOnClickListener call
		// fails at startup.
		setContentView(R.layout.guide_setting_main);
		updateLayout = (RelativeLayout) findViewById(R.id.guide_setting_update_layout);
		feedbackLayout = (RelativeLayout) findViewById(R.id.guide_setting_feedback_layout);
		aboutLayout = (RelativeLayout) findViewById(R.id.guide_setting_about_layout);
		shareSoftLayout = (RelativeLayout) findViewById(R.id.guide_setting_soft_layout);
		shareTimelineLayout = (RelativeLayout) findViewById(R.id.guide_setting_share_to_timeline_layout);
		shareWebpageLayout = (RelativeLayout) findViewById(R.id.guide_setting_share_to_weixin_layout);
		backButton = (Button) findViewById(R.id.guide_setting_back_layout);
		// All seven views share this activity as listener, so onClick is the one place that
		// dispatches clicks.
		updateLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		shareSoftLayout.setOnClickListener(this);
		shareTimelineLayout.setOnClickListener(this);
		shareWebpageLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		// 初始化微信 API 并注册 app id
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// Registration happens here, once per creation, so it precedes any sendReq issued from
		// onClick.
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The event is still passed to super after finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(0, R.anim.wechat_set_out);
		}
		// Because finish() has already run, the default back handling that super may perform acts
		// on an activity that is already finishing.
		return super.onKeyDown(keyCode, event);
	}

}
