/*
 * Drives the main vertical news list, choosing for each news item one of several layouts and
 * sizing its preview image to match that layout. The constructor registers a layout per view type,
 * precomputes preview widths and heights for types 1 to 4 from resources and the window size, and
 * estimates how many rows fit on screen. getNewsType picks the layout from the device kind, the
 * flow's tag id and properties of the news; getImageSize then applies the matching preview height
 * to the bound view. Rows bound below the highest position reached so far slide up, and that
 * position moves forward each time.
 */
package com.solvarex.appygeekchina.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.tasks.FlowTask;

public class FlowListAdapter extends FlowListOrMagAdapter {
    private Tag m_tag;
    private int[] m_width, m_height;
    private int m_itemHeight, m_maxPos;

    public FlowListAdapter(BaseActivity activity, FlowTask flow) {
        super(activity, flow, 0);
        m_tag = flow.getTag();
        addViewTypeResource(0, R.layout.flow_list_more);
        // The tag id -1015 swaps the normal item layout for the digest layout.
        addViewTypeResource(1, m_tag.id != -1015 ? R.layout.flow_list_item
                : R.layout.flow_digest_item);
        addViewTypeResource(2, R.layout.flow_list_edito);
        addViewTypeResource(3, R.layout.flow_list_edito2);
        addViewTypeResource(4, R.layout.flow_list_recommend);
        addViewTypeResource(5,
                !isTablet() ? R.layout.flow_list_edito2 : R.layout.flow_list_item);
        addViewTypeResource(6, R.layout.flow_list_tag);
        addViewTypeResource(7, R.layout.flow_list_group);

        // Preview sizes for types 1 to 4
        m_width = new int[4];
        m_height = new int[4];
        for (int type = 1; type <= 4; type++) {
            m_width[type - 1] = computePreviewWidth(type);
            m_height[type - 1] = computePreviewHeight(type);
        }

        // List
        int height = getActivity().getWindowHeight();
        // Row height is the type 1 preview plus padding and margin on both sides: with a 240 px
        // preview, 16 px padding and 8 px margin, 240 + 32 + 16 = 288 px.
        m_itemHeight = m_height[0] + m_padding * 2 + m_margin * 2;
        // Rows that fit in the window: 1920 / 288 = 6, reduced to 5 on phones, so the first rows
        // appear without animation.
        m_maxPos = height / m_itemHeight;
        if (isTablet() == false) {
            m_maxPos--;
        }
    }

    private int computePreviewWidth(int type) {
        int windowWidth = getActivity().getWindowWidth();
        // An unknown type leaves the width at 0.
        int width = 0;
        switch (type) {
            case 1:
                width = getResources().getDimensionPixelSize(R.dimen.flow_list_preview_width);
                break;
            case 2:
                width = windowWidth;
                break;
            case 3:
                width = windowWidth - m_margin * 2;
                break;
            case 4:
                width = getResources().getDimensionPixelSize(R.dimen.flow_list_preview_width);
                break;
        }
        return width;
    }

    private int computePreviewHeight(int type) {
        int height = getActivity().getWindowHeight();
        int value = 0;
        switch (type) {
            case 1:
                value = getResources().getDimensionPixelSize(R.dimen.flow_list_preview_height);
                break;
            case 2:
                int actionBarHeight = getActivity().getActionBarHeight();
                // Half of window plus action bar height, at least dip(240): a 1800 px window and
                // 150 px action bar give 975 px unless dip(240) is larger.
                value = Math.max((height + actionBarHeight) / 2, dip(240));
                if (getActivity().hasTabs()) {
                    // With tabs, the tabs bar height is added so the image also covers it.
                    value = value + getActivity().getTabsBarHeight();
                }
                break;
            case 3:
                value = getResources().getDimensionPixelSize(R.dimen.flow_list_image_height);
                break;
            case 4:
                value = getResources().getDimensionPixelSize(R.dimen.flow_list_preview_height);
                break;
        }
        return value;
    }

    @Override
    protected int getNewsType(News news) {
        int type = 1;
        // Tablets and the tags -1015 and -1002 always get type 1; on phones the checks below run
        // in order and the first match wins.
        if (isTablet() == false && m_tag.id != -1015 && m_tag.id != -1002) {
            if (news.isNativeAd() == true) {
                type = 3;
            } else if (news.editoType != 0 && getPosition(news) == 0) {
                type = 2;
            } else if (news.hasRecommendation() == true) {
                type = 4;
            } else if (m_tag.id != -1020) {
                if (news.editoType != 0) {
                    type = 3;
                } else if (news.activities.size() > 0) {
                    type = 3;
                } else if (news.isVideo() == true) {
                    type = 3;
                } else if (m_tag.id == -1014 && getScore(news) > 0.0) {
                    type = 3;
                }
            }
        }
        return type;
    }

    @Override
    protected int[] getImageSize(int type, View view, int position, Item item) {
        // Type 6 uses the sizes of type 3
        if (type == 6) {
            type = 3;
        }
        // Only types 1 to 4 and 6 map into the arrays.
        int width = m_width[type - 1];
        int height = m_height[type - 1];
        View preview = findViewById(view, R.id.preview);
        // Sets the preview view's height directly, so the row's wrap-content height follows it.
        preview.getLayoutParams().height = height;
        // Return size
        SIZE[0] = width;
        SIZE[1] = height;
        // SIZE is a shared array, so its values change on the next call.
        return SIZE;
    }

    @Override
    protected void populateLayoutParams(ViewGroup.LayoutParams lp, int position) {
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected void populateView(int type, View view, int position, Item item) {
        super.populateView(type, view, position, item);
        // m_maxPos only grows, so each position animates at most once and scrolling back up shows
        // no animation.
        if (position > m_maxPos) {
            // Animation - Slide up
            TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, m_itemHeight / 2,
                    Animation.ABSOLUTE, 0);
            anim.setDuration(400);
            view.startAnimation(anim);
            // Max
            m_maxPos = position;
        }
    }
}
