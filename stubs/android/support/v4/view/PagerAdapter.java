// Stand-in for the support library's PagerAdapter: supplies the pages of a ViewPager. ViewPager calls
// startUpdate, instantiateItem/destroyItem for the pages it keeps, setPrimaryItem for the current one, then finishUpdate.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * This stub has no notifyDataSetChanged or getItemPosition, unlike the support library's class.
 */
public abstract class PagerAdapter {

	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	public void startUpdate(ViewGroup container) {
	}

	public Object instantiateItem(ViewGroup container, int position) {
		throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		throw new UnsupportedOperationException("Required method destroyItem was not overridden");
	}

	public void setPrimaryItem(ViewGroup container, int position, Object object) {
	}

	public void finishUpdate(ViewGroup container) {
	}
}
