/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry serves:
 * only the members that MainActivity calls, written from those calls. The menu opens and closes at once,
 * without a drag animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int RIGHT = 1;                // mode: the menu is on the right, else on the left
    public static final int TOUCHMODE_FULLSCREEN = 1; // a swipe anywhere on the screen opens the menu
    public static final int SLIDING_CONTENT = 1;      // attachToActivity: the content view slides

    private int mode;
    private int touchModeAbove;
    private int shadowWidth;
    private int behindOffset;   // how much of the content stays in view beside the open menu
    private float fadeDegree;   // how far that content is darkened while the menu is open
    private View content;
    private View menu;
    private boolean open;
    private float downX;
    private float downY;
    private final Paint paint = new Paint();

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /** Moves the activity's content view into this view, which takes its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        addView(content);
        contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        ((LayoutParams) menu.getLayoutParams()).gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        menu.setVisibility(GONE);
        addView(menu);
    }

    public void toggle(boolean animate) {
        open = !open;
        menu.setVisibility(open ? VISIBLE : GONE);
        int menuWidth = getWidth() - behindOffset;
        content.setTranslationX(open ? (mode == RIGHT ? -menuWidth : menuWidth) : 0);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (menu != null) {
            menu.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - behindOffset, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    /** True when the gesture so far is a sideways swipe that opens the closed menu or closes the open one. */
    private boolean isMenuSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float towardMenu = mode == RIGHT ? -dx : dx;
        return Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && Math.abs(dx) > Math.abs(ev.getY() - downY)
                && (open ? towardMenu < 0 : touchModeAbove == TOUCHMODE_FULLSCREEN && towardMenu > 0);
    }

    // A swipe is taken from the views that it started on; other touches pass on to them, or to the activity.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            return false;
        }
        return isMenuSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && isMenuSwipe(ev)) {
            toggle(true);
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!open) {
            return;
        }
        int edge = mode == RIGHT ? menu.getLeft() : menu.getRight();
        int left = mode == RIGHT ? 0 : edge;
        int right = mode == RIGHT ? edge : getWidth();
        paint.setColor(Color.argb((int) (255 * fadeDegree), 0, 0, 0));
        canvas.drawRect(left, 0, right, getHeight(), paint);
        paint.setColor(Color.argb(96, 0, 0, 0));
        canvas.drawRect(mode == RIGHT ? edge - shadowWidth : edge, 0, mode == RIGHT ? edge : edge + shadowWidth, getHeight(), paint);
    }
}
