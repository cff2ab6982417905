/*
 * Attaches a touch listener to each descendant view of the running activity and forwards every
 * touch's time, action, orientation, tool type, screen size and coordinates to the supplied
 * callback. getCurrentActivity finds the activity through ActivityThread's private records.
 * collectViews flattens the decor view's tree, and installTouchListeners joins the two. Because
 * setOnTouchListener holds one listener per view, any listener a view already had is replaced.
 */
package com.netease.htprotect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.netease.htprotect.factory.a;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TouchMonitor {
    // Finds the first non-paused activity through ActivityThread's internal activity records.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Activity getCurrentActivity() {
        // Any reflection failure, such as a field missing on some platform version, is rethrown as
        // RuntimeException. If every record is paused, the method throws after the loop instead of
        // returning null.
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = threadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            for (Object record : ((ArrayMap) activitiesField.get(activityThread)).values()) {
                Class<?> recordClass = record.getClass();
                Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new RuntimeException("Didn't find the running activity");
    }

    /**
     * Returns descendants only, in pre-order: each child is added before its own subtree, so the
     * root is not included and a plain View yields an empty list.
     */
    private static List<View> collectViews(View view) {
        List<View> views = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                views.add(child);
                views.addAll(collectViews(child));
            }
        }
        return views;
    }

    public static void installTouchListeners(final a callback, final Context context) {
        try {
            // Only views that exist at this moment get listeners. An exception, such as finding no
            // running activity, ends installation silently, possibly after some listeners are
            // already set.
            for (final View view : collectViews(getCurrentActivity().getWindow().getDecorView())) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                        int orientation = context.getResources().getConfiguration().orientation;
                        long currentTimeMillis = System.currentTimeMillis();
                        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                        // The timestamp is sent as a decimal string of epoch milliseconds, and the
                        // tool type and coordinates describe the first pointer only.
                        callback.a(context, String.valueOf(currentTimeMillis), motionEvent.getAction(), orientation, motionEvent.getToolType(0), displayMetrics.widthPixels, displayMetrics.heightPixels, motionEvent.getX(), motionEvent.getY());
                        // Returning false leaves the event unconsumed, so the view's own touch
                        // handling still runs.
                        return false;
                    }
                });
            }
        } catch (Exception unused) {
        }
    }
}
