/*
 * Lets the user dictate text by voice and hand it back to the WeChat client as the reply to the
 * request that opened this screen. onCreate builds the main view and starts a background thread
 * that loads contact and app names and passes them to the recognizer as user data; onResume then
 * starts recognition after a short delay. The recognizer callbacks (onRecognizerStart,
 * onUpdateVolumn, onResult, onEnd) and onClick share one piece of state: which of the end, restart
 * and send buttons is visible, which the mic button reads to decide whether to stop, restart or
 * resume listening. A settings page replaces the content view behind a 3D flip, and initMain
 * rebuilds the main view, restoring the saved text. Sending uploads the text with the recognition
 * ids gathered so far, replies to WeChat with the request's transaction, and finishes.
 */
package cn.gardario.wechatsime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import cn.gardario.common.USCError;
import cn.gardario.profession.USCRecognizer;
import cn.gardario.profession.USCRecognizerListener;
import cn.gardario.wechatsime.dataupload.FileUpload;
import cn.gardario.wechatsime.widget.ToastUtil;

import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own click listener and recognizer listener, so both the main and the settings
 * layouts route clicks to onClick, which switches on the view id.
 */
public class NewDialogWXActivity extends Activity implements View.OnClickListener, USCRecognizerListener {

    /**
     * Replaced by a new instance on every initMain call, so going to settings and back gives a
     * fresh recognizer with this activity as its listener.
     */
    private USCRecognizer professionRecognizer;
    /**
     * Recreated and registered again in initMain; both the text reply and the share reply go
     * through it.
     */
    private IWXAPI api;
    /**
     * Extras of the launching intent; getTransaction rebuilds the incoming request from it so each
     * reply carries the same transaction.
     */
    private Bundle bundle;
    private Button endBtn, restartBtn, netWorkBtn, sendBtn, cancleBtn;
    private ImageButton micstopimg, volumnImage, shareImg, homeImg;
    private ImageView loadImg, mDeleteContext;
    private LinearLayout mWeChatPlugLayout, mWeChatPlugSettingLayout;
    /**
     * ASR_START is set by startAsrWork, and ASR_END by stopAsrWork and cancelAsrWork.
     * onUpdateVolumn ignores volume once it is ASR_END; the initial null also lets updates
     * through.
     */
    ASRStatus status;
    RelativeLayout update_item, feedback_item, share_item, autosend_item;
    private RelativeLayout mUseSmileCharLayout, mStartWePlugLayout;
    private ToggleButton autosend_item_image, mUseSmileBtn;
    private EditText et_search;
    /**
     * Ids of the recognition requests that produced text on the main view. initMain starts a new
     * list, and uploadText joins them.
     */
    private List<String> asrUserEditTextList;
    /**
     * Holds the box text as of the last onResult, and is emptied only by the delete icon. onEnd
     * and the auto-send message test it for emptiness.
     */
    private StringBuilder resultText = new StringBuilder();
    private ViewGroup layoutnext, layoutmain;
    /**
     * The r pair flips from the main view to settings and the l pair flips back; each pair is one
     * animation for the view leaving and one for the view arriving.
     */
    private Rotate3D lQuest1Animation, lQuest2Animation;
    private Rotate3D rQuest1Animation, rQuest2Animation;
    /**
     * Preference file and key for the first-run flag read and cleared by firstStart.
     */
    public static final String PREFS_NAME = "prefs";
    public static final String FIRST_START = "first";
    private SharedPreferences spn;
    private boolean first;
    /**
     * mSpalshDrawable is the loading spinner on loadImg, shown while waiting for the final result;
     * mSpalshDrawableMic is the looping mic animation used for silence.
     */
    private AnimationDrawable mSpalshDrawable, mSpalshDrawableMic;
    /**
     * Result of Constants.setUpDateTimer in onCreate; when it is true, onStart runs the update
     * check.
     */
    private boolean mUpdateApp;
    /**
     * MSG_SET_USERDATA goes to the background handler, MSG_RECOGNIZE_START to mHandler and
     * MSG_HANDLE_TALK_VIEW to handler; only the same handler interprets each number.
     */
    public static final int MSG_SET_USERDATA = 0;
    private static final int MSG_HANDLE_TALK_VIEW = 3;
    private static final int MSG_RECOGNIZE_START = 4;
    /**
     * Public, but created by initThread and quit and cleared by onStop.
     */
    public HandlerThread mSetDataThread;
    public Handler mSetDataHandler;
    /**
     * Preference key for the smiley conversion; the value 1 means on, and any other value means
     * off.
     */
    private static final String USE_SMILE_CHAR = "USE_SMILE_CHAR";
    /**
     * Set by the settings icon and consumed once by initButton on the next initMain, which then
     * restores the talk state instead of a fresh start.
     */
    private boolean mBackFromSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. mmVesion must be read before initMain picks a layout, initMain must
        // create the recognizer before the background thread calls setUserData, and initThread
        // must create mSetDataHandler before the message below is sent.
        super.onCreate(savedInstanceState);
        // Start time for the elapsed-millisecond values in the timing logs of this method.
        time = System.currentTimeMillis();
        Constants.iLog(" onCreate ", "start: "+(System.currentTimeMillis() - time));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Version code of the installed com.tencent.mm package; a value below 254 selects
        // newlogin_dialog1 and the cancel art, otherwise newlogin_dialog2 and the ok art.
        mmVesion = Constants.getAppVersionCode(this, "com.tencent.mm");
        initAnimation();
        Constants.iLog(" onCreate ", "animation: "+(System.currentTimeMillis() - time));
        initMain();
        initThread();
        // Loads the names for the recognizer off the UI thread, since the lists may have to be
        // built from scratch.
        mSetDataHandler.sendEmptyMessage(MSG_SET_USERDATA);
        Constants.iLog(" onCreate ", "end: "+(System.currentTimeMillis() - time));
        // Decides here whether onStart checks for an app update.
        mUpdateApp = Constants.setUpDateTimer(this);
        Constants.iLog("", "flag :"+mUpdateApp);
    }

    @Override
    public void onStart() {
        // Runs on every start; only the flag computed in onCreate decides whether the update check
        // happens.
        super.onStart();
        if(mUpdateApp){
            updateWePlugApp();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Constants.iLog("onStop", "");
        // Quitting the looper discards any message not yet handled, so a user-data load still
        // queued is dropped when the screen stops.
        if(mSetDataThread != null){
            mSetDataThread.quit();
            mSetDataThread = null;
        }
        if(mSetDataHandler != null){
            mSetDataHandler = null;
        }
        // Stopping always finishes the activity, so coming back creates it afresh through
        // onCreate; recognition is cancelled and the ringer given back first.
        cancelAsrWork();
        finish();
    }
    
    /**
     * Binds a Handler to the new thread's looper, so MSG_SET_USERDATA work runs on that thread
     * rather than the UI thread.
     */
    private void initThread(){
        mSetDataThread = new HandlerThread("SetRecognizedData");
        mSetDataThread.start();
        mSetDataHandler = new Handler(mSetDataThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                case MSG_SET_USERDATA:
                    setUserData();
                    break;
                }
            }
        };
    }
    
    /**
     * Builds a map where key 1 holds contact names and key 2 holds app names. Each list is taken
     * from the load call when it is non-empty; otherwise the save call is made and the list it
     * returns is used. The map then goes to the current recognizer. Example: no cached contacts
     * but 12 cached app names gives key 1 from saveContactsNamesArray and key 2 with the 12 cached
     * names.
     */
    private void setUserData(){
    	// Local copy shadows the field, so the start log measures from this call.
    	long time = System.currentTimeMillis();
    	Constants.iLog(" setUserData ", "start: "+(System.currentTimeMillis() - time));
        Map<Integer, List<String>> userData = new HashMap<Integer, List<String>>();
        List<String> names = Constants.loadContactsNamesArray(this);
        if(names != null && names.size() > 0){
            userData.put(1, names);
        }else{
            names = Constants.saveContactsNamesArray(this);
            userData.put(1, names);
        }
        List<String> appNames = Constants.loadAppNamesArray(this);
        if(appNames != null && appNames.size() > 0){
            userData.put(2, appNames);
        }else{
            appNames = Constants.saveAppNamesArray(this);
            userData.put(2, appNames);
        }
        professionRecognizer.setUserData(userData);
    }

    /**
     * Records an analytics event each time the edit box gains focus.
     */
    private void WXTalkEdit() {
        MobclickAgent.onEvent(this, "WXTalkEdit");
    }

    @Override
    public void onResume() {
       
        super.onResume();
        // Analytics session tracking is paired with onPause.
        MobclickAgent.onResume(this);
        Constants.iLog("onResume", "");
        if (et_search.getText().toString() != null
                && !"".equals(et_search.getText().toString())) {
            Constants.iLog("onStart", ".getEditText : ."
                    + et_search.getText().toString());
        } else {
            // An empty box means a fresh start, so recognition begins automatically after 300 ms.
            // A box that already has text is left alone.
            Message msg = new Message();
            msg.what = MSG_RECOGNIZE_START;
            mHandler.sendMessageDelayed(msg, 300);
        }

    }

    @Override
    public void onPause() {
        
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Shows the hint toast at most once per install. cNum is incremented before onEnd calls here,
     * so the toast appears only if the first session with text is also the first onEnd; the flag
     * is cleared and committed either way. Example: the first session returns nothing (cNum 1) and
     * the second returns text (cNum 2), so no toast, but the flag is still set to false.
     */
    private void firstStart() {
        spn = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        first = spn.getBoolean(FIRST_START, true);
        SharedPreferences.Editor editor = spn.edit();
        if (first) {
            if (cNum <= 1) {
                ToastUtil.ToastByLayout(this, "您可以点击麦克风继续说话哦", false);
            }
            editor.putBoolean(FIRST_START, false);
            editor.commit();
        }
    }

    AssetFileDescriptor afd = null;
    /**
     * True only when the stored auto-send setting is "on" at the last initMain.
     */
    private boolean autSendFlag = false;
    /**
     * Set to true by the box's focus listener and reset nowhere, so once the user touches the box,
     * auto-send stays off for the life of this activity.
     */
    private boolean editFocusFlag = false;
    /**
     * Set by the cancel button so that a waiting MyEditThread posts nothing.
     */
    private boolean isCancleFlag = false;
    /**
     * Set by onEnd; initButton uses it to tell whether a session finished before the user went to
     * settings.
     */
    private boolean isEndFlag = false;
    /**
     * Counts onEnd calls made while the main view is shown; firstStart reads it.
     */
    private int cNum = 0;
    long time;
    /**
     * Static, so a later instance keeps the last value until its own onCreate reads it again.
     */
    public static int mmVesion = 0;

    /**
     * Ignored unless the main view is shown, so results arriving while settings are visible change
     * nothing. There are three outcomes: an error shows the network hint and the restart button
     * and reports the error; no text shows the no-talk hint and restart; text enables editing,
     * records the request id, and either auto-sends or shows the send button. Where it is set,
     * gravity is left when the box has text and centred when it is empty.
     */
    public void onEnd(USCError error) {
        if (layoutmain.isShown()) {
            cNum++;
            isEndFlag = true;
            loadImg.setVisibility(View.GONE);
            volumnImage.setVisibility(View.GONE);
            micstopimg.setVisibility(View.VISIBLE);
            if (error != null) {
                et_search.setHint(R.string.app_errorNetwork);
                if (et_search.getText().toString().length() > 0) {
                    et_search.setGravity(Gravity.LEFT);
                } else {
                    et_search.setGravity(Gravity.CENTER);
                }
                endBtn.setVisibility(View.GONE);
                restartBtn.setVisibility(View.VISIBLE);
                uploadSdkErrorInfo(error);
            } else if ("".equals(resultText.toString())) {
                if (et_search.getText().toString().length() > 0) {
                    et_search.setGravity(Gravity.LEFT);
                } else {
                    et_search.setGravity(Gravity.CENTER);
                }
                et_search.setHint(R.string.app_noTalk);
                sendBtn.setVisibility(View.GONE);
                endBtn.setVisibility(View.GONE);
                restartBtn.setVisibility(View.VISIBLE);
                volumnImage.setVisibility(View.VISIBLE);
                volumnImage.setBackgroundResource(R.drawable.l0);
                micstopimg.setVisibility(View.GONE);
            } else {
                et_search.setGravity(Gravity.LEFT);
                et_search.setEnabled(true);
                mDeleteContext.setVisibility(View.VISIBLE);
                firstStart();
                if (error == null) {
                    // option 17: id of the recognition request
                    String asrId = professionRecognizer
                            .getOptionValue(17);
                    asrUserEditTextList.add(asrId);
                }

                // Auto-send applies only when the setting is on and the box has never had focus;
                // MyEditThread waits, then posts message 1 to send or 2 to show the send button.
                if (autSendFlag && !editFocusFlag) {
                    new MyEditThread().start();
                } else {
                    // Manual path: the keyboard is raised and the send button replaces the end and
                    // restart buttons, so the mic click handler will start a new session on the
                    // next tap.
                    InputMethodManager imm = (InputMethodManager) this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(et_search, 0);
                    volumnImage.setVisibility(View.VISIBLE);
                    volumnImage.setBackgroundResource(R.drawable.l0);
                    micstopimg.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.VISIBLE);
                    endBtn.setVisibility(View.GONE);
                    restartBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onRecordingStop(ArrayList recordingData) {
        
    }

    @Override
    public void onResult(String result, boolean isLast) {
        // Each result is inserted at the cursor rather than appended, and the cursor then moves to
        // the end. Example: the box holds "hello world" with the cursor at 5 and the result is
        // "X"; it becomes "helloX world" and the cursor goes to 12.
        if (layoutmain.isShown()) {
            // Stops the silence animation started by onRecognizerStart or a low volume, since text
            // has arrived.
            if (mSpalshDrawableMic != null) {
                mSpalshDrawableMic.stop();
            }
            et_search.setHint("");
            et_search.setGravity(Gravity.LEFT);
            int index = et_search.getSelectionStart();
            resultText = new StringBuilder(et_search.getText());
            resultText.insert(index, result);
            et_search.setText(resultText);
            et_search.setSelection(et_search.getText().length());
        }
    }

    @Override
    public void onUpdateVolumn(double volumn) {
        // Volume maps to images in steps of 10: below 10 plays the looping mic animation, 10 to 19
        // uses l1, and so on up to 70 to 79 for l7, with 80 and above for l8. Example: 45 is not
        // below 40 but is below 50, so l4 is used.
        if (status != ASRStatus.ASR_END) {
            if (volumnImage == null)
                return;

            if (volumn < 10) {
                volumnImage.setBackgroundResource(R.anim.micloading);
                mSpalshDrawableMic = (AnimationDrawable) volumnImage
                        .getBackground();
                mSpalshDrawableMic.setOneShot(false);
                mSpalshDrawableMic.start();
            } else if (volumn < 20) {
                volumnImage.setBackgroundResource(R.drawable.l1);
            } else if (volumn < 30) {
                volumnImage.setBackgroundResource(R.drawable.l2);
            } else if (volumn < 40) {
                volumnImage.setBackgroundResource(R.drawable.l3);
            } else if (volumn < 50) {
                volumnImage.setBackgroundResource(R.drawable.l4);
            } else if (volumn < 60) {
                volumnImage.setBackgroundResource(R.drawable.l5);
            } else if (volumn < 70) {
                volumnImage.setBackgroundResource(R.drawable.l6);
            } else if (volumn < 80) {
                volumnImage.setBackgroundResource(R.drawable.l7);
            } else {
                volumnImage.setBackgroundResource(R.drawable.l8);
            }
        }

    }

    /**
     * Adds through decimal strings so that the result matches the written values, e.g. 0.1 and 0.2
     * give 0.3 instead of 0.30000000000000004.
     */
    public static double add(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));

        return b1.add(b2).doubleValue();
    }

    @Override
    public void onUploadUserData(USCError error) {
        
    }

    @Override
    public void onVADTimeout() {
        stopAsrWork();
        loadImg.setVisibility(View.VISIBLE);
        volumnImage.setVisibility(View.GONE);
        micstopimg.setVisibility(View.VISIBLE);
        et_search.setHint("");
        endBtn.setEnabled(false);
        restartBtn.setVisibility(View.GONE);
        mSpalshDrawable.start();

    }

    /**
     * Wraps the text as a text message and sends it as the response to the GetMessageFromWX
     * request with the given transaction; the text also serves as the description.
     */
    public static void sendTextToWeixin(IWXAPI api, String textEdit,
            String transaction, String asridSet) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = textEdit;
        WXMediaMessage msg = new WXMediaMessage(textObj);
        msg.description = textEdit;
        GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
        resp.transaction = transaction;
        resp.message = msg;
        api.sendResp(resp);
    }

    /**
     * Text saved from the box when opening settings; initMain puts it back into the new box.
     */
    private String editString = "";
    /**
     * Callback given to the feedback service when the feedback row is tapped.
     */
    FeedBackListener listener = new FeedBackCallback(this);

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.micimg:
                // The mic acts according to whichever button is showing. If the end button is
                // showing, it stops like the end button; if restart is showing, it starts a new
                // session; if send is showing, it starts a session that inserts into the existing
                // text. If none of them is showing, the tap does nothing.
                if (endBtn.getVisibility() == View.VISIBLE) {
                    MobclickAgent.onEvent(this, "WXMic");

                    stopAsrWork();
                    volumnImage.setVisibility(View.GONE);
                    micstopimg.setVisibility(View.VISIBLE);
                    endBtn.setEnabled(false);
                    et_search.setHint("");
                    loadImg.setVisibility(View.VISIBLE);
                    mSpalshDrawable.start();
                    restartBtn.setVisibility(View.GONE);
                } else if (restartBtn.getVisibility() == View.VISIBLE) {
                    MobclickAgent.onEvent(this, "WXMic");
                    endBtn.setVisibility(View.VISIBLE);
                    endBtn.setEnabled(true);
                    endBtn.setClickable(true);
                    sendBtn.setVisibility(View.GONE);
                    restartBtn.setVisibility(View.GONE);
                    startAsrWork();
                } else if (sendBtn.getVisibility() == View.VISIBLE) {
                    endBtn.setVisibility(View.VISIBLE);
                    endBtn.setEnabled(true);
                    endBtn.setClickable(true);
                    sendBtn.setVisibility(View.GONE);
                    restartBtn.setVisibility(View.GONE);
                    startAsrWork();
                }

                break;
            case R.id.settimg:
                // Cancels rather than stops, so this recognizer sends no result to the main view
                // being torn down; the text is kept in editString for initMain.
                cancelAsrWork();
                MobclickAgent.onEvent(this, "WXSetting");
                editString = et_search.getText().toString();
                layoutmain.startAnimation(rQuest1Animation);
                // initNext replaces the content view before the settings layout starts its
                // arriving half of the flip.
                initNext();
                layoutnext.startAnimation(rQuest2Animation);
                // Makes the next initButton restore the talk state instead of treating the view as
                // new.
                mBackFromSetting = true;
                break;
            case R.id.delete_context:
                // Clearing the box also empties resultText, so a later onEnd with no new text
                // shows the no-talk state.
                Log.i("Test", "click the delete icon");
                et_search.setHint(R.string.delete_context);
                et_search.setGravity(Gravity.CENTER);
                et_search.setText("");
                resultText = new StringBuilder();
                mDeleteContext.setVisibility(View.GONE);
                sendBtn.setVisibility(View.GONE);
                restartBtn.setVisibility(View.VISIBLE);
                break;
            case R.id.endBtn:
                MobclickAgent.onEvent(this, "WXTalkEnd");

                // The end button is disabled so it cannot issue a second stop while the final
                // result is pending; onEnd reshuffles the buttons.
                stopAsrWork();
                volumnImage.setVisibility(View.GONE);
                micstopimg.setVisibility(View.VISIBLE);
                endBtn.setEnabled(false);
                et_search.setHint("");
                loadImg.setVisibility(View.VISIBLE);
                mSpalshDrawable.start();
                restartBtn.setVisibility(View.GONE);
                break;
            case R.id.netWorkBtn:
                // Opens the system Wi-Fi settings and closes this screen, so returning needs a new
                // request from WeChat.
                Intent wifiSettingsIntent = new Intent(
                        "android.settings.WIFI_SETTINGS");
                startActivity(wifiSettingsIntent);
                overridePendingTransition(R.anim.slide_right_in,
                        R.anim.my_alpha_action);
                finish();
                break;
            case R.id.restartBtn:
                MobclickAgent.onEvent(this, "WXTalkRestart");
                volumnImage.setVisibility(View.VISIBLE);
                volumnImage.setBackgroundResource(R.drawable.l0);
                micstopimg.setVisibility(View.GONE);
                endBtn.setVisibility(View.VISIBLE);
                endBtn.setEnabled(true);
                endBtn.setClickable(true);
                sendBtn.setVisibility(View.GONE);
                restartBtn.setVisibility(View.GONE);
                startAsrWork();
                break;
            case R.id.sendBtn:
                MobclickAgent.onEvent(this, "WXSend");
                String textedit = et_search.getText().toString();
                // With the smiley setting at 1, the text is passed through
                // Constants.indexAllString with Constants.str before sending.
                int useSmile = Constants.getIntFromSP(this, USE_SMILE_CHAR);
                Log.i("Test", "useSmile " + useSmile);
                if (useSmile == 1) {
                    textedit = Constants.indexAllString(textedit, Constants.str, 0, 0);
                }

                if (textedit != null && textedit.length() > 0) {
                    // Uploads the text with the collected ids, replies to WeChat, then finishes;
                    // an empty text instead falls back to the no-talk state with restart.
                    this.uploadText(textedit);
                    sendTextToWeixin(api, textedit, getTransaction(), "");
                    this.finish();
                    overridePendingTransition(0, R.anim.slide_right_out);
                } else {
                    et_search.setGravity(Gravity.CENTER);
                    et_search.setHint(R.string.app_noTalk);
                    sendBtn.setVisibility(View.GONE);
                    endBtn.setVisibility(View.GONE);
                    restartBtn.setVisibility(View.VISIBLE);

                }
                break;
            case R.id.cancleBtn:
                // Set before finishing so that a pending MyEditThread neither auto-sends nor shows
                // the send button.
                isCancleFlag = true;
                MobclickAgent.onEvent(this, "WXTalkCancle");
                InputMethodManager imm = (InputMethodManager) this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the activity finishes.
                imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
                cancelAsrWork();
                this.finish();
                overridePendingTransition(0, R.anim.slide_right_out);

                break;
            case R.id.settimg2:
                MobclickAgent.onEvent(this, "WXSettingMic");

                // Back from settings: the settings layout flips out, initMain rebuilds the main
                // view (new recognizer, text restored) and the main layout flips in.
                layoutnext.startAnimation(lQuest1Animation);
                initMain();
                layoutmain.startAnimation(lQuest2Animation);
                break;
            case R.id.autosend_item_sett:
                MobclickAgent.onEvent(this, "WXAutoSendSwitch");

                // Toggles the static ischecked and stores "on" or "off"; initMain reads the stored
                // value into autSendFlag on the next rebuild.
                if (!ischecked) {
                    ischecked = true;
                    Constants.saveAutoSendFlag(this, "on");
                    autosend_item_image.setBackgroundResource(R.drawable.on);
                } else {
                    ischecked = false;
                    Constants.saveAutoSendFlag(this, "off");
                    autosend_item_image.setBackgroundResource(R.drawable.off);
                }
                break;

            case R.id.share_item_sett:
                MobclickAgent.onEvent(this, "WXShareToFriend");
                // Stops listening, then replies to the pending request with a web page message
                // instead of text, and finishes.
                stopAsrWork();
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "http://www.vendor.example/products/app/";
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = "分享给你一个微信聊天利器！";
                msg.description = "每分钟输入100个字毫无压力，非常好用，强力推荐！";
                GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
                resp.transaction = getTransaction();
                resp.message = msg;
                api.sendResp(resp);
                this.finish();
                overridePendingTransition(0, R.anim.slide_right_out);
                break;

            case R.id.start_plug_activity:
                // Opens AppMainNewActivity with the start_launcher extra set to 1; this screen
                // stays open.
                Intent intent = new Intent(this, AppMainNewActivity.class);
                intent.putExtra("start_launcher", 1);
                startActivity(intent);
                break;
            case R.id.update_item_sett:
                MobclickAgent.onEvent(this, "WXUpdate");
                // Manual update check with the automatic popup off and no Wi-Fi restriction;
                // results go to UmengUpdateCallback.
                UmengUpdateAgent.update(this);
                UmengUpdateAgent.setUpdateAutoPopup(false);
                UmengUpdateAgent.setUpdateOnlyWifi(false);
                UmengUpdateAgent.setUpdateListener(new UmengUpdateCallback(this));
                break;
            case R.id.feebback_item_sett:
                MobclickAgent.onEvent(this, "WXFeedBack");
                // Opens the feedback screen and registers the listener created for this activity.
                UMFeedbackService.openUmengFeedbackSDK(this);
                UMFeedbackService.setFeedBackListener(listener);
                overridePendingTransition(R.anim.slide_right_in, R.anim.my_alpha_action);
                break;

            default:
                break;
        }
    }

    /**
     * Created in a field initialiser on the UI thread, so its messages run on the main looper; it
     * handles only MSG_RECOGNIZE_START.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECOGNIZE_START:
                    startAsrWork();
                    break;
            }
        }
    };
    /**
     * Main-thread handler. 1 is the auto-send from MyEditThread, 2 shows the send button once the
     * user has focused the edit box, and MSG_HANDLE_TALK_VIEW restarts listening after a return from
     * settings.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Auto-send reads the box at the moment the message runs, so edits made during
                    // the wait are sent. It goes ahead only when resultText is non-empty;
                    // otherwise nothing happens and the screen stays as it is.
                    String textedit = et_search.getText().toString();
                    int useSmile = Constants.getIntFromSP(NewDialogWXActivity.this, USE_SMILE_CHAR);
                    Log.i("Test", "useSmile " + useSmile);
                    if (useSmile == 1) {
                        textedit = Constants.indexAllString(textedit, Constants.str, 0, 0);
                    }
                    if (resultText != null && resultText.length() > 0) {
                        uploadText(textedit);
                        sendTextToWeixin(api, textedit,
                                getTransaction(), "");
                        finish();
                        overridePendingTransition(0, R.anim.slide_right_out);
                    }
                    break;
                case 2:
                    // Same view changes as the manual path in onEnd: the send button appears and
                    // listening is not restarted.
                    volumnImage.setVisibility(View.VISIBLE);
                    volumnImage.setBackgroundResource(R.drawable.l0);
                    micstopimg.setVisibility(View.GONE);
                    sendBtn.setVisibility(View.VISIBLE);
                    endBtn.setVisibility(View.GONE);
                    restartBtn.setVisibility(View.GONE);
                    break;
                case MSG_HANDLE_TALK_VIEW:
                        // Restarts listening on a main view rebuilt after a visit to settings.
                        endBtn.setVisibility(View.VISIBLE);
                        endBtn.setEnabled(true);
                        endBtn.setClickable(true);
                        sendBtn.setVisibility(View.GONE);
                        restartBtn.setVisibility(View.GONE);
                        startAsrWork();
                    break;
            }
        }
    };

    /**
     * Waits 1000 ms plus 55 ms per character of the box text, e.g. 20 characters gives 2100 ms,
     * and only then reads the flags. A cancel during the wait stops everything, and focusing the
     * box during the wait turns the auto-send into showing the send button. Results are posted to
     * handler, so the view work runs on the UI thread.
     */
    class MyEditThread extends Thread {
        @Override
        public void run() {
            try {
                long textLength = et_search.getText().toString().length();
                sleep(1000 + textLength * 55);  // 1 个字对应55ms
                if (autSendFlag && !isCancleFlag && !editFocusFlag) {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                } else if (editFocusFlag && !isCancleFlag) {
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Rebuilds the incoming request from the launching extras on each call and returns its
     * transaction, so every reply matches the original request.
     */
    private String getTransaction() {
        GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
        return req.transaction;
    }

    @Override
    public void onRecognizerStart() {
        // Sets the cancel button art from mmVesion again, as initMain does.
        if (mmVesion < 254) {
            cancleBtn.setBackgroundResource(R.drawable.newcancle_selector);
        } else {
            cancleBtn.setBackgroundResource(R.drawable.newok_selector);
        }

        // The network test only picks the view state; recognition has already started either way.
        // Without a network, the error hint and the restart button are shown instead of the end
        // button.
        if (isNetWorkConnceted()) {
            volumnImage.setBackgroundResource(R.anim.micloading);
            mSpalshDrawableMic = (AnimationDrawable) volumnImage.getBackground();
            mSpalshDrawableMic.setOneShot(false);
            mSpalshDrawableMic.start();
            et_search.setHint(R.string.app_edit_hint);
            volumnImage.setVisibility(View.VISIBLE);
            et_search.setVisibility(View.VISIBLE);
            if ("".equals(et_search.getText().toString())
                    || et_search.getText().toString() == null) {
                et_search.setGravity(Gravity.CENTER);
            } else {
                et_search.setGravity(Gravity.LEFT);
            }
            endBtn.setVisibility(View.VISIBLE);
        } else {
            et_search.setHint(R.string.app_errorNetwork);
            volumnImage.setVisibility(View.VISIBLE);
            micstopimg.setVisibility(View.GONE);
            et_search.setVisibility(View.VISIBLE);
            restartBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when there is an active network and it reports itself available. Otherwise the
     * mobile and Wi-Fi infos are logged for diagnosis and false is returned.
     */
    private boolean isNetWorkConnceted() {
        boolean isConnceted = true;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            Constants.iLog("Test", "the getActiveNetworkInfo is not null");
        } else {
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            Constants.iLog("Test", "the getActiveNetworkInfo is null mobile :" + mobileInfo
                    + " wifi :" + wifiInfo);
            isConnceted = false;
        }
        return isConnceted;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels recognition and finishes the activity; the key is still passed on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelAsrWork();
            finish();
            overridePendingTransition(0, R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs from onCreate and again on return from settings, each time reinflating the layout,
     * rereading the auto-send flag, starting a new id list and creating a new API and recognizer,
     * then letting initButton choose the button state.
     */
    private void initMain() {
        if (mmVesion < 254) {
            setContentView(R.layout.newlogin_dialog1);
        } else {
            setContentView(R.layout.newlogin_dialog2);
        }

        // "emp" and every value other than "on" turn auto-send off.
        if (Constants.loadAutoSendFlag(this) != null
                && Constants.loadAutoSendFlag(this).equals("emp")) {
            autSendFlag = false;
        } else if (Constants.loadAutoSendFlag(this).equals("on")) {
            autSendFlag = true;
        } else {
            autSendFlag = false;
        }

        layoutmain = (LinearLayout) findViewById(R.id.mainview);

        UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
        // Ids gathered before a visit to settings are dropped here, so they are not uploaded with
        // a later send.
        asrUserEditTextList = new ArrayList<String>();
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
        bundle = getIntent().getExtras();
        endBtn = (Button) findViewById(R.id.endBtn);
        endBtn.setOnClickListener(this);
        sendBtn = (Button) findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(this);
        cancleBtn = (Button) findViewById(R.id.cancleBtn);
        cancleBtn.setOnClickListener(this);
        if (mmVesion < 254) {
            cancleBtn.setBackgroundResource(R.drawable.newcancle_selector);
        } else {
            cancleBtn.setBackgroundResource(R.drawable.newok_selector);
        }
        restartBtn = (Button) findViewById(R.id.restartBtn);
        restartBtn.setOnClickListener(this);
        netWorkBtn = (Button) findViewById(R.id.netWorkBtn);
        netWorkBtn.setOnClickListener(this);
        et_search = (EditText) findViewById(R.id.newedtext);
        // Restores the text saved when settings opened and puts the cursor at its end; gravity
        // goes left only for non-empty text.
        et_search.setText(editString);
        et_search.setSelection(et_search.getText().length());
        if (et_search.getText().toString().length() > 0) {
            et_search.setGravity(Gravity.LEFT);
        }
        // The flag set here turns off auto-send for the rest of this activity.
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
        volumnImage.setOnClickListener(this);
        micstopimg = (ImageButton) findViewById(R.id.micstopimg);
        loadImg = (ImageView) findViewById(R.id.newloadimg);
        loadImg.setBackgroundResource(R.anim.loading);
        mSpalshDrawable = (AnimationDrawable) loadImg.getBackground();
        mSpalshDrawable.setOneShot(false);
        shareImg = (ImageButton) findViewById(R.id.settimg);
        shareImg.setOnClickListener(this);
        // The new recognizer reports to this activity; user data from setUserData is given to
        // whichever instance exists when the background thread runs.
        professionRecognizer = new USCRecognizer(this,
                "YOUR_USC_APP_KEY");
        professionRecognizer.setListener(this);
        professionRecognizer.setRecordingDataEnable(true);
        mDeleteContext = (ImageView) findViewById(R.id.delete_context);
        mDeleteContext.setOnClickListener(this);
        mWeChatPlugLayout = (LinearLayout) findViewById(R.id.mainview);
        mWeChatPlugSettingLayout = (LinearLayout) findViewById(R.id.setting_plug_layout);
        // Must follow the view lookups, since initButton changes the send, cancel and delete
        // views.
        initButton();
    }

    private void initButton() {
        // On return from settings: if the last session ended with text, the send button is shown.
        // Otherwise handler message MSG_HANDLE_TALK_VIEW restarts recognition after 1500 ms.
        if (mBackFromSetting) {
            Message msg = new Message();
            msg.what = MSG_HANDLE_TALK_VIEW;
            if (isEndFlag) {
                String textedit = et_search.getText().toString();
                if (textedit != null && textedit.length() > 0) {
                    sendBtn.setVisibility(View.VISIBLE);
                    sendBtn.setEnabled(true);
                    if (mmVesion < 254) {
                        cancleBtn.setBackgroundResource(R.drawable.newcancle_selector);
                    } else {
                        cancleBtn.setBackgroundResource(R.drawable.newok_selector);
                    }
                    mDeleteContext.setVisibility(View.VISIBLE);
                } else if (textedit != null && textedit.length() <= 0) {
                    handler.sendMessageDelayed(msg, 1500);
                    mDeleteContext.setVisibility(View.GONE);
                }
            } else {
                handler.sendMessageDelayed(msg, 1500);
                mDeleteContext.setVisibility(View.GONE);
            }
            // Cleared so the restore happens once per visit to settings.
            mBackFromSetting = false;
            et_search.setEnabled(true);
        } else {
            // A fresh main view has no text to delete, so the delete icon is hidden.
            mDeleteContext.setVisibility(View.GONE);
        }
    }

    private void startAsrWork() {
        // Passes true to the ringer helper before recording; stopAsrWork and cancelAsrWork pass
        // false to give it back.
        Util.setSystemRingerStatus(this, true);
        professionRecognizer.start();
        status = ASRStatus.ASR_START;
    }

    private void stopAsrWork() {
        // Unlike cancelAsrWork, leaves this activity attached as listener, so the end button and
        // the silence timeout still reach onEnd.
        professionRecognizer.stop();
        status = ASRStatus.ASR_END;
        Util.setSystemRingerStatus(this, false);
    }

    private void cancelAsrWork() {
        // Also detaches this activity as listener; status becomes ASR_END, so volume updates are
        // ignored from then on.
        professionRecognizer.cancel();
        professionRecognizer.setListener(null);
        status = ASRStatus.ASR_END;
        Util.setSystemRingerStatus(this, false);
    }

    /**
     * Collects SDK version, app version, device model, OS SDK level, network type and device id,
     * adds the error code as a decimal string, and hands the map to FileUpload.
     */
    private void uploadSdkErrorInfo(USCError error) {
        String sdk_ver = professionRecognizer.getVersion();
        String sime_ver = Constants.getAppVersionName(this);
        String mobile = Build.MODEL;
        String os_ver = Build.VERSION.SDK;
        String network = Util.getConNetworkInfo(this);
        String udid = Util.getDeviceId(this);

        FileUpload fileUpload = new FileUpload();
        Map<String, String> params = new HashMap<String, String>();
        params.put("appkey", "YOUR_USC_APP_KEY");
        params.put("os_ver", os_ver);
        params.put("sime_ver", sime_ver);
        params.put("udid", udid);
        params.put("sdk_ver", sdk_ver);
        params.put("network", network);
        params.put("mobile", mobile);
        params.put("error_code", String.format("%d", error.code));
        fileUpload.uploadAsrErrorInfo(params);
    }

    private void uploadText(String textEdit) {
        // Does nothing when no id has been recorded. Otherwise the list's text form is trimmed of
        // its brackets and the separators are tightened, e.g. ids a1 and b2 give "[a1, b2]", then
        // "a1, b2", then "a1,b2".
        if (asrUserEditTextList.size() != 0) {
            String idList = asrUserEditTextList.toString();
            String uscid = idList.substring(1, idList.length() - 1);
            uscid = uscid.replace(", ", ",");

            FileUpload fileUpload = new FileUpload();
            Map<String, String> params = new HashMap<String, String>();
            params.put("appkey", "YOUR_USC_APP_KEY");
            params.put("uscid", uscid);
            params.put("value", textEdit);
            fileUpload.uploadAsrText(params);
        }
    }

    /**
     * Static, so the auto-send state is shared by every instance of this activity in the process.
     */
    private static boolean ischecked = false;

    private void initNext() {
        // Replaces the main content; fields that point at main-view widgets still refer to the
        // detached views until initMain runs again.
        setContentView(R.layout.newlogin_dialogsetting);
        UMFeedbackService.setGoBackButtonVisible();
        layoutnext = (LinearLayout) findViewById(R.id.setting_plug_layout);
        update_item = (RelativeLayout) findViewById(R.id.update_item_sett);
        update_item.setOnClickListener(this);
        feedback_item = (RelativeLayout) findViewById(R.id.feebback_item_sett);
        feedback_item.setOnClickListener(this);
        share_item = (RelativeLayout) findViewById(R.id.share_item_sett);
        share_item.setOnClickListener(this);
        autosend_item = (RelativeLayout) findViewById(R.id.autosend_item_sett);
        autosend_item.setOnClickListener(this);
        shareImg = (ImageButton) findViewById(R.id.settimg2);
        shareImg.setOnClickListener(this);
        homeImg = (ImageButton) findViewById(R.id.homeimg_sett);
        homeImg.setOnClickListener(this);
        autosend_item_image = (ToggleButton) findViewById(R.id.autosend_item_image);
        
        mUseSmileCharLayout = (RelativeLayout) findViewById(R.id.use_smile_char);
        mUseSmileCharLayout.setOnClickListener(this);
        mStartWePlugLayout = (RelativeLayout) findViewById(R.id.start_plug_activity);
        mStartWePlugLayout.setOnClickListener(this);
        // The smiley toggle shows the stored value and writes 1 or 0 back as soon as it changes.
        int value = Constants.getIntFromSP(NewDialogWXActivity.this, USE_SMILE_CHAR);
        mUseSmileBtn = (ToggleButton) findViewById(R.id.use_smile_char_btn);
        if (value == 1) {
            mUseSmileBtn.setChecked(true);
        }
        mUseSmileBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.i("Test", " .onCheck is true.");
                    Constants.setIntToSP(NewDialogWXActivity.this, USE_SMILE_CHAR, 1);
                } else {
                    Log.i("Test", " .onCheck is false.");
                    Constants.setIntToSP(NewDialogWXActivity.this, USE_SMILE_CHAR, 0);
                }
            }
        });
        
        // The auto-send toggle is set from the stored flag with the same rule as initMain: only
        // "on" is checked.
        if (Constants.loadAutoSendFlag(this) != null
                && Constants.loadAutoSendFlag(this).equals("emp")) {

            ischecked = false;
            autosend_item_image.setChecked(false);
        } else if (Constants.loadAutoSendFlag(this).equals("on")) {
            ischecked = true;
            autosend_item_image.setChecked(true);
        } else {
            ischecked = false;
            autosend_item_image.setChecked(false);
        }
        autosend_item_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(NewDialogWXActivity.this, "WXAutoSendSwitch");
                // A ToggleButton flips its checked state before onClick runs, so isChecked here is
                // the new state and is stored as "on" or "off".
                if (autosend_item_image.isChecked()) {
                    ischecked = true;
                    Constants.saveAutoSendFlag(NewDialogWXActivity.this, "on");
                    autosend_item_image.setBackgroundResource(R.drawable.on);
                } else {
                    ischecked = false;
                    Constants.saveAutoSendFlag(NewDialogWXActivity.this, "off");
                    autosend_item_image.setBackgroundResource(R.drawable.off);
                }
            }
        });

    }

    // 3D效果转换
    public void initAnimation() {
        // Both pairs pivot on the screen centre in pixels; the integer halving happens before
        // conversion to float, so a width of 1081 gives 540, not 540.5. Each animation lasts 600
        // ms and keeps its final angle.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float mCenterX = dm.widthPixels / 2;
        float mCenterY = dm.heightPixels / 2;
        int duration = 600;
        lQuest1Animation = new Rotate3D(0, -90, mCenterX, mCenterY);
        lQuest1Animation.setFillAfter(true);
        lQuest1Animation.setDuration(duration);

        lQuest2Animation = new Rotate3D(90, 0, mCenterX, mCenterY);
        lQuest2Animation.setFillAfter(true);
        lQuest2Animation.setDuration(duration);

        rQuest1Animation = new Rotate3D(0, 90, mCenterX, mCenterY);
        rQuest1Animation.setFillAfter(true);
        rQuest1Animation.setDuration(duration);

        rQuest2Animation = new Rotate3D(-90, 0, mCenterX, mCenterY);
        rQuest2Animation.setFillAfter(true);
        rQuest2Animation.setDuration(duration);
    }

    /**
     * Automatic update check run from onStart. Its listener shows the update dialog only for
     * status 0 and ignores every other status.
     */
    private void updateWePlugApp() {
        UmengUpdateAgent.update(this);
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
              public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
                switch (updateStatus) {
                    case 0:
                        UmengUpdateAgent.showUpdateDialog(NewDialogWXActivity.this, updateInfo);
                        break;
                    default:
                        break;
                }
            }
        });

    }
}
