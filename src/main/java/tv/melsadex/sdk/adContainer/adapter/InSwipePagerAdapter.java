/*
 * Wraps a PagerAdapter and, while the ad is enabled, inserts one extra page at adPosition that
 * holds an InSwipeFragment built for adContentId. Pages at or after that slot are forwarded to the
 * wrapped adapter with their position reduced by one. Adds and detaches of the ad fragment are
 * collected in one lazily opened FragmentTransaction, which finishUpdate commits, so the pager's
 * instantiate and destroy calls must be followed by finishUpdate. currentFragment remembers the
 * last ad fragment so that isViewFromObject can match its view, and saveState notifies the
 * listener before delegating.
 */
package tv.melsadex.sdk.adContainer.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import tv.melsadex.sdk.adContainer.activity.InSwipeFragment;

/**
 * <p/>
 * This class can be used to wrap a {@link PagerAdapter PagerAdapter}
 * to insert a video in place of a fragment.
 * It should be used to simulate an in-read ad video in swipeable views.
 * You will need to call {@link #setAdEnabled(boolean) setAdEnabled} with true or false to
 * enable or to disable the ad for next fragments.
 */

public class InSwipePagerAdapter extends PagerAdapter {

    /**
     * Invoked at the start of saveState, before the wrapped adapter's state is saved; saveState
     * calls it without a null check.
     */
    public interface InSwipePagerAdapterListener {
        void onBeforeSaveState();
    }

    private PagerAdapter pagerAdapter;
    private FragmentManager fragmentManager;
    /**
     * Pending transaction shared by instantiateAdItem and both destroyItem variants; it is null
     * when nothing is pending and is reset to null after each commit.
     */
    private FragmentTransaction transaction;
    /**
     * The ad fragment most recently returned by instantiateAdItem; it is null until the first ad
     * page is created.
     */
    private Fragment currentFragment;
    private boolean adEnabled;
    private InSwipePagerAdapterListener listener;
    protected int adPosition;
    /**
     * Passed to each new InSwipeFragment as "adcontent_id", which the fragment uses to look up its
     * ad content in the registry.
     */
    protected int adContentId;

    /**
     * @param fragmentManager
     * @param pagerAdapter
     * @param position        the position of the fragment to replace by an ad fragment in the viewpager
     * @param listener
     */
    public InSwipePagerAdapter(FragmentManager fragmentManager, PagerAdapter pagerAdapter, int position, InSwipePagerAdapterListener listener) {
        super();
        this.fragmentManager = fragmentManager;
        this.pagerAdapter = pagerAdapter;
        this.adPosition = position;
        // The ad starts disabled, so the pager shows only the wrapped pages until
        // setAdEnabled(true) is called.
        this.adEnabled = false;
        this.listener = listener;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        pagerAdapter.startUpdate(container);
    }

    @Override
    public void startUpdate(View container) {
        pagerAdapter.startUpdate(container);
    }

    @Override
    public int getCount() {
        int nbItems = pagerAdapter.getCount();
        // Example: 5 wrapped pages with the ad enabled give 6 pages.
        return nbItems + (adEnabled ? 1 : 0);
    }

    @Override
    public Object instantiateItem(View container, int position) {
        if (adEnabled && position >= adPosition) {
            if (position == adPosition) {
                return instantiateAdItem(container, position);
            } else {
                return pagerAdapter.instantiateItem(container, position - 1);
            }
        } else {
            return pagerAdapter.instantiateItem(container, position);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With adPosition 2: position 2 creates the ad fragment, position 3 becomes wrapped page
        // 2, and position 1 stays wrapped page 1. While the ad is disabled, every position passes
        // through unchanged.
        if (adEnabled && position >= adPosition) {
            if (position == adPosition) {
                return instantiateAdItem(container, position);
            } else {
                return pagerAdapter.instantiateItem(container, position - 1);
            }
        } else {
            return pagerAdapter.instantiateItem(container, position);
        }
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        if (adEnabled && position == adPosition) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            transaction.detach((Fragment) object);
        } else {
            pagerAdapter.destroyItem(container, adEnabled && position > adPosition ? position - 1 : position, object);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The ad fragment is only detached, not removed, so it stays in the FragmentManager under
        // its tag; the detach joins the same pending transaction as any adds.
        if (adEnabled && position == adPosition) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            transaction.detach((Fragment) object);
        } else {
            // Uses the same shift as instantiateItem, so the wrapped adapter destroys the page it
            // created at that index.
            pagerAdapter.destroyItem(container, adEnabled && position > adPosition ? position - 1 : position, object);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Routes the ViewGroup overload through the View overload, so both share one path.
        setPrimaryItem((View) container, position, object);
    }

    @Override
    public void setPrimaryItem(View container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The position and object are passed unshifted, including when the ad page is the primary
        // item.
        pagerAdapter.setPrimaryItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitAllowingStateLoss lets the commit go ahead even after the host's state has
            // been saved, and executePendingTransactions applies the adds and detaches now rather
            // than on a later pass.
            transaction.commitAllowingStateLoss();
            transaction = null;
            try {
                fragmentManager.executePendingTransactions();
            } catch (IllegalStateException e) {
                // The exception is printed and otherwise ignored, and the wrapped finishUpdate
                // below still runs.
                e.printStackTrace();
            }
        }
        try {
            // Any exception from the wrapped finishUpdate is swallowed here; the View overload
            // below has no such guards.
            pagerAdapter.finishUpdate(container);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void finishUpdate(View container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
        pagerAdapter.finishUpdate(container);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The ad page has an empty title; every other page uses the same shifted index as
        // instantiateItem.
        return adEnabled && position == adPosition ? "" : pagerAdapter.getPageTitle(adEnabled && position > adPosition ? position - 1 : position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        boolean isViewObject = false;
        if (pagerAdapter != null) {
            // Before an ad fragment exists, and for every object other than it, matching is left
            // to the wrapped adapter; the ad fragment matches only its own root view.
            if (currentFragment == null) {
                isViewObject = pagerAdapter.isViewFromObject(view, object);
            } else if (object == currentFragment) {
                View fragmentView = currentFragment.getView();
                isViewObject = fragmentView == view;
            } else {
                isViewObject = pagerAdapter.isViewFromObject(view, object);
            }
        }
        return isViewObject;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every object, the ad fragment included, is passed straight to the wrapped adapter.
        return pagerAdapter.getItemPosition(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        pagerAdapter.restoreState(state, loader);
    }

    @Override
    public Parcelable saveState() {
        listener.onBeforeSaveState();
        return pagerAdapter.saveState();
    }

    /**
     * Call this method with true or false to enable or disable the inserted ad fragment.
     *
     * @param adEnabled the flag to save the state of the ad activation or not.
     */
    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }

    /**
     * The value becomes the "adcontent_id" argument of ad fragments created after this call;
     * fragments already created keep the id they were built with.
     */
    public void setAdContentId(int currentPositionInList) {
        this.adContentId = currentPositionInList;
    }

    private Object instantiateAdItem(View container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // With container id 7 and position 2, the tag is "InSwipeFragment:7:2".
        String tag = buildFragmentTag(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // Both branches create a new fragment and add it under the same tag. The fragment found by
        // tag is kept only if creation throws in the first branch.
        if (fragment != null) {
            try {
                fragment = newFragment();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            transaction.add(container.getId(), fragment, buildFragmentTag(container.getId(), position));
        } else {
            try {
                fragment = newFragment();
                transaction.add(container.getId(), fragment, buildFragmentTag(container.getId(), position));
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Recorded so that isViewFromObject can match this fragment to its view.
        currentFragment = fragment;
        return fragment;
    }

    private Fragment newFragment() throws InstantiationException, IllegalAccessException {
        // The content id travels in the arguments bundle, which the FragmentManager keeps when it
        // recreates the fragment.
        InSwipeFragment fragment = InSwipeFragment.class.newInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("adcontent_id", adContentId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private static String buildFragmentTag(int viewId, long id) {
        return InSwipeFragment.getFragmentTag() + ":" + viewId + ":" + id;
    }
}
