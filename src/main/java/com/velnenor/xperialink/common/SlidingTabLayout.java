/*
 * Builds a row of equal-width TextView tabs inside a horizontal scroll view, one per page of the
 * pager's adapter. Two listeners keep pager and strip in step: a tap sets the pager's current
 * item, and a page change calls selectTab. selectTab marks the selected tab, scrolls to it and
 * redraws the strip, so TabStrip.onDraw moves the underline. Tabs are built only in setViewPager,
 * so it must be called again after the adapter's pages change.
 */
package com.velnenor.xperialink.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip above a {@link ViewPager}: one tab per page, titled by the pager adapter. Tapping a
 * tab shows its page, and the tab of the page shown is underlined.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final String SUB_TAG = "[" + SlidingTabLayout.class.getSimpleName() + "] ";

    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    /**
     * The strip sits on the primary colour (layout client_settings), so the titles are white; the
     * tab not shown is dimmed.
     */
    private static final ColorStateList TAB_TEXT_COLORS = new ColorStateList(
            new int[][] {new int[] {android.R.attr.state_selected}, new int[0]},
            new int[] {Color.WHITE, 0xB3FFFFFF});

    private final TabStrip mTabStrip;

    private ViewPager mViewPager = null;

    /**
     * Extras handed over by the settings screen while it switches pages; kept only.
     */
    private Bundle mExtra = null;

    private final ViewPager.OnPageChangeListener mPageChangeListener
            = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tab index is found by identity among the strip's children, which match page
            // positions because setViewPager adds them in page order. Tabs exist only while
            // mViewPager is non-null.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill-viewport stretches the strip to the view's width, so the weighted tabs share that
        // width when they fit.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Binds the strip to the pager and builds the tabs again from its adapter; called again
     * whenever the adapter's pages change.
     *
     * @param viewPager the pager whose pages the tabs show.
     */
    public void setViewPager(ViewPager viewPager) {
        // The old pager is detached first so that its page changes no longer move this strip's
        // selection.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        mTabStrip.removeAllViews();
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(mPageChangeListener);

        PagerAdapter adapter = viewPager.getAdapter();
        // A pager with no adapter gets no tabs.
        int count = (adapter != null) ? adapter.getCount() : 0;
        XlLog.d(SUB_TAG, "setViewPager: " + count);
        for (int i = 0; i < count; i++) {
            TextView tab = createTabView(adapter.getPageTitle(i));
            tab.setOnClickListener(mTabClickListener);
            // Width 0 with weight 1 gives every tab an equal share of the strip.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1.0f));
        }
        // Marks the tab of the page already shown, since no page-change event will report it.
        selectTab(viewPager.getCurrentItem());
    }

    /**
     * @param extra the extras to keep.
     */
    public void setExtra(Bundle extra) {
        mExtra = extra;
    }

    private TextView createTabView(CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setAllCaps(true);
        tab.setTextColor(TAB_TEXT_COLORS);
        int padding = dipsToPixels(TAB_PADDING_DIPS);
        tab.setPadding(padding, padding, padding, padding);
        TypedValue outValue = new TypedValue();
        // Uses the theme's selectable-item background, so a tapped tab shows the usual pressed
        // feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);
        tab.setBackgroundResource(outValue.resourceId);
        return tab;
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        // getChildAt returns null for a position outside the tabs, such as -1, so then the
        // selection is only cleared.
        View selected = mTabStrip.getChildAt(position);
        if (selected != null) {
            smoothScrollTo(selected.getLeft(), 0);
        }
        // Needed because the underline is drawn by the strip, not by the tabs whose state changed.
        mTabStrip.invalidate();
    }

    private int dipsToPixels(int dips) {
        // Rounds to the nearest pixel: 3 dp at density 2.75 is 8.25, and adding 0.5 then
        // truncating gives 8.
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Row of tabs that draws the underline below the selected one, in the tabs' text colour.
     */
    private class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw by default, and without this line the underline would
            // never be drawn.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (tab.isSelected()) {
                    // Takes the colour the tab currently shows, which is white for the selected
                    // state.
                    mIndicatorPaint.setColor(((TextView) tab).getCurrentTextColor());
                    // Draws a band along the strip's bottom edge that spans the selected tab's
                    // left to right.
                    canvas.drawRect(tab.getLeft(), getHeight() - dipsToPixels(INDICATOR_THICKNESS_DIPS),
                            tab.getRight(), getHeight(), mIndicatorPaint);
                }
            }
        }
    }
}
