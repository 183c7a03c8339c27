/*
 * Blocks paging by touch: while touchLocked is true, both touch hooks return false without calling
 * ViewPager, so swipes never change the page.
 */
package com.mivolix.android.transitcheck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that ignores touch and swipe gestures while touchLocked is set.
 */
public class CustomViewPager extends ViewPager {

    private Boolean touchLocked = true;

    public CustomViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent){
        // Because of the short-circuit, ViewPager's own handling only runs when the pager is
        // unlocked.
        return !touchLocked && super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent){
        return !touchLocked && super.onTouchEvent(motionEvent);
    }
}
