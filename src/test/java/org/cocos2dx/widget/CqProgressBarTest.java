/*
 * Checks CqProgressBar at a width of 200. It starts invisible; setProgress clips its image to that
 * share of the width, shows the value as n/100 and makes the bar visible, while a value above 100
 * changes nothing.
 */
package org.cocos2dx.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.quanoren.dzybx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CqProgressBarTest {

    @Test
    public void clipsImageShowsPercentAndIgnoresOver100() {
        CqProgressBar bar = new CqProgressBar(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        int exactly200 = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        bar.measure(exactly200, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measuring and laying out at exactly 200 pixels gives the image a real width for the clip
        // to be computed from.
        bar.layout(0, 0, 200, bar.getMeasuredHeight());
        View image = bar.findViewById(R.id.progress_bar);
        TextView percent = bar.findViewById(R.id.percent);

        bar.setProgress(30);
        // 30 percent of 200 pixels is 60, so the clip spans x 0 to 60 at the image's full height.
        assertEquals(new Rect(0, 0, 60, image.getHeight()), image.getClipBounds());
        assertEquals("30/100", percent.getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());

        bar.setProgress(101);
        // 101 is ignored: text and clip keep the values from setProgress(30).
        assertEquals("30/100", percent.getText().toString());
        assertEquals(60, image.getClipBounds().right);

        bar.setTips("Downloading");
        assertEquals("Downloading", ((TextView) bar.findViewById(R.id.tips)).getText().toString());
    }
}
