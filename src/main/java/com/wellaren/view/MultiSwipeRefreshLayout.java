package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout over several children: whichever of the given children is shown decides
 * whether it can still scroll up, so pulling down refreshes from any of them.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    public int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            if (child != null && child.isShown() && child.canScrollVertically(-1)) return true;
        }
        return false;
    }
}
