// Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh.layout): a layout around a
// scrolling view; pulling it down at the top refreshes, pulling it up at the end loads more.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.BallPulseFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    /** How far (after damping) the content must be pulled to start a refresh or a load. */
    private final int triggerDistance;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private boolean refreshing;
    private boolean loading;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private BallPulseFooter footer;
    private float downY;
    /** 1 while pulled down, -1 while pulled up, 0 otherwise. */
    private int dragDirection;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (60 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    @Override
    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
    }

    public void setRefreshFooter(BallPulseFooter footer) {
        if (this.footer != null) {
            removeView(this.footer);
        }
        this.footer = footer;
        footer.setVisibility(GONE);
        footer.setPivotY(triggerDistance);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, triggerDistance, Gravity.BOTTOM));
    }

    /** Starts a refresh as if the user had pulled, unless one is running; the listener is called from the main looper. */
    @Override
    public void autoRefresh() {
        if (!enableRefresh || refreshing || loading) {
            return;
        }
        refreshing = true;
        // The listener is posted at once with no header sliding into view first, unlike the
        // library, whose autoRefresh animates its header open before it calls onRefresh.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshListener != null) {
                    refreshListener.onRefresh(SmartRefreshLayout.this);
                } else {
                    refreshing = false;
                }
            }
        });
    }

    @Override
    public void finishRefresh(boolean success) {
        // Only the flag is cleared here and success is ignored, unlike the library, which animates
        // its header closed and moves the content back when a refresh finishes.
        refreshing = false;
    }

    @Override
    public void finishLoadmore(boolean success) {
        loading = false;
        if (footer != null) {
            footer.setVisibility(GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            dragDirection = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragDirection == 0) {
            dragDirection = direction(event.getY() - downY);
        }
        return dragDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pulled = (event.getY() - downY) / 2;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection == 0) {
                    dragDirection = direction(event.getY() - downY);
                }
                if (dragDirection != 0) {
                    pull(dragDirection > 0 ? Math.max(0, pulled) : Math.min(0, pulled));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The content snaps straight back on release and stays unshifted during the
                // refresh or load. In the library, the content stays pulled open over the header
                // or footer until finishRefresh or finishLoadmore is called.
                pull(0);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled * dragDirection >= triggerDistance) {
                    if (dragDirection > 0) {
                        refreshing = true;
                        if (refreshListener != null) {
                            refreshListener.onRefresh(this);
                        }
                    } else {
                        loading = true;
                        if (footer != null) {
                            footer.setScaleY(1f);
                            footer.setVisibility(VISIBLE);
                        }
                        if (loadmoreListener != null) {
                            loadmoreListener.onLoadmore(this);
                        }
                    }
                }
                dragDirection = 0;
                break;
        }
        return true;
    }

    /** Which way a drag of dy may pull the layout, given what is enabled and where the content is scrolled. */
    private int direction(float dy) {
        if (refreshing || loading) {
            return 0;
        }
        View content = content();
        if (dy > touchSlop && enableRefresh && (content == null || !content.canScrollVertically(-1))) {
            return 1;
        }
        if (dy < -touchSlop && enableLoadmore && (content == null || !content.canScrollVertically(1))) {
            return -1;
        }
        return 0;
    }

    /** Moves the content by the pull, and grows a Scale-style footer with a pull up. */
    private void pull(float offset) {
        View content = content();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (footer != null && !loading) {
            footer.setVisibility(offset < 0 ? VISIBLE : GONE);
            footer.setScaleY(footer.getSpinnerStyle() == SpinnerStyle.Scale ? Math.min(1f, -offset / triggerDistance) : 1f);
        }
    }

    /** The first shown child other than the footer. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != footer && child.getVisibility() == VISIBLE) {
                return child;
            }
        }
        return null;
    }
}
