/*
 * Onboarding wizard screen that runs in one of two layouts picked by a mode value. Layout A has a
 * page slider: a grid of top tags loaded in the background where the user picks favorites, a third
 * page held back until one is chosen, and a background that cross-fades and pans as the slider
 * scrolls. Layout B shows only account create/connect choices. Both hand account sign-in to
 * ConnectionManager and log open, quit and close events to Stats. A preferences flag marks the
 * wizard as pending from onCreate until finish(boolean), and a static list parks the earlier
 * favorites so finish() can put them back if none were picked.
 */
package com.solvarex.appygeekchina;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.ext.widget.DotsPageIndicator;
import android.ext.widget.ViewSlider;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.accounts.ConnectionManager;
import com.solvarex.appygeekchina.adapters.TagsGridAdapter;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.friends.FriendsManager;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.BaseTask;
import com.solvarex.appygeekchina.test.Test;

import java.util.ArrayList;
import java.util.Comparator;

public class WizardActivity
    extends BaseActivity
    implements ViewSlider.OnScrollChangedListener,
               ViewSlider.OnViewChangeListener,
               AdapterView.OnItemClickListener,
               ConnectionManager.Listener
{
    /**
     * Holds the favorites that existed before a fresh mode A run, so the grid starts empty. Being
     * static it survives activity recreation, which is why onCreateA fills it only when there is
     * no saved state.
     */
    private static final ArrayList<Tag> DEFAULTS = new ArrayList<Tag>();

    /**
     * 0 selects layout A; any other value selects layout B, with connect(boolean) then using the
     * "MR" provider.
     */
    private int m_mode;

    /**
     * The third slider page while lock() has taken it out; null means the slider holds all its
     * pages.
     */
    private View m_page = null;

    /**
     * Also returned from onRetainInstanceState, so a recreated activity reuses the same drawable
     * and its layers.
     */
    private SliderDrawable m_background;

    /**
     * When set, onCreateA shows these tags again instead of starting another load.
     */
    private ArrayList<Tag> m_results;

    private ConnectionManager m_manager;

    /**
     * Furthest page index reached; Stats receives it plus one, the number of pages seen.
     */
    private int m_maxIndex = 0;

    /**
     * Set once the warning toast has shown for the current drag past the last page; cleared when
     * the drag comes back, so each overscroll warns once.
     */
    private boolean m_warning = false;

    /**
     * True when this is not the first session or the activity was recreated; sent to
     * Stats.onOpenWizard.
     */
    private boolean m_returning;

    @Override
    protected void onCreate(Bundle state, Object[] args)
    {
        // mode: A, B
        m_mode = (args.length > 0 ? ((Integer) args[0]) : -1);
        // A value of -1 means no argument was given, so the mode comes from Test.getType: 2 gives
        // layout A, while 0 and every other value give layout B.
        if(m_mode == -1)
        {
            int type = Test.getType(this);
            switch(type)
            {
            case 0:
                m_mode = 1;
                break;

            case 2:
                m_mode = 0;
                break;

            default:
                m_mode = 1;
                break;
            }
        }

        if(m_mode == 0) onCreateA(state);
        else            onCreateB(state);

        // Marks the wizard as in progress; onPause reads this to log a quit, and finish(boolean)
        // clears it.
        setPending(this, true);
        m_returning = (getSessionCount() > 1) || (state != null);
    }

    private void onCreateA(Bundle state)
    {
        setContentView(R.layout.wizard_a);
        int currentIndex = 0;

        if(state != null)
        {
            // Restores the slider page saved by onSaveInstanceState.
            currentIndex = state.getInt("currentIndex");
        }

        findViewById(R.id.start).setOnClickListener(this);
        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.later).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);

        View sponsor = findViewById(R.id.sponsor);
        sponsor.setVisibility(isRainbow() ? View.VISIBLE : View.GONE);

        updateBackground();

        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        slider.setPageIndicator((DotsPageIndicator) findViewById(R.id.dots));
        slider.setOnViewChangeListener(this);
        slider.setOnScrollChangedListener(this);
        slider.setCurrentView(currentIndex);

        Button done = (Button) findViewById(R.id.done);
        done.setText(getString(R.string.wizard_continue));

        updateChooser();

        // Loads top tags when none are held; otherwise rebuilds the grid from the stored list.
        if(m_results == null) loadResults();
        else                  setResults(m_results);

        // Only on a fresh start, the existing favorites move into DEFAULTS and are cleared. Doing
        // this after recreation would move the user's new picks as well.
        if(state == null)
        {
            DEFAULTS.addAll(getFavorites());
            getFavorites().clear();
        }

        // With no favorite chosen, the third page is removed straight away.
        if(!validate()) lock();
    }

    private void onCreateB(Bundle state)
    {
        setContentView(R.layout.wizard_b);

        findViewById(R.id.create).setOnClickListener(this);
        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.later).setOnClickListener(this);

        updateBackground();
        updateChooser();
    }

    @Override
    protected void onPause()
    {
        // A pause while connecting is not counted as quitting. A pause after finish(boolean) is
        // not counted either, because that call clears the pending flag first.
        if(!isConnecting() && isPending(this))
        {
            Stats.onCloseWizard(m_maxIndex + 1, 0, "Quit");
        }
        super.onPause();
    }

    @Override
    protected void onResume(boolean restart)
    {
        super.onResume(restart);

        if(!isConnecting())
        {
            // Skipped while connecting, so coming back from a sign-in flow does not log a second
            // open.
            Stats.onOpenWizard(m_mode, m_returning || restart);
        }
    }

    private void updateBackground()
    {
        try
        {
            // Builds the drawable only when none was retained. Mode A gets three images, one per
            // slider page; mode B gets one.
            m_background = (SliderDrawable) getRetainedInstanceState();
            if(m_background == null)
            {
                if(m_mode == 0)
                {
                    m_background = new SliderDrawable(new Drawable[] {
                        ResourcesUtils.getDrawable(this, "img1.jpg"),
                        ResourcesUtils.getDrawable(this, "img3.jpg"),
                        ResourcesUtils.getDrawable(this, "img2.jpg")
                    });
                }
                else
                {
                    m_background = new SliderDrawable(new Drawable[] {
                        ResourcesUtils.getDrawable(this, "img1.jpg")
                    });
                }
            }
            // Offset 0 shows the first layer fully and hides the others.
            m_background.setOffset(0);
            // A translucent black layer drawn over the images darkens them behind the page
            // content.
            setWindowBackground(new LayerDrawable(new Drawable[] {
                m_background,
                new ColorDrawable(0xbf000000)
            }));
        }
        catch(Throwable t) {}
    }

    private void loadResults()
    {
        // The fetched tags come back through publishProgress and are applied only if the activity
        // still exists. This avoids touching views of a destroyed activity.
        new BaseTask<ArrayList<Tag>>(this)
        {
            @Override
            protected void doInBackground() throws Exception
            {
                ArrayList<Tag> tags = API.getTopTags(WizardActivity.this, 7);
                publishProgress(tags);
            }

            @Override
            protected void onProgressUpdate(ArrayList<Tag> tags)
            {
                if(!isDestroyed())
                {
                    m_results = tags;
                    setResults(tags);
                }
            }
        }
        .execute();
    }

    /**
     * Grid layout follows the adapter: its column count and width, and one spacing value used for
     * both gaps and padding.
     */
    private void setResults(ArrayList<Tag> tags)
    {
        GridView results = (GridView) findViewById(R.id.results);
        TagsAdapter adapter = new TagsAdapter(this, tags, null);
        int spacing = adapter.getSpacing();
        results.setAdapter(adapter);
        results.setNumColumns(adapter.getNumColumns());
        results.setColumnWidth(adapter.getColumnWidth());
        results.setHorizontalSpacing(spacing);
        results.setVerticalSpacing(spacing);
        results.setPadding(spacing, spacing, spacing, spacing);
        results.setOnItemClickListener(this);
    }

    private String getQuantityString(Tag tag, int quantity)
    {
        // Picks the plural set by tag kind: photos, videos, otherwise news.
        int resourceId = R.plurals.news;
        if(tag.isPhotos()) resourceId  = R.plurals.photos;
        else if(tag.isVideos()) resourceId = R.plurals.videos;
        return ResourcesUtils.getQuantityString(this, resourceId, quantity);
    }

    private void updateChooser()
    {
        // One shared click listener reads the provider name back from each button's tag. Twitter
        // is always left out, and "MR" is left out in mode 1, where connect(boolean) already uses
        // it.
        m_manager = new ConnectionManager(this, this);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String provider = (String) view.getTag();
                m_manager.connect(provider, true);
            }
        };

        ViewGroup chooser = (ViewGroup) findViewById(R.id.chooser);
        for(String provider : m_manager.getAvailableProviders())
        {
            if((m_mode == 1) && provider.equals("MR"))     continue;
            if(provider.equals("Twitter")) continue;

            View button = m_manager.getButton(provider);
            button.setOnClickListener(listener);
            button.setTag(provider);

            chooser.addView(button);
        }
    }

    private void connect(boolean create)
    {
        // Mode 1 always signs in through "MR"; mode 0 passes a null provider to the manager.
        if(m_mode == 1) m_manager.connect("MR", create);
        else            m_manager.connect(null, create);
    }

    private boolean isConnecting()
    {
        // Null-safe because m_manager is set only when updateChooser runs.
        return (m_manager != null) ? m_manager.isConnecting() : false;
    }

    @Override
    public void onConnect(Account account, final boolean create)
    {
        // Friends are sent before moving on. Signing in to an existing account ends the wizard as
        // a connect; creating an account advances to the next page.
        sendFriends(account.provider, new Runnable()
        {
            @Override
            public void run()
            {
                if(!create) finish(true);
                else        swipe();
            }
        });
    }

    @Override
    public void onUpdate(boolean updated)
    {
    }

    @Override
    public void onDisconnect()
    {
    }

    @Override
    public void onError(Throwable t)
    {
        Log.e(t);
        showErrorMessage(t.getMessage(), false);
    }

    @Override
    public void onCancel()
    {
    }

    private void sendFriends(String provider, final Runnable next)
    {
        // "MR" skips the friends upload. Success, failure and cancel all run next, so the wizard
        // continues whatever the upload does.
        if(provider.equals("MR")) next.run();
        else
        {
            FriendsManager manager = new FriendsManager(this);
            manager.sendFriends(provider, new FriendsManager.SendFriendsListener()
            {
                @Override
                public void onSuccess()
                {
                    next.run();
                }

                @Override
                public void onFailure(Throwable t)
                {
                    Log.e(t);
                    next.run();
                }

                @Override
                public void onCancel()
                {
                    next.run();
                }
            });
        }
    }

    private void setCurrentPage(int index)
    {
        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        // Only layout A has a slider. In layout B these helpers give page 0 and max page 0, so
        // swipe() finishes at once.
        if(slider != null) slider.setCurrentView(index, true);
    }

    private int getCurrentPage()
    {
        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        return (slider != null) ? slider.getCurrentViewIndex() : 0;
    }

    private int getMaxPage()
    {
        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        // Shrinks while a page is locked out: three pages give a max index of 2, or 1 after
        // lock().
        return (slider != null) ? slider.getViewCount() - 1 : 0;
    }

    // Removes the last page until at least one favorite is chosen
    private void lock()
    {
        // The null check keeps a second call from removing another page. The current view is set
        // again so the slider settles within the new count.
        if(m_page == null)
        {
            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            m_page = slider.getChildAt(2);
            slider.removeView(m_page);
            slider.setCurrentView(slider.getCurrentViewIndex());
        }
    }

    private void unlock()
    {
        // Puts the saved page back at position 2, its original place, and then forgets it.
        if(m_page != null)
        {
            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            slider.addView(m_page, 2);
            slider.setCurrentView(slider.getCurrentViewIndex());
            m_page = null;
        }
    }

    @Override
    public void onViewChanged(int index)
    {
        if(index > m_maxIndex) m_maxIndex = index;
    }

    @Override
    public void onScrollChanged(int index, float offset)
    {
        // Only without favorites. With the third page removed, getMaxPage is 1, so a drag reaching
        // index 1 plus offset 0.3 gives 1.3 and shows the toast.
        if(!validate())
        {
            if(!m_warning && (index + offset > getMaxPage()))
            {
                warning();
                m_warning = true;
            }
            if(m_warning && (index + offset <= getMaxPage()))
            {
                m_warning = false;
            }
        }
        if(m_background != null)
        {
            // Clamped to the page range before fading. At index 0 and offset 0.4, layer 0 gets
            // alpha 153 and layer 1 gets alpha 102.
            float ofs = Math.min(Math.max(0, index + offset), getMaxPage());
            m_background.setOffset(ofs);
        }
    }

    private void setFavorite(Tag tag, boolean isFavorite)
    {
        if(isFavorite)
        {
            addFavorite(tag);
            Stats.onAddFavorite(tag);
        }
        else
        {
            removeFavorite(tag);
            Stats.onRemoveFavorite(tag);
        }
        // Each toggle rechecks the rule: the last page is present only while at least one favorite
        // exists.
        if(!validate()) lock();
        else            unlock();
    }

    private void swipe()
    {
        // On the last page, advancing ends the wizard without a connect.
        if(getCurrentPage() == getMaxPage()) finish(false);
        else                                 setCurrentPage(getCurrentPage() + 1);
    }

    private boolean validate()
    {
        return (getFavorites().size() != 0);
    }

    private void warning()
    {
        Toast toast = Toast.makeText(this, R.string.wizard_warning, Toast.LENGTH_SHORT);
        // Restyles the toast; the message view may be missing, so color and shadow change only
        // when it is found.
        toast.getView().setBackgroundResource(R.drawable.toast_background_inverse);

        TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
        if(text != null)
        {
            text.setTextColor(getResources().getColor(R.color.primary_text));
            text.setShadowLayer(0, 0, 0, 0);
        }

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    protected boolean onClick(int id)
    {
        switch(id)
        {
        case R.id.start:
            swipe();
            return true;

        case R.id.create:
            connect(true);
            return true;

        case R.id.connect:
            connect(false);
            return true;

        case R.id.later:
            swipe();
            return true;

        case R.id.done:
            // Without a favorite the Done button warns instead of advancing.
            if(!validate()) warning();
            else            swipe();
            return true;

        default:
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int position, long id)
    {
        // The new state is the opposite of what the check mark shows now. The cell is then
        // repopulated so the mark follows the change.
        Tag tag = (Tag) adapter.getItemAtPosition(position);
        CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
        setFavorite(tag, !check.isChecked());
        TagsAdapter tagsAdapter = (TagsAdapter) adapter.getAdapter();
        tagsAdapter.populateView(view, tag);
    }

    /**
     * Stored under "wizard" in the default preferences.
     */
    public static void setPending(Context context, boolean pending)
    {
        SharedPreferences preferences = Preferences.getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("wizard", pending);
        editor.apply();
    }

    public static boolean isPending(Context context)
    {
        SharedPreferences preferences = Preferences.getSharedPreferences(context);
        return preferences.getBoolean("wizard", false);
    }

    public static void setRequired(Context context, boolean required)
    {
        SharedPreferences preferences = Preferences.getSharedPreferences(context, SplashActivity.class);
        SharedPreferences.Editor editor = preferences.edit();
        // Not required stores the current time; required stores 0. isRequired reads 0 as required
        // unless Test.getType is 4.
        editor.putLong("time", !required ? System.currentTimeMillis() : 0);
        editor.apply();
    }

    public static boolean isRequired(Context context)
    {
        return Test.getType(context) != 4 &&
               Preferences.getSharedPreferences(context, SplashActivity.class).getLong("time", 0) == 0;
    }

    @Override
    protected Object onRetainInstanceState()
    {
        return m_background;
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        // Read back by onCreateA as "currentIndex".
        state.putInt("currentIndex", getCurrentPage());
        super.onSaveInstanceState(state);
    }

    private void finish(boolean connect)
    {
        // Cleared before anything else, so the pause that follows finishing does not log a "Quit".
        setPending(this, false);

        // Sets the "catalog" flag in HomeActivity preferences for mode A or after a sign-in.
        if((m_mode == 0) || connect)
        {
            SharedPreferences preferences = Preferences.getSharedPreferences(this, HomeActivity.class);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("catalog", true);
            editor.apply();
        }

        // Favorites are counted only for mode A without a connect. The action is "Sign In" after
        // connecting, otherwise "Register" if an account is connected, else "Later".
        int count = ((m_mode == 0) && !connect) ? getFavorites().size() : 0;
        String action = connect ? "Sign In" : AccountManager.isConnected(this) ? "Register" : "Later";
        Stats.onCloseWizard(m_maxIndex + 1, count, action);

        // Clearing the task leaves Home as the only screen after the wizard.
        startActivity(HomeActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
    }

    @Override
    public void finish()
    {
        // If mode A ends with no favorite chosen, the favorites parked at start are restored and
        // the static list emptied.
        if((m_mode == 0) && !validate())
        {
            getFavorites().addAll(DEFAULTS);
            DEFAULTS.clear();
        }
        resetFavorites(true);

        super.finish();
    }

    private class SliderDrawable
        extends LayerDrawable
    {
        private int m_dx;
        private int m_dy;
        private long m_time;

        public SliderDrawable(Drawable[] d)
        {
            super(d);
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom)
        {
            // Scales the image to fill the height with its aspect kept, and enlarges it if needed
            // to at least 1.2 times the width. A 600x1000 image in 600x1000 bounds gives d = 1.0,
            // so it grows to 720x1200, with m_dx = -120 and m_dy = -100 centering it vertically.
            int srcWidth = getIntrinsicWidth();
            int srcHeight = getIntrinsicHeight();
            int dstWidth = right - left;
            int dstHeight = bottom - top;

            srcWidth = srcWidth * dstHeight / srcHeight;
            srcHeight = dstHeight;
            float d = (float) srcWidth / dstWidth;
            if(d < 1.2f)
            {
                srcWidth = (int) (srcWidth * 1.2f / d);
                srcHeight = (int) (srcHeight * 1.2f / d);
            }
            m_dx = (dstWidth - srcWidth);
            m_dy = (dstHeight - srcHeight) / 2;
            // Restarts the pan timing each time the bounds change.
            m_time = System.currentTimeMillis();
            super.setBounds(left, top, left + srcWidth, top + srcHeight);
        }

        // Cross-fades the layers according to the page offset
        public void setOffset(float offset)
        {
            // Alpha falls off linearly with distance from the offset. Any layer one page or more
            // away is fully hidden.
            int l = getNumberOfLayers();
            for(int i = 0; i < l; i++)
            {
                Drawable d = getDrawable(i);
                float dist = Math.abs(offset - i);
                int alpha = (int) (255 * Math.min(Math.max(0, 1 - dist), 1));
                d.setAlpha(alpha);
            }
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas)
        {
            canvas.save();
            // Pans between 0 and m_dx along a sine wave with period 2 * |m_dx| / density / 10
            // seconds. With m_dx -750 and density 2.5 a full sweep takes 60 s. invalidateSelf on
            // each draw keeps the motion going.
            int time = (int) (System.currentTimeMillis() - m_time);
            float density = getResources().getDisplayMetrics().density;
            double ofs = (1 + Math.sin(-Math.PI * (time / 1000f / (m_dx / density / 10f)))) / 2;
            canvas.translate((int) (m_dx * ofs), m_dy);
            super.draw(canvas);
            invalidateSelf();
            canvas.restore();
        }
    }

    private class TagsAdapter
        extends TagsGridAdapter
    {
        public TagsAdapter(BaseActivity activity, ArrayList<Tag> tags, Comparator<Tag> comparator)
        {
            super(activity, null, (activity.isTablet() ? 1 : 0));

            setComparator(comparator);
            addAll(tags);
        }

        @Override
        protected void populateView(View view, Tag tag)
        {
            // Zeroed before the base rendering so no tag appears as new; the new_ marker is also
            // hidden below.
            tag.newCount = 0; // Hide "new" flag

            super.populateView(view, tag);

            ImageView flag = (ImageView) findViewById(view, R.id.flag);
            flag.setVisibility(tag.isRSS() ? View.VISIBLE : View.GONE);

            TextView count = (TextView) findViewById(view, R.id.count);
            // A tag with a count of 0 hides the label entirely.
            count.setText(getQuantityString(tag, tag.count));
            count.setVisibility((tag.count > 0) ? View.VISIBLE : View.GONE);

            View new_ = findViewById(view, R.id.new_);
            new_.setVisibility(View.GONE);

            CheckedTextView check = (CheckedTextView) findViewById(view, R.id.check);
            // onItemClick reads this mark to decide the toggle, so it must reflect the current
            // favorite state.
            check.setChecked(isFavorite(tag));
            check.setVisibility(View.VISIBLE);
        }
    }
}
