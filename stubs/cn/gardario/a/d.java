/*
 * Stand-in for the speech SDK's dialog base: the recognition dialog's view (a status line, a
 * volume meter and three buttons), built in code. Plain code written for this project, not the
 * vendor's code.
 */
package cn.gardario.a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons call onSayBegin (重说, speak again), onSayOver (说完了, done) and onCancel (取消).
 */
public class d extends Dialog {

    /** Number of volume meter images: image i lights the first i of (VOLUME_IMAGES - 1) bars. */
    private static final int VOLUME_IMAGES = 5;

    private static final int METER_WIDTH = 120;

    private static final int METER_HEIGHT = 60;

    protected ImageView volumnImage;

    protected List<Bitmap> volumnBitmaps;

    private final TextView statusText;

    private final Button sayAgainButton;

    private final Button doneButton;

    public d(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        volumnBitmaps = new ArrayList<Bitmap>();
        for (int i = 0; i < VOLUME_IMAGES; i++) {
            volumnBitmaps.add(meterImage(i));
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(24, 24, 24, 24);

        statusText = new TextView(context);
        statusText.setGravity(Gravity.CENTER);
        layout.addView(statusText);

        volumnImage = new ImageView(context);
        volumnImage.setImageBitmap(volumnBitmaps.get(0));
        layout.addView(volumnImage);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        sayAgainButton = new Button(context);
        sayAgainButton.setText("重说");
        sayAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSayBegin();
            }
        });
        buttons.addView(sayAgainButton);
        doneButton = new Button(context);
        doneButton.setText("说完了");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSayOver();
            }
        });
        buttons.addView(doneButton);
        Button cancelButton = new Button(context);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        buttons.addView(cancelButton);
        layout.addView(buttons);

        setContentView(layout);
        setDialogListening();
    }

    /** Listening: the volume meter, 说完了 and 取消. */
    public void setDialogListening() {
        statusText.setText("请说话");
        volumnImage.setImageBitmap(volumnBitmaps.get(0));
        volumnImage.setVisibility(View.VISIBLE);
        sayAgainButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
    }

    /** Waiting for the result: only 取消. */
    public void setDialogProcessing() {
        statusText.setText("正在识别");
        volumnImage.setVisibility(View.GONE);
        sayAgainButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
    }

    /**
     * Shows the message. When fatal is true, speaking again cannot help (e.g. there is no
     * network), so only 取消 is offered; otherwise 重说 is offered too.
     */
    public void setDialogAlert(String message, boolean fatal) {
        statusText.setText(message);
        volumnImage.setVisibility(View.GONE);
        sayAgainButton.setVisibility(fatal ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(View.GONE);
    }

    /** 重说: back to listening. */
    public void onSayBegin() {
        setDialogListening();
    }

    /** 说完了: waiting for the result. */
    public void onSayOver() {
        setDialogProcessing();
    }

    /** 取消: closes the dialog. */
    public void onCancel() {
        dismiss();
    }

    /** Four bars of growing height; the first level of them dark, the rest light. */
    private static Bitmap meterImage(int level) {
        Bitmap bitmap = Bitmap.createBitmap(METER_WIDTH, METER_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int bars = VOLUME_IMAGES - 1;
        int slot = METER_WIDTH / bars;
        for (int i = 0; i < bars; i++) {
            paint.setColor(i < level ? Color.DKGRAY : Color.LTGRAY);
            int left = i * slot + slot / 4;
            int top = METER_HEIGHT - METER_HEIGHT * (i + 1) / bars;
            canvas.drawRect(left, top, left + slot / 2, METER_HEIGHT, paint);
        }
        return bitmap;
    }
}
