/*
 * Shows download progress in a view inflated from one layout: an image clipped to a fraction of
 * its width, a "percent/100" label and a tip line. Every constructor calls init, which starts the
 * view hidden and looks up the three child views. The first accepted setProgress call makes the
 * view visible.
 */
package org.cocos2dx.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanoren.dzybx.R;

public class CqProgressBar extends FrameLayout {
    private ImageView mProgress;
    private TextView mPercent;
    private TextView mTips;

    public CqProgressBar(@NonNull Context context) {
        super(context);
        init();
    }

    public CqProgressBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CqProgressBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CqProgressBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setVisibility(View.INVISIBLE);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_cq_progress_bar, this, true);
        mProgress = findViewById(R.id.progress_bar);
        mPercent = findViewById(R.id.percent);
        mTips = findViewById(R.id.tips);
    }

    public void setProgress(int percent) {
        // Values above 100 are ignored entirely, leaving the bar as it was.
        if (percent <= 100) {
            int width = mProgress.getWidth();
            // Integer math rounds down: a 300-pixel-wide image at 40 percent is clipped to 120
            // pixels.
            int frame = width * percent / 100;
            // Clip bounds need API 18; on older versions only the label and visibility change.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mProgress.setClipBounds(new Rect(0, 0, frame, mProgress.getHeight()));
            }
            mPercent.setText(percent + "/100");
            setVisibility(View.VISIBLE);
        }
    }

    public void setTips(String value) {
        mTips.setText(value);
    }
}
