/*
 * Handles the answer of an update check. It offers the update dialog when an update exists, shows
 * a short toast for no update, no wifi or a timeout, and ignores other status codes.
 */
package cn.gardario.wechatsime;

import android.app.Activity;

import cn.gardario.wechatsime.widget.ToastUtil;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * The listener of a manual update check: every result is told to the user.
 */
public class UmengUpdateCallback implements UmengUpdateListener {

    private final Activity context;

    public UmengUpdateCallback(Activity context) {
        this.context = context;
    }

    @Override
    public void onUpdateReturned(int updateStatus,
            UpdateResponse updateInfo) {
        // The status values follow the case comments, and any other value falls to default, so the
        // user sees nothing.
        switch (updateStatus) {
            // Unlike the automatic check, a manual check reports every result to
            // the user.
            case 0: // has update
                // The update info received by the listener is passed straight to the dialog.
                UmengUpdateAgent.showUpdateDialog(
                        context, updateInfo);
                break;
            case 1: // has no update
                // All three toasts use the short duration (isLong false).
                ToastUtil.ToastByLayout(context,
                        "当前已是最新版本", false);
                break;
            case 2: // none wifi
                ToastUtil.ToastByLayout(context,
                        "没有wifi连接,只在wifi下更新", false);
                break;
            case 3: // time out
                ToastUtil.ToastByLayout(context,
                        "网络连接超时", false);
                break;
            default:
                break;
        }
    }
}
