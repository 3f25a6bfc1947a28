/*
 * Feeds a ViewPager one page per layout resource id. Each page is inflated on demand, added to the
 * container, and passed to an optional listener so callers can fill it in. The inflated View
 * itself is the page key, so destroyItem removes it and isViewFromObject compares by identity.
 */
package android.ext.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewPagerAdapter extends PagerAdapter {

    public static interface OnFinishInflateListener {
        public void onFinishInflate(View v, int position);
    }

    private LayoutInflater m_inflater;
    private int[] m_resources;
    private OnFinishInflateListener m_listener;

    public ViewPagerAdapter(Context context, int[] resid) {
		m_inflater = LayoutInflater.from(context);
		m_resources = resid;
	}

	@Override
	public int getCount() {
		return m_resources.length;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    // Inflating with attachToRoot false keeps the container's layout params but leaves adding
	    // to the next line; position indexes m_resources directly, so it must stay below getCount.
	    View v = m_inflater.inflate(m_resources[position], container, false);
	    container.addView(v);
	    notifyInflate(v, position);
		return v;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object obj) {
		container.removeView((View)obj);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}
	
    public void setOnFinishInflateListener(OnFinishInflateListener listener) {
        m_listener = listener;
    }

    private void notifyInflate(View v, int position) {
        if (m_listener != null)
            m_listener.onFinishInflate(v, position);
    }

}
