/*
 * Runs an account screen in five modes held in m_mode: 0 registration, 1 a profile with tabbed
 * lists, 2 account settings, 3 a follow-people browser with user search, and 4 a
 * profile-completion checklist. onCreate picks the mode and the shown account from the arguments
 * or a deep link. onResume reconciles them with the stored signed-in account, and updateLayout
 * then calls the setup method for the current mode. The tabbed modes share one logical list index,
 * m_index shifted by m_offset, across the tab strip, the ViewSlider pages, m_lists and m_loaded;
 * ProfileTask or FollowTask fills each list, and adapters pick a Populator per item to draw it. In
 * mode 1 a vertical touch handler slides the profile header away, and ConnectionManager and
 * FriendsManager callbacks close or refresh the screen after sign-in, updates and invitations.
 */
package com.solvarex.appygeekchina;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.net.HttpUtils;
import android.ext.net.NetworkUtils;
import android.ext.os.AsyncTask;
import android.ext.os.OnResultListener;
import android.ext.os.SimpleAsyncTask;
import android.ext.support.TintManager;
import android.ext.text.StringUtils;
import android.ext.text.format.DateUtils;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.ext.view.ViewUtils;
import android.ext.view.WindowUtils;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.Button;
import android.ext.widget.DotsPageIndicator;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ImageView_;
import android.ext.widget.ListView;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.TextViewUtils;
import android.ext.widget.ViewSlider;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.accounts.CompletionManager;
import com.solvarex.appygeekchina.accounts.ConnectionManager;
import com.solvarex.appygeekchina.accounts.ImagePicker;
import com.solvarex.appygeekchina.adapters.Utils;
import com.solvarex.appygeekchina.adapters.cards.CardSuggestedPeople;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Activity_;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.Items;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.friends.FriendsManager;
import com.solvarex.appygeekchina.friends.FriendsProvider;
import com.solvarex.appygeekchina.stats.Stats;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is its own listener for tab changes, text edits, slider touches, search result
 * clicks, editor actions, news updates and connection events, so each of those callbacks is
 * registered below by passing this.
 */
public class AccountActivity extends BaseActivity implements SliderTabStrip.OnTabChangeListener, TextWatcher, View.OnTouchListener, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, BaseActivity.NewsObserver, ConnectionManager.Listener
{
    /**
     * Created only in onCreate(Object[]); for a deep link that happens after the session starts,
     * so until then it is null and onResume skips all work.
     */
    private ConnectionManager m_connect;
    /**
     * The one runnable currently scheduled through _postDelayed, kept so that a newer request or
     * onDestroy can cancel it.
     */
    private Runnable m_lastMessage;
    /**
     * m_mode is 0 to 4 as dispatched in updateLayout. m_index is the logical list position, 0 to
     * 3. m_offset is 1 when the experts tab is hidden, so the visible tab position is always
     * m_index - m_offset.
     */
    private int m_mode, m_index, m_offset;
    /**
     * ME is the signed-in account read from AccountManager and is null when nobody is signed in.
     * m_account is the account being shown; when viewing oneself in modes 0 to 2, onResume points
     * it back at ME.
     */
    private Account ME, m_account;
    /**
     * Set when an update is requested, so that onError can tell a failed update from other
     * connection errors and choose between re-laying out and finishing.
     */
    private boolean m_update = false;
    /**
     * True while the search field replaces the title in mode 3; it changes what the action button
     * and the back key do.
     */
    private boolean m_search = false;
    /**
     * Last search text that reached the threshold; loadResults uses it to drop results that arrive
     * for an older query.
     */
    private String m_text;
    /**
     * Non-null only while the shared loading dialog is showing, which keeps showProgress from
     * stacking a second dialog.
     */
    private ProgressDialog m_progress;
    private FriendsManager m_friends;
    /**
     * Indexed by logical position rather than tab position, so with m_offset 1 slot 0 is never
     * filled and loadData can index it with m_index directly.
     */
    private ListView[] m_lists = new ListView[4];

    @Override
    protected void onCreate(final Bundle state, Object[] args)
    {
        // ME is read first so the deep-link switch below can use isConnected() to choose between
        // settings and registration.
        ME = AccountManager.getAccount(this);

        // A deep link is turned into the same argument array a normal start would carry, and the
        // real setup waits until the session is ready.
        if(getIntent().getData() != null)
        {
            String uri = getIntent().getData().toString();
            String host = Uri.parse(uri).getHost();

            // Each known host maps to the args of one mode. An unknown host leaves args as passed.
            // For example, a profile link with id and tab=2 becomes {Account(id, "", ""), 2}.
            switch(host)
            {
                case "account":
                    // The account link opens settings (mode 2) when signed in and the registration
                    // screen (mode 0) otherwise.
                    args = new Object[]{isConnected() ? 2 : 0};
                    break;

                case "profile":
                    String id = HttpUtils.getQueryParameter(uri, "id", null);
                    int tab = HttpUtils.getQueryParameter(uri, "tab", 0);

                    // Without an id the profile link keeps the incoming args, so the screen falls
                    // back to the default mode chosen in onCreate(Object[]).
                    if(id != null)
                    {
                        // Only the id is known here; updateAccount later replaces this account
                        // with the one returned by API.getAccount.
                        args = new Object[]{new Account(id, "", ""), tab};
                    }

                    break;

                case "follow-people":
                    tab = HttpUtils.getQueryParameter(uri, "tab", 0);
                    // Follow-people opens mode 3 at the requested tab, which onCreate(Object[])
                    // later clamps to at least m_offset.
                    args = new Object[]{3, tab};
                    break;

                case "complete-profile":
                    args = new Object[]{4};
                    break;
            }

            // args was reassigned above, so a final copy is taken for the anonymous runnable to
            // capture.
            final Object[] _args = args;

            // Setup is deferred until SplashActivity starts the session. The callback builds the
            // screen and then calls onResume(false) itself so that the layout, stats and account
            // refresh run once m_connect exists.
            SplashActivity.startSession(this, new Runnable()
            {
                @Override
                public void run()
                {
                    onCreate(_args);
                    onResume(false);
                }
            }, getSource());

            // The progress layout fills the window while the session is being started.
            setContentView(R.layout.progress);
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }
        else
        {
            onCreate(args);
        }
    }

    private void onCreate(Object[] args)
    {
        // An Account as the first argument opens that account's profile (mode 1), with an optional
        // second argument giving the tab.
        if(args.length > 0 && args[0] instanceof Account)//Account
        {
            m_account = (Account) args[0];
            m_mode = 1;
            m_index = args.length > 1 ? (Integer) args[1] : 0;
        }
        else
        {
            m_account = ME;
            // Otherwise the first argument is the mode. With no arguments the screen shows one's
            // own profile when signed in and registration otherwise; the second argument, if any,
            // is the tab.
            m_mode = args.length > 0 ? (Integer) args[0] : isConnected() ? 1 : 0;
            m_index = args.length > 1 ? (Integer) args[1] : 0;
        }

        // The experts tab is dropped in mode 3 when the API setting is non-zero. For example, with
        // an offset of 1, m_index 0 is raised to 1 and the first visible tab is top users.
        m_offset = (m_mode == 3 && API.getInt("no_experts") != 0) ? 1 : 0;

        // Keeps m_index from pointing at the hidden experts list.
        if(m_index < m_offset)
        {
            m_index = m_offset;
        }

        // Settings starts with the keyboard hidden and resizes the window for it; every other mode
        // leaves the keyboard state unspecified and pans instead.
        int state = m_mode == 2 ? WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN : WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
        getWindow().setSoftInputMode(state | (m_mode == 2 ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));

        // Night mode switches to the black theme unless the screen is shown as a dialog.
        if(!isDialog() && isNightMode())
        {
            setTheme(R.style.Theme_Black_NoActionBar);
        }

        m_connect = new ConnectionManager(this, this);
        m_friends = new FriendsManager(this);

        // Entering the follow-people screen pushes the friend lists of already connected providers
        // in the background, so suggestions can include them.
        if(m_mode == 3)
        {
            updateFriends();
        }

        // Registered so onNewsUpdated can refresh activity rows; it is unregistered in onDestroy.
        registerNewsObserver(this);
    }

    @Override
    protected void onResume(boolean restart)
    {
        super.onResume(restart);

        // m_connect is null while a deep-link session is still starting; the session callback
        // calls this method again later.
        if(m_connect != null)
        {
            // Stats are not logged while a sign-in is in progress. Mode 3 logs nothing here
            // because onTabChanged logs each tab.
            if(!isConnecting())
            {
                switch(m_mode)
                {
                    default:
                        Stats.onOpenAccount("account", ME, 0);
                        break;

                    case 1:
                        Stats.onOpenAccount("profile", m_account, m_index);
                        break;

                    case 3:
                        break;

                    case 4:
                        Stats.onOpenAccount("complete-profile", null, 0);
                        break;
                }
            }

            boolean connected = isConnected();

            // isConnected() still reflects the old ME, while AccountManager reports the stored
            // state. A mismatch means sign-in changed since the last refresh, so every list is
            // marked for reloading.
            if(AccountManager.isConnected(this) != connected)
            {
                resetAllData();
            }

            // Taken before ME is re-read, so it tells whether the previously signed-in account was
            // on screen.
            boolean me = isMe();

            ME = AccountManager.getAccount(this);

            // When the own account was shown in modes 0 to 2, the screen follows the new ME. After
            // a sign-out, m_account becomes null and the mode drops to 0, so registration is shown
            // instead.
            if(m_mode <= 2 && me)
            {
                m_account = ME;

                if(!isConnected())
                {
                    m_mode = 0;
                }
            }

            // Profiles are fetched again on every resume. updateLayout below shows the cached data
            // now, and updateAccount lays out again when the fresh account arrives.
            if(m_mode == 1)
            {
                updateAccount();
            }

            updateLayout();
        }
    }

    @Override
    protected void onDestroy()
    {
        unregisterNewsObserver(this);

        // Cancels any pending debounced search so it cannot run after the activity is gone.
        _postDelayed(null, 0);

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Re-running the mode setup lets sizes that depend on the window, such as the header
        // offset, be recomputed.
        updateLayout();
    }

    //region Account

    private void updateAccount()
    {
        // Fetches the shown account in the background and publishes it back on the UI through
        // onProgressUpdate.
        new AsyncTask<Account>(this)
        {
            @Override
            protected void doInBackground() throws Exception
            {
                // The own account is synchronised through API.syncAccount; any other account is
                // simply read with API.getAccount.
                publishProgress(isMe() ? API.syncAccount(AccountActivity.this, m_account) : API.getAccount(AccountActivity.this, m_account));
            }

            @Override
            protected void onProgressUpdate(Account account)
            {
                // The result may arrive after the activity is destroyed, in which case it is
                // dropped.
                if(!AccountActivity.this.isDestroyed())
                {
                    if(isMe())
                    {
                        // Only these fields are copied into ME, so the rest of the stored account
                        // keeps its local values; the merged ME is then persisted and reported to
                        // Stats.
                        ME.description = account.description;
                        ME.icon = account.icon;
                        ME.ranking = account.ranking;
                        ME.rank = account.rank;
                        ME.followings = account.followings;
                        ME.followers = account.followers;
                        ME.nbActivities = account.nbActivities;

                        AccountManager.setAccount(AccountActivity.this, ME);
                        Stats.onSyncAccount(account, false);
                    }

                    // m_account becomes the returned object, so for one's own profile it is no
                    // longer the same instance as ME until onResume sets it back.
                    m_account = account;

                    updateLayout();
                }
            }
        }.execute();
    }

    private boolean isConnecting()
    {
        // Reports false before m_connect exists, which lets onResume log stats when the deferred
        // setup finally runs.
        return m_connect != null && m_connect.isConnecting();
    }

    private boolean isConnected()
    {
        // Based on the cached ME field, which is refreshed only in onResume, onCreate and the
        // friends cancel path, not on AccountManager directly.
        return ME != null;
    }

    private boolean isMe()
    {
        return isMe(m_account);
    }

    private boolean isMe(Account account)
    {
        // Accounts are matched by id, so the stub built from a deep link counts as the user's own
        // account when its id matches ME.
        return ME != null && account != null && ME.id.equals(account.id);
    }

    private boolean isExpert()
    {
        // Dereferences ME, so callers must first know a user is signed in, as FollowTask and
        // setupTabs do through isConnected() or isMe().
        return ME.expert();
    }

    private boolean isPrivate()
    {
        return ME.private_();
    }

    //endregion

    //region UI

    private void updateLayout()
    {
        // These asserts record the expected account for each mode and run only when assertions are
        // enabled.
        if(m_mode == 1)
        {
            assert m_account != null;
        }

        switch(m_mode)
        {
            case 2:
                assert m_account == ME && ME != null;
                break;

            case 0:
                assert m_account == null && ME == null;
                break;
        }

        // The custom action bar only exists once a content view has been set. When it exists, each
        // setup method keeps the current layout and just refreshes its contents instead of
        // inflating again.
        boolean slide = findViewById(R.id.action_bar_) != null;

        switch(m_mode)
        {
            case 2:
                setupSettings(slide);
                break;

            case 0:
                setupRegister();
                break;

            case 1:
                setupProfile(slide);
                break;

            case 3:
                setupFollow(slide);
                break;

            case 4:
                setupComplete(slide);
                break;
        }
    }

    @Override
    public void setContentView(int layout, int width, int height, boolean title)
    {
        // The status bar colour follows the light or inverse title colour before the layout is
        // installed.
        setStatusBarColor(getResources().getColor(!isBlack() ? R.color.title_status : R.color.title_status_inverse));

        // In a dialog only settings keeps the title argument and then hides the action bar; other
        // modes show the title in the action bar and wire the up button to onClick.
        if(isDialog())
        {
            super.setContentView(layout, width, height, m_mode == 2 ? title : false);

            if(m_mode == 2)
            {
                findViewById(R.id.action_bar_).setVisibility(View.GONE);
            }
            else
            {
                setActionBarTitle(getTitle().toString());
                findViewById(R.id.home_as_up).setOnClickListener(this);
            }
        }
        else
        {
            super.setContentView(layout, width, height, title);

            // Below API 21 a content overlay as tall as the action bar is added for every mode
            // except registration; the profile and follow setups later move its top margin.
            if(m_mode != 0 && API_LEVEL < 21)
            {
                WindowUtils.addContentOverlay(this, getActionBarHeight());
            }
        }
    }

    @Override
    public int getWindowWidth()
    {
        // As a dialog, widths are taken from the dialog rectangle so that image sizes computed
        // from getWindowWidth match the visible area.
        return isDialog() ? getDialogRect().width() : super.getWindowWidth();
    }

    private void setupRegister()
    {
        // Registration always uses a black theme, as a dialog or as a full screen.
        if(!isDialog())
        {
            setTheme(R.style.Theme_Black_NoActionBar);
        }
        else
        {
            setTheme(R.style.Theme_Black_Dialog);
        }

        setTitle(getString(R.string.account_title, getAppName()));

        //region Layout

        setContentView(R.layout.account_register);

        ((ViewGroup) findViewById(R.id.action_bar_)).setBackgroundDrawable(null);

        // The dots indicator tracks the slider pages of the registration carousel.
        final ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        slider.setPageIndicator((DotsPageIndicator) findViewById(R.id.dots));
        final View content = findViewById(R.id.scroll);

        // The social.jpg layer is optional; if it cannot be loaded the exception is ignored, and
        // the finally block still passes the background to updateBackground.
        try
        {
            ((LayerDrawable) content.getBackground()).setDrawableByLayerId(R.id.centerCrop, ResourcesUtils.getDrawable(this, "social.jpg"));
        }
        catch(Throwable t)
        { /* Ignore, social.jpg may not be available */ }
        finally
        {
            updateBackground(content.getBackground());
        }

        // Layer 0 of the background is expected to be a CenterDrawable, which the scroll listener
        // moves.
        final CenterDrawable background = (CenterDrawable) ((LayerDrawable) content.getBackground()).getDrawable(0);

        slider.setOnScrollChangedListener(new ViewSlider.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged(int x, float offset)
            {
                // Maps the slider position to a fraction from 0 to 1 across all pages. For
                // example, with 3 pages, halfway between page 1 and 2 gives (1 + 0.5) / 2 = 0.75,
                // so the background centre moves three quarters across.
                float ofs = ((float) x + offset) / (slider.getViewCount() - 1);
                background.setCenter(ofs, 0);
            }
        });

        slider.notifyViewChanged();

        //endregion

        //region Setup

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each provider button carries its provider name as its tag, set in the loop
                // below.
                String provider = (String) v.getTag();
                m_connect.connect(provider, true);
            }
        };

        ViewGroup chooser = (ViewGroup) findViewById(R.id.chooser);

        // One button is added per available provider except "MR", which is reached through the
        // create and connect buttons handled in onClick(int).
        for(String provider : m_connect.getAvailableProviders())
        {
            if(!provider.equals("MR"))
            {
                View button = m_connect.getButton(provider);
                button.setOnClickListener(listener);
                button.setTag(provider);
                chooser.addView(button);
            }
        }

        // Both buttons go through onClick(int), which calls m_connect.connect("MR", ...) with true
        // for create and false for connect.
        findViewById(R.id.create).setOnClickListener(this);
        findViewById(R.id.connect).setOnClickListener(this);

        //endregion
    }

    private void setupProfile(boolean slide)
    {
        // With the layout already in place, only the action bar title and the header contents are
        // refreshed.
        if(slide)
        {
            //region Layout

            setActionBarTitle(m_account.name());

            //endregion

            //region Setup

            updateProfile();

            //endregion
        }
        else
        {
            //region Layout

            setTitle(m_account.name());

            // The profile layout is inflated with a full-height content area and a title.
            setContentView(R.layout.account_profile, -3, ViewGroup.LayoutParams.MATCH_PARENT, true);

            // Below API 21 the overlay starts at the bottom of the profile header; getHeight
            // measures the header if it has not been laid out yet.
            if(!isDialog() && API_LEVEL < 21)
            {
                View overlay = WindowUtils.getContentOverlay(this);
                ViewUtils.setMargins(overlay, 0, getHeight(findViewById(R.id.profile)), 0, 0);
            }

            // The edit button appears only on one's own profile, and the overflow menu only on
            // other people's.
            setActionBarButton(R.id.action, R.string.options_settings, R.drawable.ic_btn_edit);
            setActionBarButtonVisibility(R.id.action, isMe());
            findViewById(R.id.overflow).setOnClickListener(this);
            setActionBarButtonVisibility(R.id.overflow, !isMe());

            //endregion

            //region Setup

            updateProfile();

            //endregion
        }
    }

    private void updateProfile()
    {
        //region Header

        View view = findViewById(R.id.profile);

        //Icon

        ImageView_ icon = (ImageView_) view.findViewById(R.id.icon);
        Utils.setImageBitmap(icon, m_account, dip(25), true);

        //Name

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(m_account.name());

        //Description

        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(m_account.description);
        // Posted so it runs after the new description is laid out. onScrollChanged(0, 0) with no
        // drag in progress re-applies the current header offset using the updated header height.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                onScrollChanged(0, 0);
            }
        });

        //Ranking

        TextView ranking = (TextView) view.findViewById(R.id.ranking);
        ranking.setText(m_account.ranking());
        // The icon drawable at index 2 of the ranking text gets the text colour.
        TextViewUtils.setColorFilter(ranking, 2, ranking.getCurrentTextColor());
        // The ranking is hidden for private accounts and for a ranking of 0 or less.
        ranking.setVisibility(!m_account.private_() && m_account.ranking > 0 ? View.VISIBLE : View.GONE);
        ranking.setOnClickListener(this);

        //Rank

        TextView rank = (TextView) view.findViewById(R.id.rank);
        // The " - " separator is appended only when the ranking text follows it.
        rank.setText(m_account.rank() + (ranking.getVisibility() == View.VISIBLE ? " - " : ""));

        //Follow

        Button follow = (Button) view.findViewById(R.id.follow);
        // One's own profile shows a follow-people shortcut; for others the button shows either the
        // following or the follow state.
        follow.setImageResource(isMe() ? R.drawable.ic_btn_follow_people : isFollowing(m_account) ? R.drawable.ic_btn_following : R.drawable.ic_btn_follow);
        follow.setText(isMe() ? R.string.account_follow_people : isFollowing(m_account) ? R.string.account_following : R.string.account_follow);
        // An account already followed gets the primary text colour; the follow action and the
        // own-profile shortcut get the accent colour.
        follow.setTextColor(!isMe() && isFollowing(m_account) ? ResourcesUtils.getColorStateList(this, android.R.attr.textColorPrimary).getDefaultColor() : ResourcesUtils.getColor(this, R.attr.colorAccent));
        follow.setOnClickListener(this);

        //endregion

        setupTabs();
    }

    private void setupSettings(boolean slide)
    {
        // Settings is built only when the layout is absent. Later calls to updateLayout, such as
        // from onResume or onConfigurationChanged, leave the form and any edits untouched.
        if(!slide)
        {
            //region Layout

            setTitle(getString(R.string.account_title, getAppName()));

            setContentView(R.layout.account_settings);

            //endregion

            //region Setup

            setupIcon(m_account.icon);

            // ConnectionManager fills the settings form inside the content view; onClick(int)
            // later passes the same view to m_connect.update.
            m_connect.setup(getContentView());

            // Outside a dialog, the action bar done button takes over from the in-layout update
            // button, and the disconnect button shrinks to its content width instead of sharing
            // the row.
            if(!isDialog())
            {
                setActionBarButton(R.id.action, R.string.account_update, R.drawable.ic_btn_done);
                setActionBarButtonVisibility(R.id.action, true);

                findViewById(R.id.update).setVisibility(View.GONE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.disconnect).getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.weight = 0;
            }

            findViewById(R.id.icon).setOnClickListener(this);
            findViewById(R.id.update).setOnClickListener(this);
            findViewById(R.id.disconnect).setOnClickListener(this);

            //endregion
        }
    }

    private void setupIcon(String url)
    {
        ImageView_ icon = (ImageView_) findViewById(R.id.icon);
        icon.setBackgroundColor(0xFF808080);
        // The image is requested at the icon's diameter, twice its radius, in both dimensions.
        int size = icon.getRadius() * 2;
        ImageViewUtils.setImageBitmap(icon, API.getImageUrl(this, url, size, size, 18));
        // A grey background and a lighting filter darken the icon, whether it is a server image or
        // a local file preview.
        icon.setColorFilter(new LightingColorFilter(0xC0C0C0, 0));
    }

    private void setupFollow(boolean slide)
    {
        // On refresh the tabs are rebuilt and any open search drop-down is closed.
        if(slide)
        {
            //region Setup

            setupTabs();
            dismissDropDown();

            //endregion
        }
        else
        {
            //region Layout

            setTitle(getString(R.string.account_follow_title));

            setContentView(R.layout.account_follow, -3, ViewGroup.LayoutParams.MATCH_PARENT, true);

            // Below API 21 the overlay starts under both the action bar and the tab strip.
            if(!isDialog() && API_LEVEL < 21)
            {
                View overlay = WindowUtils.getContentOverlay(this);
                ViewUtils.setMargins(overlay, 0, getActionBarHeight() + getTabsBarHeight(), 0, 0);
            }

            // The action button opens search here; onClick(int) toggles it between search and
            // close.
            setActionBarButton(R.id.action, R.string.options_search_user, R.drawable.ic_btn_search);
            setActionBarButtonVisibility(R.id.action, true);

            //endregion

            //region Setup

            setupTabs();
            dismissDropDown();

            //endregion
        }
    }

    private void setupComplete(boolean slide)
    {
        // Whether or not the layout was just inflated, the card list is rebuilt.
        if(slide)
        {
            //region Setup

            setupCards();

            //endregion
        }
        else
        {
            //region Layout

            setTitle(getString(R.string.account_complete_title));

            setContentView(R.layout.account_complete);

            //endregion

            //region Setup

            setupCards();

            //endregion
        }
    }

    private void setupCards()
    {
        //region List

        ListView list = (ListView) findViewById(R.id.list);

        // The adapter is created once and kept on the list, so later calls only refill it.
        CardAdapter adapter = (CardAdapter) list.getAdapter();

        if(adapter == null)
        {
            adapter = new CardAdapter(this);
            list.setAdapter(adapter);
            list.setOnItemClickListener(adapter);
        }

        // The list is rebuilt as the PROGRESS summary card followed by step cards 0 to 4, the ids
        // CardCompletePopulator handles.
        adapter.clear();
        adapter.add(Card.PROGRESS);

        for(int i = 0; i < 5; i++)
        {
            adapter.add(new Card(i));
        }

        // The list is filled at once, so the progress view is hidden directly.
        findViewById(R.id.progress).setVisibility(View.GONE);

        //endregion
    }

    private void setupTabs()
    {
        // The tabs are removed and added again each time, so labels and counts follow the current
        // m_account.
        final SliderTabStrip tabs = (SliderTabStrip) getTabsBar();
        tabs.setScrollable(true);
        tabs.removeAllTabs();

        // The profile tabs are activities, followers, followings and tags, in that logical order;
        // m_offset is always 0 outside mode 3, so the activities tab is always added here.
        if(m_mode == 1)
        {
            if(m_offset == 0)
            {
                tabs.addTextTab(getQuantityString(R.plurals.activities, m_account.nbActivities));
            }

            // On one's own profile, followers and followings are hidden when the account is
            // private. For such a user only the activities tab remains.
            if(!isMe() || !isPrivate())
            {
                tabs.addTextTab(getQuantityString(R.plurals.followers, m_account.followers.length));
                tabs.addTextTab(getQuantityString(R.plurals.followings, m_account.followings.length));
            }

            // The tags tab is shown only for other people; for them all four tabs exist, so tab
            // positions match ProfileTask indexes.
            if(!isMe())
            {
                tabs.addTextTab(getQuantityString(R.plurals.tags, m_account.tags.length));
            }
        }
        else
        {
            // The experts tab is left out when m_offset is 1, so that the remaining tabs map to
            // logical positions 1 and 2.
            if(m_offset == 0)
            {
                tabs.addTextTab(getString(R.string.tab_experts));
            }

            tabs.addTextTab(getString(R.string.tab_top_users));
            tabs.addTextTab(getString(R.string.tab_suggested));
        }

        // The index is reset when the tab it points to is not present. For example, a deep link
        // asking for tab 2 on one's own private profile, which has one tab, falls back to m_index
        // 0.
        if(m_index - m_offset >= tabs.getTabCount())
        {
            m_index = m_offset;
        }

        // The slider pages are matched to the tab count before the tab is selected, so the
        // selected page already exists.
        setupSlider(tabs);

        tabs.setOnTabChangeListener(this);
        tabs.setCurrentTab(m_index - m_offset);

        // loadData only starts a task when this position has not been loaded yet.
        loadData(m_index);
    }

    @Override
    public void onTabChanged(int position)
    {
        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        // The slider page follows the tab strip; the reverse direction is wired in setupSlider.
        slider.setCurrentView(position, true);

        // Converts the tab position back to the logical index. For example, with m_offset 1, tab 0
        // becomes m_index 1, the top users list.
        m_index = m_offset + position;

        loadData(m_index);

        // In mode 3 each tab switch is logged, and onResume logs nothing for that mode.
        if(m_mode == 3)
        {
            Stats.onOpenAccount("follow-people", null, m_index);
        }
    }

    private String getQuantityString(int id, int number)
    {
        return ResourcesUtils.getQuantityString(this, id, number);
    }

    private void setupSlider(final SliderTabStrip tabs)
    {
        //region Layout

        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);

        // Pages are inflated or removed at the end so there is exactly one account_list page per
        // tab.
        while(slider.getViewCount() < tabs.getTabCount())
        {
            getLayoutInflater().inflate(R.layout.account_list, slider, true);
        }

        while(slider.getViewCount() > tabs.getTabCount())
        {
            slider.removeViewAt(slider.getViewCount() - 1);
        }

        //endregion

        //region Setup

        for(int i = 0; i < slider.getViewCount(); i++)
        {
            View view = slider.getViewAt(i);
            ListView list = (ListView) view.findViewById(R.id.list);
            // Lists are stored by logical position so that loadData and onScrollChanged can index
            // them with m_index.
            m_lists[m_offset + i] = list;

            // A page keeps its adapter across calls; an existing one is only notified so its rows
            // redraw with current state.
            BaseAdapter adapter = (BaseAdapter) list.getAdapter();

            if(adapter == null)
            {
                adapter = getAdapter(m_offset + i);
                list.setAdapter(adapter);
                list.setOnItemClickListener(adapter);

                // Only profiles attach the header-sliding touch handler and set the header
                // position and slider padding for the first time.
                if(m_mode == 1)
                {
                    slider.setOnTouchListener(this);
                    onScrollChanged(0, 0);
                }
            }
            else
            {
                adapter.notifyDataSetChanged();
            }
        }

        //endregion

        //region Events

        slider.setOnViewChangeListener(new ViewSlider.OnViewChangeListener()
        {
            @Override
            public void onViewChanged(int position)
            {
                tabs.setCurrentTab(position);
            }
        });

        //endregion

        slider.setTabs(tabs);
    }

    private BaseAdapter getAdapter(int position)
    {
        // The adapters match the task indexes: in mode 1 position 0 shows activities, 1 and 2 show
        // accounts, 3 shows tags; in other modes positions 0 to 2 all show accounts. Other
        // positions get null.
        if(m_mode == 1)
        {
            switch(position)
            {
                case 0:
                    return new ActivityAdapter(this);
                case 1:
                case 2:
                    return new AccountAdapter(this);
                case 3:
                    return new TagAdapter(this);
                default:
                    return null;
            }
        }
        else
        {
            switch(position)
            {
                case 0:
                case 1:
                case 2:
                    return new AccountAdapter(this);
                default:
                    return null;
            }
        }
    }

    //endregion

    //region Flick

    private float SLOP = 0;
    /**
     * SLOP doubles as an unset marker: while it is 0, onTouch reads slop and the fling velocity
     * bounds from ViewConfiguration once.
     */
    private float MIN_VELOCITY = 0;
    private float MAX_VELOCITY = 0;
    /**
     * The scroller drives flings of the header and lives as long as the activity. The velocity
     * tracker is obtained per gesture and recycled on release or cancel.
     */
    private Scroller m_scroller = null;
    private VelocityTracker m_tracker = null;
    /**
     * m_x and m_y hold the last processed point, so each step passes only the delta. m_drag stays
     * true from the start of a vertical drag until its fling ends.
     */
    private float m_x = 0;
    private float m_y = 0;
    private boolean m_drag = false;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The first touch initialises the touch thresholds from the system configuration.
        if(SLOP == 0)
        {
            ViewConfiguration configuration = ViewConfiguration.get(this);
            SLOP = configuration.getScaledTouchSlop();
            MIN_VELOCITY = configuration.getScaledMinimumFlingVelocity();
            MAX_VELOCITY = configuration.getScaledMaximumFlingVelocity();
        }

        if(m_scroller == null)
        {
            m_scroller = new Scroller(this);
        }

        if(m_tracker == null)
        {
            m_tracker = VelocityTracker.obtain();
        }

        // Each event is fed to the tracker so that release can compute the velocity.
        m_tracker.addMovement(event);

        boolean scrolled = false;

        float x = event.getX();
        float y = event.getY();

        switch(event.getAction())
        {
            // A new touch stops any running fling and starts a fresh gesture from this point.
            case MotionEvent.ACTION_DOWN:
                if(!m_scroller.isFinished())
                {
                    m_scroller.abortAnimation();
                }

                m_x = x;
                m_y = y;
                m_drag = false;

                break;

            // On release or cancel a vertical drag either turns into a fling or simply ends; the
            // tracker is then freed in both cases.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(m_drag)
                {
                    // The velocity is in pixels per second and capped at the system maximum.
                    m_tracker.computeCurrentVelocity(1000, MAX_VELOCITY);
                    float vy = m_tracker.getYVelocity();

                    if(Math.abs(vy) > MIN_VELOCITY)//Fling
                    {
                        // The fling starts at the release y and has no bounds. ANIMATE feeds its
                        // position changes to onScrollChanged, which clamps the header offset
                        // itself.
                        m_scroller.fling(0, (int) y, 0, (int) vy, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);

                        startAnimation();
                    }
                    else//Scroll
                    {
                        // A release slower than the minimum fling velocity just ends the drag.
                        m_drag = false;
                    }
                }

                m_tracker.recycle();
                m_tracker = null;
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = x - m_x;
                float dy = y - m_y;

                // A drag starts only when vertical motion exceeds the slop while horizontal motion
                // stays under it, so horizontal swipes are left to the slider. For example, with a
                // slop of 16, dx 5 and dy 20 start a drag, but dx 20 and dy 20 do not.
                if(!m_drag)
                {
                    if(Math.abs(dx) < SLOP && Math.abs(dy) > SLOP)
                    {
                        m_x = x;
                        m_y = y;
                        m_drag = true;
                    }
                }
                else
                {
                    // Once dragging, each move slides the header by the vertical delta, and the
                    // result decides whether the touch is consumed.
                    scrolled = onScrollChanged(dx, dy);

                    m_x = x;
                    m_y = y;
                }

                break;
        }

        // Returning true consumes the event, so the slider and its lists do not also scroll for
        // it.
        return scrolled;
    }

    private void startAnimation()
    {
        ANIMATE.run();
    }

    /**
     * Runs once per animation frame while the scroller is active and posts itself again. It stops
     * when the fling finishes or the activity is destroyed.
     */
    private Runnable ANIMATE = new Runnable()
    {
        @Override
        public void run()
        {
            if(!isDestroyed())
            {
                if(!m_scroller.isFinished())
                {
                    // The scroller position is advanced and turned into a delta from the last
                    // frame, the same way ACTION_MOVE does.
                    m_scroller.computeScrollOffset();
                    float x = m_scroller.getCurrX();
                    float y = m_scroller.getCurrY();
                    float dx = x - m_x;
                    float dy = y - m_y;
                    onScrollChanged(dx, dy);
                    m_x = x;
                    m_y = y;

                    ViewCompat.postOnAnimation(getWindow().getDecorView(), this);
                }
                else
                {
                    // The end of the fling also ends the drag started by the touch.
                    m_drag = false;
                }
            }
        }
    };

    private boolean onScrollChanged(float dx, float dy)
    {
        boolean scrolled = false;

        // While dragging down, the header stays hidden until the current list is scrolled back to
        // its top. For example, a list scrolled 300 pixels and a downward move leave the header
        // alone, and the method reports nothing consumed.
        if(m_drag)
        {
            int ofs = m_lists[m_index].getScrollOffset();

            if(dy > 0 && ofs > 0)
            {
                return scrolled;
            }
        }

        View profile = findViewById(R.id.profile);
        int height = getHeight(profile);
        // The header can slide up until only the action bar and tab strip heights remain visible.
        // For example, a header 600 high, an action bar of 56 and tabs of 48 give a maximum of
        // 496.
        int max = height - getActionBarHeight() - getTabsBarHeight();

        float old = -profile.getTranslationY();
        // The new offset is clamped between 0 and the maximum. Continuing the example, an old
        // offset of 100 and dy -50 give 150, and dy -500 gives 496.
        float ofs = Math.min(Math.max(0, old - dy), max);

        // Outside a drag the offset is always applied, which lets calls with (0, 0) refresh the
        // layout; during a drag it is applied only when it changed.
        if(!m_drag || ofs != old)
        {
            profile.setTranslationY(-ofs);

            if(!isDialog() && API_LEVEL < 21)
            {
                View overlay = WindowUtils.getContentOverlay(this);
                ViewUtils.setMargins(overlay, 0, (int) (height - ofs + 0.5f), 0, 0);
            }

            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            // The slider's top padding equals the visible header height, rounded, so the lists
            // start right below the header; at offset 150 that is 600 - 150 = 450.
            slider.setPadding(0, (int) (height - ofs + 0.5f), 0, 0);

            // The action bar fades in as the header slides away; at 150 of 496 the alpha is about
            // 0.30.
            float alpha = ofs / max;
            setActionBarAlpha(alpha);

            scrolled = true;
        }

        return scrolled;
    }

    private int getHeight(View profile)
    {
        // Before the first layout the header height is 0, so it is measured against the window
        // size instead.
        int height = profile.getHeight();

        if(height == 0)
        {
            int width = View.MeasureSpec.makeMeasureSpec(getWindowWidth(), View.MeasureSpec.AT_MOST);
            int ofs = View.MeasureSpec.makeMeasureSpec(getWindowHeight(), View.MeasureSpec.AT_MOST);
            profile.measure(width, ofs);

            height = profile.getMeasuredHeight();
        }

        return height;
    }

    //endregion

    //region Task

    private boolean[] m_loaded = new boolean[4];

    /**
     * m_loaded keeps one flag per logical position. This overload starts a load only for positions
     * that are not loaded yet, so switching back to a tab keeps its current content.
     */
    private void loadData(int position)
    {
        if(!m_loaded[position])
        {
            loadData(position, false);
        }
    }

    /**
     * Starts a first or follow-up page load for a logical position, using the task type that
     * belongs to the current mode.
     */
    private void loadData(int position, boolean more)
    {
        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        // The slider page is looked up by tab position, while the list and adapter come from
        // m_lists by logical position.
        View view = slider.getViewAt(position - m_offset);
        ListView list = m_lists[position];
        BaseAdapter adapter = (BaseAdapter) list.getAdapter();

        if(m_mode == 1)
        {
            new ProfileTask(this, view, adapter, position, more).execute();
        }
        else
        {
            new FollowTask(this, view, adapter, position, more).execute();
        }

        // The flag is set when the task starts rather than when it succeeds, so a second tab
        // switch during a load does not start a duplicate; reloading needs resetData first.
        m_loaded[position] = true;
    }

    /**
     * Clears the flag and loads again, replacing the list contents when the task completes.
     */
    private void reloadData(int position)
    {
        resetData(position);
        loadData(position);
    }

    private void resetData(int position)
    {
        m_loaded[position] = false;
    }

    /**
     * Only the flags are cleared; each list keeps its rows until the next load for that position
     * replaces them.
     */
    private void resetAllData()
    {
        for(int i = 0; i < m_loaded.length; i++)
        {
            resetData(i);
        }
    }

    private void removeActivity(final BaseAdapter adapter, final Activity_ activity)
    {
        // The removal runs only after the user confirms.
        showConfirmationMessage(getString(R.string.ask_remove_activity), new Runnable()
        {
            @Override
            public void run()
            {
                // The row is removed from the adapter at once, and the server call follows in the
                // background.
                adapter.remove(activity);

                new SimpleAsyncTask()
                {
                    @Override
                    protected void doInBackground() throws Exception
                    {
                        API.removeActivity(AccountActivity.this, activity);
                    }
                }.execute();
            }
        });
    }

    private void showComments(News news, final BaseAdapter adapter)
    {
        // Reuses the shared comments screen and redraws the list when it reports back, so comment
        // counts refresh.
        showComments(news, new Runnable()
        {
            @Override
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void updateComments(ArrayList activities, final BaseAdapter adapter)
    {
        // Only the entries kept by Items.filter are passed on, and the list is redrawn once they
        // are updated.
        updateComments(Items.filter(activities), new Runnable()
        {
            @Override
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Common flow for loading one list: show the page spinner, fetch in the background, then
     * either replace the list or append a page, ending with a MORE card while more pages can
     * follow.
     */
    private abstract class GenericTask extends BaseTask<ArrayList>
    {
        private BaseAdapter m_adapter;

        public GenericTask(Activity activity, View view, BaseAdapter adapter)
        {
            super(activity, view);

            m_adapter = adapter;
        }

        public BaseAdapter getAdapter()
        {
            return m_adapter;
        }

        @Override
        protected void onPreExecute()
        {
            // The spinner is shown only for an empty list, so refreshes and later pages keep the
            // current rows visible.
            if(m_adapter.getCount() == 0)
            {
                super.onPreExecute();
            }
        }

        @Override
        protected void onPostExecute()
        {
            // After a follow-up page the flag is cleared, so the next MORE card to be drawn can
            // trigger another page.
            if(shoudlLoadMoreItems())
            {
                m_adapter.m_loadingMore = false;
            }

            super.onPostExecute();
        }

        /**
         * Walks back over the trailing MORE card to find the last real row, which serves as the
         * paging cursor; an empty list gives null.
         */
        private Object getLastItem()
        {
            for(int i = m_adapter.getCount() - 1; i >= 0; i--)
            {
                Object item = m_adapter.getItem(i);

                if(item != Card.MORE)
                {
                    return item;
                }
            }

            return null;
        }

        @Override
        protected void doInBackground() throws Exception
        {
            Object lastItem = null;

            try
            {
                // First loads pass null, while follow-up loads pass the last real row for
                // loadItems to continue after.
                ArrayList items = loadItems(shoudlLoadMoreItems() ? getLastItem() : lastItem);

                publishProgress(items);
            }
            catch(Exception e)
            {
                // On failure an empty list is published first so the page shows its empty message,
                // then the exception is rethrown for AsyncTask to handle.
                publishProgress(new ArrayList());

                throw e;
            }
        }

        @Override
        protected void onProgressUpdate(ArrayList items)
        {
            if(!AccountActivity.this.isDestroyed())
            {
                int nbItems = items.size();

                // Header cards and cleanup through updateItems run only on the first page, never
                // on appended pages.
                if(!shoudlLoadMoreItems())
                {
                    updateItems(items);
                }

                // For an appended page the old MORE card is removed, and a new one is added only
                // if the page had items; an empty page therefore ends paging.
                if(canLoadMoreItems() && shoudlLoadMoreItems())
                {
                    m_adapter.remove(Card.MORE);

                    if(nbItems > 0)
                    {
                        items.add(Card.MORE);
                    }

                    m_adapter.addAll(items);
                }
                else
                {
                    // A first load replaces the list: an empty result shows the tab's empty
                    // message, and a non-empty result on a pageable tab ends with a MORE card.
                    m_adapter.clear();

                    if(nbItems == 0)
                    {
                        // The empty message gets extra top padding and is centred, unlike the
                        // left-aligned header message in FollowTask.
                        items.add(new Message(getString(getEmptyMessageId()), dip(32), Gravity.CENTER));
                    }
                    else if(canLoadMoreItems())
                    {
                        items.add(Card.MORE);
                    }

                    m_adapter.addAll(items);
                }
            }
        }

        /**
         * Hooks the concrete task fills in: the empty text, the fetch, first-page additions,
         * whether the tab pages, and whether this run is a follow-up page.
         */
        protected abstract int getEmptyMessageId();

        protected abstract ArrayList loadItems(Object lastItem) throws Exception;

        protected abstract void updateItems(ArrayList items);

        protected abstract boolean canLoadMoreItems();

        protected abstract boolean shoudlLoadMoreItems();
    }

    /**
     * Loads the four profile lists for m_account, selected by the logical index it was created
     * for.
     */
    private class ProfileTask extends GenericTask
    {
        private int m_index, m_size;
        private boolean m_more;

        public ProfileTask(Activity activity, View view, BaseAdapter adapter, int index, boolean more)
        {
            super(activity, view, adapter);

            m_index = index;
            m_more = more;
            // The page size for activity loads comes from the flow_size integer resource.
            m_size = getResources().getInteger(R.integer.flow_size);
        }

        @Override
        protected int getEmptyMessageId()
        {
            // The empty messages follow the profile tab order: activities, followers, followings,
            // tags.
            switch(m_index)
            {
                case 0:
                    return R.string.no_activities;
                case 1:
                    return R.string.no_followers;
                case 2:
                    return R.string.no_followings;
                case 3:
                    return R.string.no_tags;
                default:
                    return 0;
            }
        }

        @Override
        protected ArrayList loadItems(Object lastItem) throws Exception
        {
            ArrayList items = null;

            switch(m_index)
            {
                case 0:
                    // Activities page by timestamp: 0 for the first page, then the timestamp of
                    // the last loaded activity.
                    long timestamp = lastItem != null ? ((Activity_) lastItem).timestamp : 0;
                    items = API.getActivities(getContext(), m_account, timestamp, m_size);

                    // Comment data is refreshed for the fetched activities right away, and the
                    // adapter is redrawn through the callback.
                    updateComments(items, getAdapter());
                    break;

                case 1:
                    // Followers and followings both come from API.getAccounts and differ only in
                    // the first argument, 1 for followers and 0 for followings.
                    items = API.getAccounts(getContext(), 1, m_account, -1, -1);
                    break;

                case 2:
                    items = API.getAccounts(getContext(), 0, m_account, -1, -1);
                    break;

                case 3:
                    // One placeholder Tag with an empty name is built per tag id of the account,
                    // and API.getTagNames fills in the names below.
                    items = new ArrayList<Tag>();

                    for(int id : m_account.tags)
                    {
                        ((ArrayList<Tag>) items).add(Tag.makeTag(id, "", 0, null));
                    }

                    API.getTagNames(getContext(), (ArrayList<Tag>) items);
                    break;
            }

            return items;
        }

        @Override
        protected void updateItems(ArrayList items)
        {
            // One's own activities list starts with the completion card while CompletionManager
            // reports less than 100.
            if(m_index == 0 && isMe() && CompletionManager.getCompletion(getContext()) < 100)
            {
                items.add(0, Card.COMPLETE);
            }

            // Tags whose name stayed empty after the lookup are removed from the list and from
            // m_account.tags.
            if(m_index == 3)
            {
                ArrayList<Tag> tmp = new ArrayList<>();

                for(Tag tag : (ArrayList<Tag>) items)
                {
                    if(tag.name.equals(""))
                    {
                        tmp.add(tag);
                    }
                }

                for(Tag tag : tmp)
                {
                    items.remove(tag);
                    m_account.tags = IntArray.remove(m_account.tags, tag.id);
                }

                // The tabs are rebuilt so the tag count label matches. This starts no new load
                // because the position's m_loaded flag is still set.
                if(tmp.size() > 0)
                {
                    setupTabs();
                }
            }
        }

        @Override
        protected boolean canLoadMoreItems()
        {
            // Only the activities list pages.
            return m_index == 0;
        }

        @Override
        protected boolean shoudlLoadMoreItems()
        {
            return m_more;
        }
    }

    /**
     * Loads the three follow-people lists (experts, top users, suggested), selected by the logical
     * index it was created for.
     */
    private class FollowTask extends GenericTask
    {
        private int m_index;
        private boolean m_more;

        public FollowTask(Activity activity, View view, BaseAdapter adapter, int index, boolean more)
        {
            super(activity, view, adapter);

            m_index = index;
            m_more = more;
        }

        @Override
        protected int getEmptyMessageId()
        {
            switch(m_index)
            {
                case 0:
                    return R.string.no_experts;
                case 1:
                    return R.string.no_top_users;
                case 2:
                    return R.string.no_suggested;
                default:
                    return 0;
            }
        }

        @Override
        protected ArrayList loadItems(Object lastItem) throws Exception
        {
            ArrayList items = null;

            switch(m_index)
            {
                case 0:
                    // Experts are fetched in a single request capped at 200.
                    items = API.getAccounts(getContext(), 4, null, -1, 200);
                    break;

                case 1:
                    // Top users page by ranking: -1 for the first page, then the ranking of the
                    // last loaded account, in pages of 100.
                    int ranking = lastItem != null ? ((Account) lastItem).ranking : -1;
                    items = API.getAccounts(getContext(), 3, null, ranking, 100);
                    break;

                case 2:
                    // Suggestions are requested for ME, which can be null when nobody is signed
                    // in.
                    items = API.getAccounts(getContext(), 2, ME, -1, 200);
                    break;
            }

            return items;
        }

        @Override
        protected void updateItems(ArrayList items)
        {
            // The experts card is shown to visitors and to signed-in users who are not experts;
            // isConnected() is checked first because isExpert() reads ME.
            if(m_index == 0 && (!isConnected() || !isExpert()))
            {
                items.add(0, Card.EXPERTS);
            }

            // Each insert goes to the front, so the final order is the register card or one's own
            // account, then the region header, then the accounts. One's own row is left out for
            // private accounts.
            if(m_index == 1)
            {
                items.add(0, new Message(getString(R.string.tab_top_users_header, API.getRegionName()), -1, Gravity.LEFT));
                if(!isConnected())
                {
                    items.add(0, Card.REGISTER);
                }
                else if(!isPrivate())
                {
                    items.add(0, ME);
                }
            }

            if(m_index == 2)
            {
                // The suggested list starts with the card for inviting friends through providers.
                items.add(0, Card.INVITE);
            }
        }

        @Override
        protected boolean canLoadMoreItems()
        {
            // Only the top users list pages.
            return m_index == 1;
        }

        @Override
        protected boolean shoudlLoadMoreItems()
        {
            return m_more;
        }
    }

    /**
     * Shows the page's progress view before a task runs and hides it when it ends.
     */
    private static abstract class BaseTask<T> extends AsyncTask<T>
    {
        private View m_progress;

        public BaseTask(Activity activity, View view)
        {
            super(activity);

            // The progress view is looked up inside the page the task fills, so every page has its
            // own spinner.
            m_progress = view.findViewById(R.id.progress);
        }

        @Override
        protected void onPreExecute()
        {
            m_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute()
        {
            m_progress.setVisibility(View.GONE);
        }
    }

    //endregion

    //region Progress

    private void showProgress()
    {
        // Creates and shows the dialog only when none is showing.
        if(m_progress == null)
        {
            m_progress = makeProgress(getString(R.string.loading));
            m_progress.show();
        }
    }

    private void hideProgress()
    {
        // Dismisses the dialog and clears the field so the next showProgress creates a new one.
        if(m_progress != null)
        {
            m_progress.dismiss();
            m_progress = null;
        }
    }

    //endregion

    //region Friends

    private void sendFriends(FriendsProvider provider)
    {
        // Sends the friend list of a provider that is not yet connected, behind the loading
        // dialog, then refreshes the screen whatever the outcome.
        showProgress();

        m_friends.sendFriends(provider, new FriendsManager.SendFriendsListener()
        {
            @Override
            public void onSuccess()
            {
                makeToast(getString(R.string.account_invite_success));
                // Success and failure both show their toast and then reuse onCancel for the shared
                // refresh.
                onCancel();
            }

            @Override
            public void onFailure(Throwable e)
            {
                Log.e(e);

                makeToast(getString(R.string.account_invite_error));
                onCancel();
            }

            @Override
            public void onCancel()
            {
                if(!isDestroyed())
                {
                    // When nobody was signed in, ME is read again from AccountManager and every
                    // list is marked for reloading.
                    if(!isConnected())
                    {
                        ME = AccountManager.getAccount(AccountActivity.this);
                        resetAllData();
                    }

                    // Logical position 2, the suggested list, is reloaded, and the layout is
                    // refreshed so the invite card shows the new provider states.
                    reloadData(2);
                    updateLayout();
                    hideProgress();
                }
            }
        });
    }

    private void updateFriends()
    {
        // Runs only with network access. Each provider that is both available and connected sends
        // its friends without any UI.
        if(NetworkUtils.isConnected())
        {
            for(final FriendsProvider provider : m_friends.getFriendsProviders())
            {
                if(provider.isAvailable() && provider.isConnected())
                {
                    m_friends.sendFriends(provider, new FriendsManager.SendFriendsListener()
                    {
                        @Override
                        public void onSuccess()
                        { /* Ignore */ }

                        @Override
                        public void onFailure(Throwable e)
                        {
                            Log.e(e);

                            // A failed send disconnects that provider, so its row later shows the
                            // connect state again.
                            provider.disconnect();
                        }

                        @Override
                        public void onCancel()
                        { /* Ignore */ }
                    });
                }
            }
        }
    }

    private void sendFriends(String provider, final Runnable next)
    {
        // "MR" has no friend list to send, so the next step runs directly.
        if(provider.equals("MR"))
        {
            next.run();
        }
        else
        {
            // A separate FriendsManager is used here, and next runs after success, failure or
            // cancel alike, so signing in always continues.
            new FriendsManager(this).sendFriends(provider, new FriendsManager.SendFriendsListener()
            {
                @Override
                public void onSuccess()
                {
                    next.run();
                }

                @Override
                public void onFailure(Throwable e)
                {
                    Log.e(e);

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

    private void disconnectFriends()
    {
        // Signing out also disconnects every friends provider.
        for(FriendsProvider friendsProvider : m_friends.getFriendsProviders())
        {
            friendsProvider.disconnect();
        }
    }

    private void sendAppInvite(FriendsProvider provider)
    {
        // The invite carries the signed-in account id, so ME must be non-null here.
        m_friends.sendAppInvite(provider.getIdentifier(), ME.id, null);
    }

    /**
     * Accounts invited while this activity lives; AccountPopulator uses the list to clear their
     * follow check mark.
     */
    private ArrayList<Account> m_invites = new ArrayList<>();

    private void sendInvite(final Account account)
    {
        showProgress();

        m_friends.sendInvite(account.provider, ME.id, account.uid, new FriendsProvider.InviteListener()
        {
            @Override
            public void onSuccess()
            {
                // The invited account is remembered and the layout refreshed so its row shows as
                // invited.
                m_invites.add(account);
                updateLayout();

                hideProgress();
            }

            @Override
            public void onFailure(Throwable e)
            {
                Log.e(e);

                makeToast(getString(R.string.account_invite_error));

                hideProgress();
            }

            @Override
            public void onCancel()
            {
                hideProgress();
            }
        });
    }

    private boolean isInvited(Account account)
    {
        // Relies on Account.equals, since the list rows may be different instances from the stored
        // ones.
        return m_invites.contains(account);
    }

    //endregion

    //region Search

    protected void _postDelayed(Runnable runnable, long delay)
    {
        // Keeps at most one delayed runnable: any pending one is cancelled first, and a null
        // runnable only cancels.
        if(m_lastMessage != null)
        {
            m_handler.removeCallbacks(m_lastMessage);
            m_lastMessage = null;
        }

        if(runnable != null)
        {
            m_handler.postDelayed(runnable, delay);

            m_lastMessage = runnable;
        }
    }

    //region ImagePicker

    private void showImagePicker()
    {
        // The picked image is limited to 1000 by 1000, then shown as the icon and uploaded.
        new ImagePicker(this).show(1000, 1000, new OnResultListener<File>()
        {
            @Override
            public void onSuccess(File result)
            {
                final File file = result;
                final ProgressDialog progress = makeProgress(getString(R.string.account_image_uploading));

                new AsyncTask<String>(AccountActivity.this)
                {
                    @Override
                    protected void onPreExecute()
                    {
                        // The local file is shown as the icon at once, and the upload dialog
                        // appears while the upload runs.
                        if(file != null)
                        {
                            setupIcon("file://" + file.getPath());

                            progress.show();
                        }
                    }

                    @Override
                    protected void doInBackground() throws Exception
                    {
                        if(file != null)
                        {
                            try
                            {
                                String url = API.uploadImage(getContext(), file.getPath());

                                publishProgress(url);
                            }
                            catch(final Exception e)
                            {
                                // On upload failure the previous icon is restored on the UI
                                // thread, and the error goes to the picker's onFailure so it is
                                // logged and shown.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        setupIcon(m_account.icon);
                                        onFailure(e);
                                    }
                                });
                            }
                        }
                        else
                        {
                            // With no file, a null URL is published, so the account icon is
                            // cleared and saved.
                            publishProgress((String) null);
                        }
                    }

                    @Override
                    protected void onProgressUpdate(String url)
                    {
                        // The new URL is stored on the account and saved through
                        // AccountManager.update before the icon is redrawn from it.
                        m_account.icon = url;
                        AccountManager.update(getContext(), m_account, null);
                        setupIcon(url);
                    }

                    @Override
                    protected void onPostExecute()
                    {
                        // The dialog is closed and the picked file deleted after the upload
                        // finishes, whether it succeeded or failed.
                        if(file != null)
                        {
                            progress.dismiss();
                            file.delete();
                        }
                    }
                }.execute();
            }

            @Override
            public void onFailure(Throwable e)
            {
                Log.e(e);

                showErrorMessage(e.getMessage(), false);
            }

            @Override
            public void onCancel()
            {
                //Ignore
            }
        });
    }

    //endregion

    private void search(final String text)
    {
        // Searches are debounced by 1 second: each new text replaces the pending runnable. For
        // example, typing "ab" and then "abc" within a second sends only "abc".
        if(text != null && text.length() != 0)
        {
            _postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    loadResults(text);
                }
            }, 1000);
        }
        else
        {
            // Empty text removes the drop-down results and cancels any pending search.
            AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);
            edit.setAdapter((ArrayAdapter<Account>) null);

            _postDelayed(null, 0);
        }
    }

    private void loadResults(final String text)
    {
        // Queries up to 100 accounts and shows them in the search drop-down.
        new AsyncTask<ArrayList<Account>>(this)
        {
            @Override
            protected void onPreExecute()
            {
                // The search button is hidden and a spinner shown in the field while the query
                // runs; onPostExecute reverses both.
                setActionBarButtonVisibility(R.id.action, false);
                findViewById(R.id.edit_progress).setVisibility(View.VISIBLE);
            }

            @Override
            protected void doInBackground() throws Exception
            {
                ArrayList<Account> accounts = API.searchAccounts(AccountActivity.this, text, 100);

                publishProgress(accounts);
            }

            @Override
            protected void onProgressUpdate(ArrayList<Account> accounts)
            {
                // Results are applied only if the query still matches m_text. For example, when
                // results for "ab" arrive after the user typed "abc", they are dropped.
                if(!AccountActivity.this.isDestroyed() && text.equals(m_text))
                {
                    setResults(accounts);
                }
            }

            @Override
            protected void onPostExecute()
            {
                setActionBarButtonVisibility(R.id.action, true);
                findViewById(R.id.edit_progress).setVisibility(View.GONE);
            }
        }.execute();
    }

    private void setResults(ArrayList<Account> results)
    {
        AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);
        // A new SearchAdapter is built for every result set, and the drop-down is opened right
        // away.
        edit.setAdapter(new SearchAdapter(this, results));
        edit.showDropDown();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Picking a search result opens that account's profile.
        Account account = (Account) adapterView.getItemAtPosition(position);
        startActivity(AccountActivity.class, account);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)//Ignore
    { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)//Ignore
    { }

    @Override
    public void afterTextChanged(Editable editable)
    {
        AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);

        // Text below the field's threshold, 2 characters once search is opened, clears m_text and
        // the results.
        if(!edit.enoughToFilter())
        {
            m_text = null;
            search(null);
        }
        else if(!editable.equals(m_text))
        {
            m_text = editable.toString();
            search(m_text);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean valid = true;

        // The search action, or an Enter key press, shows the drop-down and hides the keyboard.
        // The return value tells the field whether the action was handled.
        switch(actionId)
        {
            case EditorInfo.IME_ACTION_SEARCH:
                showDropDown();
                closeSoftKeyboard();
                break;

            case EditorInfo.IME_ACTION_UNSPECIFIED:
                // For an unspecified action only Enter counts; the key-up event is consumed too
                // but does nothing.
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    if(event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        showDropDown();
                        closeSoftKeyboard();
                    }

                    // This break sits inside the Enter check, so other keys fall through to
                    // default and are reported as not handled.
                    break;
                }

            default:
                valid = false;
                break;
        }

        return valid;
    }

    //endregion

    //region Handler

    private final Handler m_handler = new Handler();

    //endregion

    //region Layout

    private void showDropDown()
    {
        AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);
        edit.showDropDown();
    }

    private void dismissDropDown()
    {
        AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);
        edit.dismissDropDown();
    }

    //endregion

    //region Events

    @Override
    public boolean onNavigateUp()
    {
        navigateUp(false);
        return true;
    }

    private void navigateUp(boolean back)
    {
        // In settings, up and back save through the update action. A back press during search
        // closes it. Back, or a screen started for a result, finishes. Otherwise up goes to
        // HomeActivity.
        if(m_mode == 2)
        {
            onClick(R.id.update);
        }
        else if(back && m_search)
        {
            onSearchClosed(false);
        }
        else if(back || shouldForceBack())
        {
            finish();
        }
        else
        {
            navigateUpTo(HomeActivity.class);
        }
    }

    private boolean shouldForceBack()
    {
        // A calling activity means this screen was started for a result, so up finishes it instead
        // of navigating home.
        return getCallingActivity() != null;
    }

    @Override
    protected boolean onClick(int id)
    {
        // Returns false for ids this screen does not own so the base class can handle them.
        boolean handled = true;

        switch(id)
        {
            case R.id.follow:
                // On one's own profile the follow button opens the follow-people screen at its
                // first tab.
                if(isMe())
                {
                    startActivity(AccountActivity.class, new Object[]{3, 0});
                }
                else
                {
                    // For another account the follow state is toggled, and the layout is redrawn
                    // when it completes.
                    toggleFollowing(m_account, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(isMe())
                            {
                                m_account.followings = ME.followings;
                            }

                            updateLayout();
                        }
                    });
                }

                break;

            case R.id.icon:
                showImagePicker();
                break;

            case R.id.create:
                // The create and connect buttons both use the "MR" provider; only the flag passed
                // differs.
                m_connect.connect("MR", true);
                break;

            case R.id.connect:
                m_connect.connect("MR", false);
                break;

            case R.id.disconnect:
                closeSoftKeyboard();
                // Signing out also disconnects every friends provider; onDisconnect then shows a
                // toast and finishes.
                m_connect.disconnect();
                disconnectFriends();
                break;

            case R.id.update:
                // Marked before the update starts so that onError can tell the failure came from
                // an update.
                m_update = true;
                closeSoftKeyboard();
                m_connect.update(getContentView());
                break;

            case R.id.ranking:
                // The ranking label opens the follow-people screen at logical index 1, the top
                // users list.
                startActivity(AccountActivity.class, new Object[]{3, 1});
                break;

            case R.id.overflow:
                showOverflowMenu(findViewById(id));
                break;

            case R.id.action:
                // The action button means edit profile in mode 1, save in mode 2, and search open
                // or close in mode 3.
                switch(m_mode)
                {
                    case 1:
                        startActivity(AccountActivity.class, 2);
                        break;

                    case 2:
                        onClick(R.id.update);
                        break;

                    case 3:
                        if(!m_search)
                        {
                            onSearchPressed();
                        }
                        else
                        {
                            onSearchClosed(true);
                        }

                        break;
                }

                break;

            default:
                return false;
        }

        return handled;
    }

    private void showOverflowMenu(View view)
    {
        // Builds the overflow menu for another user's profile, with like and report items.
        PopupMenu popup = new PopupMenu(this, view, Gravity.TOP | Gravity.RIGHT, R.attr.overflowMenuStyle, 0);
        Menu menu = popup.getMenu();
        menu.add(0, R.id.like, 0, R.string.options_like);
        menu.add(0, R.id.report, 1, R.string.options_report_user);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch(item.getItemId())
                {
                    case R.id.like:
                        // The like is sent only through withAccount, and it is logged to Stats.
                        withAccount(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                API.addLike(AccountActivity.this, m_account);
                                makeToast(AccountActivity.this.getString(R.string.like_added));

                                Stats.onStarUser(m_account);
                            }
                        });
                        break;

                    case R.id.report:
                        HelpActivity.showConversation(AccountActivity.this, "profile", m_account);
                        Stats.onReportUser(m_account);
                        break;
                }

                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onBackPressed()
    {
        // Back shares navigateUp with up, passing true so search and finish take priority over
        // going home.
        navigateUp(true);
    }

    @Override
    public void onSearchPressed()
    {
        // Turns the action button into close and swaps the title for the search field.
        setActionBarButton(R.id.action, R.string.close, R.drawable.ic_btn_close);

        m_search = true;

        findViewById(R.id.title).setVisibility(View.GONE);
        findViewById(R.id.edit).setVisibility(View.VISIBLE);

        AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);
        // Two characters are needed before afterTextChanged starts a search.
        edit.setThreshold(2);
        edit.setHint(getString(R.string.account_search_hint));
        // The hint is the text colour at half opacity. For example, 0xFF202020 becomes 0x80202020.
        edit.setHintTextColor((edit.getTextColors().getDefaultColor() & 0x00FFFFFF) | 0x80000000);
        edit.addTextChangedListener(this);
        edit.setDropDownBackgroundDrawable(TintManager.getDrawable(this, R.drawable.abc_popup_background_mtrl_mult, android.R.attr.colorBackground));
        edit.setOnEditorActionListener(this);
        edit.setOnItemClickListener(this);
        edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        openSoftKeyboard();
    }

    private void onSearchClosed(boolean forced)
    {
        AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);

        // The close button first clears typed text and keeps search open; a second press, or the
        // back key, closes the field.
        if(forced && edit.getText().length() > 0)
        {
            edit.setText(null);
        }
        else
        {
            setActionBarButton(R.id.action, R.string.options_search, R.drawable.ic_btn_search);

            m_search = false;

            findViewById(R.id.title).setVisibility(View.VISIBLE);
            findViewById(R.id.edit).setVisibility(View.GONE);

            closeSoftKeyboard();
        }
    }

    protected void openSoftKeyboard()
    {
        // The field takes focus first so the keyboard attaches to it.
        findViewById(R.id.edit).requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(findViewById(R.id.edit), 0);
    }

    private void closeSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the content view's window token, whatever view has focus.
        imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
    }

    @Override
    public void onConnect(Account account, final boolean create)
    {
        // After sign-in the provider's friends are sent, and the next step waits for that to
        // finish.
        sendFriends(account.provider, new Runnable()
        {
            @Override
            public void run()
            {
                // Favorites are reset only when signing in to an existing account, not when
                // creating one.
                if(!create)//Update favorites
                {
                    resetFavorites(true);
                }

                if(getSource() != null)
                {
                    // With a source set, "settings" reopens settings, while "menu" and any other
                    // source open the profile; the screen then finishes in every case.
                    switch(getSource())
                    {
                        default:
                            startActivity(AccountActivity.class, 1);
                            break;

                        case "menu":
                            startActivity(AccountActivity.class, 1);
                            break;

                        case "settings":
                            startActivity(AccountActivity.class, 2);
                            break;
                    }
                }

                finish();
            }
        });
    }

    @Override
    public void onUpdate(boolean success)
    {
        // The update toast is shown only on success, but the screen finishes either way.
        if(success)
        {
            makeToast(getString(R.string.account_updated));
        }

        finish();
    }

    @Override
    public void onDisconnect()
    {
        makeToast(getString(R.string.account_disconnected));

        finish();
    }

    @Override
    public void onError(Throwable e)
    {
        boolean finish = false;

        // A failed update re-lays out the full-screen form so the user can retry, while a dialog
        // closes after the error is shown.
        if(m_update)//Update
        {
            if(!isDialog())
            {
                updateLayout();
            }
            else
            {
                finish = true;
            }

            m_update = false;
        }

        Log.e(e);

        showErrorMessage(e.getMessage(), finish);
    }

    @Override
    public void onCancel()
    {
        // A cancelled connection only hides the keyboard.
        closeSoftKeyboard();
    }

    //endregion

    //region News

    @Override
    public void onNewsSaved(News news)
    {
    }

    @Override
    public void onNewsDeleted(News news)
    {
    }

    @Override
    public void onNewsUpdated(News news)
    {
        // Only the profile's activities list, logical position 0, holds news, so other modes
        // ignore the update.
        if(m_mode == 1)
        {
            ActivityAdapter adapter = (ActivityAdapter) m_lists[0].getAdapter();

            for(Object item : adapter.getItems())
            {
                if(item instanceof Activity_)
                {
                    Activity_ activity = (Activity_) item;

                    if(news.equals(activity.news))
                    {
                        // The news in each matching row is updated in place from the received
                        // copy.
                        News.updateNews(activity.news, news);

                        // The row's own activity list is cleared after the update.
                        activity.news.activities.clear();

                        // If the received news lists this activity, the row's activity is updated
                        // from that entry.
                        if(news.activities.contains(activity))
                        {
                            Activity_.updateActivity(activity, news.activities.get(news.activities.indexOf(activity)));
                        }
                    }
                }
            }
        }
    }

    //endregion

    //region Adapter

    private static abstract class BaseAdapter<T extends Object> extends ArrayAdapter<T> implements View.OnClickListener, AdapterView.OnItemClickListener
    {
        /**
         * m_images caches whether images should load and is refreshed on every notify.
         * m_loadingMore keeps a MORE card from starting more than one page at a time.
         */
        private boolean m_images = false;
        private boolean m_loadingMore = false;

        public BaseAdapter(Context context, int[] layouts)
        {
            super(context, layouts);

            initCache();
        }

        public BaseAdapter(Context context, int layout)
        {
            this(context, new int[]{layout});
        }

        private void initCache()
        {
            // The adapter's context must be a BaseActivity for this cast to hold.
            m_images = ((BaseActivity) getContext()).shouldLoadImages();
        }

        public boolean shouldLoadImages()
        {
            return m_images;
        }

        public void addAll(ArrayList<T> items)
        {
            // Notifications are turned off while adding and the previous setting is restored
            // after, so a batch triggers at most one redraw.
            boolean notifyOnChange = setNotifyOnChange(false);

            for(T item : items)
            {
                add(item);
            }

            if(notifyOnChange)
            {
                notifyDataSetChanged();
            }

            setNotifyOnChange(notifyOnChange);
        }

        @Override
        public void notifyDataSetChanged()
        {
            // The image preference is read again on every change, so redrawn rows follow the
            // current setting.
            initCache();
            super.notifyDataSetChanged();
        }

        public View findViewById(View view, int id)
        {
            return ViewUtils.findViewById(view, id);
        }

        public void setOnClickListener(View view, T item)
        {
            // A non-null item makes the view clickable with the item as its tag. A null item
            // removes the listener, which PopulatorAdapter relies on for rows that must not react.
            if(item != null)
            {
                view.setOnClickListener(this);
                view.setFocusable(false);
                view.setTag(item);
            }
            else
            {
                view.setOnClickListener(null);
                view.setClickable(false);
            }
        }

        @Override
        public final void onClick(View view)
        {
            // Child view clicks are forwarded as the view id plus the tagged item.
            onClick(view.getId(), (T) view.getTag());
        }

        protected void onClick(int id, T item)
        { }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Row clicks are forwarded with the item at that position.
            onItemClick(getItem(position));
        }

        protected void onItemClick(T item)
        { }
    }

    private static abstract class PopulatorAdapter extends BaseAdapter<Object>
    {
        /**
         * m_populators parallels the layouts array: the populator at index i draws rows inflated
         * from layout i.
         */
        private Populator[] m_populators;

        public PopulatorAdapter(Context context, int[] layouts, Populator[] populators)
        {
            super(context, layouts);

            // Mismatched arrays would break that pairing, so construction fails at once.
            if(layouts.length != populators.length)
            {
                throw new IllegalArgumentException("Number of layouts and populators must be the same");
            }

            for(Populator populator : populators)
            {
                // Each populator is bound to this adapter so it can reach the context, click
                // wiring and image setting.
                populator.setAdapter(this);
            }

            m_populators = populators;
        }

        @Override
        public final int getItemViewType(int position)
        {
            return getItemViewType(getItem(position));
        }

        @Override
        public int getItemViewType(Object item)
        {
            // The view type is the index of the first populator that accepts the item, so the
            // order of the arrays decides ties. An item nobody accepts throws.
            for(int i = 0; i < m_populators.length; i++)
            {
                if(m_populators[i].canPopulate(item))
                {
                    return i;
                }
            }

            throw new RuntimeException("Unsupported item type: " + (item != null ? item.getClass() : null));
        }

        @Override
        protected final void populateView(int layout, View view, Object item)
        {
            // The layout index is the view type, which selects the matching populator.
            m_populators[layout].populateView(view, item);
        }

        @Override
        protected final void onClick(int id, Object item)
        {
            // Clicks are routed back to the populator that drew the item by finding its view type
            // again.
            int view = getItemViewType(item);
            m_populators[view].onClick(id, item);
        }

        @Override
        protected final void onItemClick(Object item)
        {
            int view = getItemViewType(item);
            m_populators[view].onItemClick(item);
        }
    }

    private static abstract class Populator<T extends Object>
    {
        /**
         * Set by PopulatorAdapter before any row is drawn; every helper below delegates to it.
         */
        private BaseAdapter m_adapter;

        public void setAdapter(BaseAdapter adapter)
        {
            m_adapter = adapter;
        }

        public BaseAdapter getAdapter()
        {
            return m_adapter;
        }

        public Context getContext()
        {
            return m_adapter.getContext();
        }

        public boolean shouldLoadImages()
        {
            return m_adapter.shouldLoadImages();
        }

        public View findViewById(View view, int id)
        {
            return m_adapter.findViewById(view, id);
        }

        public void setOnClickListener(View view, T item)
        {
            m_adapter.setOnClickListener(view, item);
        }

        public abstract boolean canPopulate(Object item);

        public abstract void populateView(View view, T item);

        public void onClick(int id, T item)
        { }

        public void onItemClick(T item)
        { }
    }

    //endregion

    //region Accounts

    private static class Card
    {
        /**
         * Negative ids mark singleton cards, compared by identity throughout. Ids 0 and up are the
         * completion steps built by setupCards.
         */
        public static final Card EXPERTS = new Card(-1);
        public static final Card REGISTER = new Card(-2);
        public static final Card COMPLETE = new Card(-3);
        public static final Card PROGRESS = new Card(-4);
        public static final Card INVITE = new Card(-5);
        public static final Card MORE = new Card(-6);

        public int id;

        public Card(int id)
        {
            this.id = id;
        }
    }

    private static class Message
    {
        /**
         * A text row; a padding of -1 means MessagePopulator uses its default top padding.
         */
        public String text;
        public int padding, gravity;

        public Message(String text, int padding, int gravity)
        {
            this.text = text;
            this.padding = padding;
            this.gravity = gravity;
        }
    }

    //region CardAdapter

    private class CardAdapter extends PopulatorAdapter
    {
        /**
         * The completion list holds only the summary card and the step cards.
         */
        public CardAdapter(Context context)
        {
            super(context, new int[]{
                    R.layout.account_complete_progress,
                    R.layout.account_complete_card
            }, new Populator[]{
                    new CardProgressPopulator(),
                    new CardCompletePopulator()
            });
        }
    }

    /**
     * Reads the card's text and image from resource arrays by index.
     */
    private abstract class CardPopulator extends Populator<Card>
    {
        protected String getString(int id, int index)
        {
            return getResources().getStringArray(id)[index];
        }

        protected Drawable getDrawable(int id, int index)
        {
            // The typed array is recycled once the drawable is taken.
            TypedArray array = getResources().obtainTypedArray(id);
            Drawable drawable = array.getDrawable(index);
            array.recycle();
            return drawable;
        }
    }

    private class CardProgressPopulator extends CardPopulator
    {
        @Override
        public boolean canPopulate(Object item)
        {
            // Handles the four singleton cards that share the summary layout, while INVITE and
            // MORE have their own populators.
            return item == Card.EXPERTS || item == Card.REGISTER || item == Card.COMPLETE || item == Card.PROGRESS;
        }

        @Override
        public void populateView(View view, Card item)
        {
            // Turns the card id into an array index. For example, EXPERTS (-1) gives 0, REGISTER
            // 1, COMPLETE 2 and PROGRESS (-4) gives 3.
            int index = -item.id - 1;

            ImageView image = (ImageView) findViewById(view, R.id.icon);
            image.setImageDrawable(getDrawable(R.array.account_complete_progress_icons, index));

            TextView title = (TextView) findViewById(view, R.id.title);
            title.setText(getString(R.array.account_complete_progress_titles, index).replace("%s", getAppName()));

            int completion = CompletionManager.getCompletion(getContext());

            ProgressBar progress = (ProgressBar) findViewById(view, R.id.progress_);
            progress.setProgress(completion);
            // The completion bar and its message appear only on the COMPLETE and PROGRESS cards.
            progress.setVisibility(item == Card.COMPLETE || item == Card.PROGRESS ? View.VISIBLE : View.GONE);

            TextView message = (TextView) findViewById(view, R.id.message);
            message.setText(getResources().getString(R.string.account_complete_progress_message, completion + "%"));
            message.setVisibility(progress.getVisibility());

            TextView action = (TextView) findViewById(view, R.id.action);
            action.setText(getString(R.array.account_complete_progress_actions, index));
            // Only the PROGRESS card has no action.
            action.setVisibility(item != Card.PROGRESS ? View.VISIBLE : View.GONE);
            setOnClickListener(action, item);
        }

        @Override
        public void onClick(int id, Card item)
        {
            // Experts opens the explanation screen, register opens mode 0, and complete opens mode
            // 4.
            switch(item.id)
            {
                case -1:
                    startActivity(WhatIsAnExpertActivity.class);
                    break;

                case -2:
                    startActivity(AccountActivity.class, 0);
                    break;

                case -3:
                    startActivity(AccountActivity.class, 4);
                    break;
            }
        }

        @Override
        public void onItemClick(Card item)
        {
            // A click anywhere on the card acts like its action button.
            onClick(R.id.action, item);
        }
    }

    private class CardCompletePopulator extends CardPopulator
    {
        @Override
        public boolean canPopulate(Object item)
        {
            // Completion steps are the cards with ids 0 and up, which index the card resource
            // arrays.
            return item instanceof Card && ((Card) item).id >= 0;
        }

        @Override
        public void populateView(View view, Card item)
        {
            TextView title = (TextView) findViewById(view, R.id.title);
            title.setText(getString(R.array.account_complete_card_titles, item.id));

            // A finished step shows only its title and done mark; the image, message and action
            // are hidden.
            boolean completed = CompletionManager.isDone(getContext(), item.id);

            TextView done = (TextView) findViewById(view, R.id.done);
            TextViewUtils.setColorFilter(done, 2, done.getCurrentTextColor());
            done.setVisibility(completed ? View.VISIBLE : View.GONE);

            ImageView image = (ImageView) findViewById(view, R.id.image);
            image.setImageDrawable(getDrawable(R.array.account_complete_card_images, item.id));
            image.setVisibility(!completed ? View.VISIBLE : View.GONE);

            TextView message = (TextView) findViewById(view, R.id.message);
            message.setText(getString(R.array.account_complete_card_messages, item.id).replace("%s", getAppName()));
            message.setVisibility(!completed ? View.VISIBLE : View.GONE);

            TextView action = (TextView) findViewById(view, R.id.action);
            action.setText(getString(R.array.account_complete_card_actions, item.id));
            action.setVisibility(!completed ? View.VISIBLE : View.GONE);
            setOnClickListener(action, item);
        }

        @Override
        public void onClick(int id, Card item)
        {
            // Step 0 opens registration, 1 the catalog, 2 and 3 a flow for a fixed tag each, and 4
            // the follow-people screen.
            switch(item.id)
            {
                case 0:
                    startActivity(AccountActivity.class, 0);
                    break;

                case 1:
                    startActivity(CatalogActivity.class);
                    break;

                case 2:
                    startActivity(FlowActivity.class, Tag.makeTag(-1006, null, 0, null));
                    break;

                case 3:
                    startActivity(FlowActivity.class, Tag.makeTag(-1017, null, 0, null));
                    break;

                case 4:
                    startActivity(AccountActivity.class, 3);
                    break;
            }
        }

        @Override
        public void onItemClick(Card item)
        {
            // Finished steps ignore row clicks.
            boolean completed = CompletionManager.isDone(getContext(), item.id);

            if(!completed)
            {
                onClick(R.id.action, item);
            }
        }
    }

    //endregion

    //region AccountAdapter

    private class AccountAdapter extends PopulatorAdapter
    {
        /**
         * Account lists can hold the summary cards, the invite card, accounts, text messages and
         * the MORE card; CardMorePopulator here always pages logical position 1, the top users
         * list.
         */
        public AccountAdapter(Context context)
        {
            super(context, new int[]{
                    R.layout.account_complete_progress,
                    R.layout.account_invite,
                    R.layout.account_list_item,
                    R.layout.account_list_message,
                    R.layout.flow_list_more,
            }, new Populator[]{
                    new CardProgressPopulator(),
                    new CardInvitePopulator(),
                    new AccountPopulator(),
                    new MessagePopulator(),
                    new CardMorePopulator(1),
            });
        }
    }

    /**
     * Draws one row per available friends provider and handles taps on those rows itself rather
     * than through the adapter.
     */
    private class CardInvitePopulator extends CardPopulator implements View.OnClickListener
    {
        @Override
        public boolean canPopulate(Object item)
        {
            return item == Card.INVITE;
        }

        @Override
        public void populateView(View view, Card item)
        {
            TextView title = (TextView) findViewById(view, R.id.title);
            title.setText(getResources().getString(R.string.account_invite_title, getAppName()));

            LinearLayout layout = (LinearLayout) findViewById(view, R.id.layout);
            // The row container may come from a recycled view, so old rows are removed before
            // rebuilding.
            layout.removeAllViews();

            for(FriendsProvider friendsProvider : m_friends.getFriendsProviders())
            {
                if(friendsProvider.isAvailable())
                {
                    // Each provider row is preceded by a divider.
                    View divider = getLayoutInflater().inflate(R.layout.divider, layout, false);
                    layout.addView(divider);

                    View row = getLayoutInflater().inflate(R.layout.account_invite_item, layout, false);
                    populateViewItem(row, friendsProvider);
                    layout.addView(row);
                }
            }
        }

        private void populateViewItem(View view, FriendsProvider provider)
        {
            view.setOnClickListener(this);
            view.setTag(provider);

            // A provider not yet connected shows a connect prompt. A connected one with app
            // invites shows the invite button; a connected one without them shows done.
            boolean connected = provider.isConnected();
            boolean appInvite = provider.isAppInviteSupported();

            ImageView icon = (ImageView) findViewById(view, R.id.icon);
            icon.setImageDrawable(provider.getIcon());

            TextView name = (TextView) findViewById(view, R.id.name);
            name.setText(!connected ? getContext().getString(R.string.account_invite_connect, provider.getLocalizedName()) : provider.getLocalizedName());

            View connect = findViewById(view, R.id.connect);
            connect.setVisibility(!connected ? View.VISIBLE : View.GONE);

            View invite = findViewById(view, R.id.invite);
            invite.setVisibility(connected && appInvite ? View.VISIBLE : View.GONE);

            View done = findViewById(view, R.id.done);
            done.setVisibility(!connected || appInvite ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v)
        {
            FriendsProvider provider = (FriendsProvider) v.getTag();

            // Tapping an unconnected provider connects it and sends its friends; a connected one
            // sends an app invite when supported and otherwise does nothing.
            if(!provider.isConnected())
            {
                sendFriends(provider);
            }
            else
            {
                if(provider.isAppInviteSupported())
                {
                    sendAppInvite(provider);
                }
            }
        }
    }

    private class AccountPopulator extends Populator<Account>
    {
        @Override
        public boolean canPopulate(Object item)
        {
            // Handles every Account, including the signed-in one added to the top users list.
            return item instanceof Account;
        }

        @Override
        public void populateView(View view, Account item)
        {
            ImageView_ icon = (ImageView_) findViewById(view, R.id.icon);
            Utils.setImageBitmap(icon, item);

            TextView name = (TextView) findViewById(view, R.id.name);
            // Accounts without an id are shown in the secondary colour; onClick and onItemClick
            // treat them as contacts that can only be invited.
            name.setTextColor(ResourcesUtils.getColorStateList(getContext(), item.id != null ? android.R.attr.textColorPrimary : android.R.attr.textColorSecondary));
            // The signed-in account is labelled with the "you" string instead of its name.
            name.setText(!isMe(item) ? item.name() : getString(R.string.you));

            TextView info1 = (TextView) findViewById(view, R.id.info1);
            info1.setText(item.description);
            info1.setVisibility(info1.getText().length() > 0 ? View.VISIBLE : View.GONE);

            // Rankings of 1000 or more are shown only for the signed-in account. For example,
            // another user ranked 1500 shows no ranking, while oneself at 1500 does; a ranking of
            // 0 never shows.
            String ranking = (item.ranking > 0 && (item.ranking < 1000 || isMe(item)) ? item.ranking() : "");
            String activities = item.nbActivities > 0 ? getQuantityString(R.plurals.activities, item.nbActivities) : "";

            TextView info2 = (TextView) findViewById(view, R.id.info2);
            // The ranking and activity count are joined with " - ", and the line is hidden when
            // both are empty.
            info2.setText(StringUtils.concat(new String[]{ranking, activities}, " - "));
            info2.setVisibility(info2.getText().length() > 0 ? View.VISIBLE : View.GONE);

            CheckedTextView follow = (CheckedTextView) findViewById(view, R.id.follow);
            follow.setCheckMarkDrawable(TintManager.getDrawable(getContext(), CardSuggestedPeople.getInviteIconResourceId(item), R.attr.controlColor));
            // The check mark is set while the follow or invite action is still available, so it
            // clears after following or inviting.
            follow.setChecked(!isFollowing(item) && !isInvited(item));
            follow.setVisibility(isMe(item) ? View.GONE : View.VISIBLE);
            setOnClickListener(follow, item);
        }

        @Override
        public void onClick(int id, Account item)
        {
            switch(id)
            {
                case R.id.follow:
                    // Accounts with an id are followed or unfollowed; accounts without one are
                    // invited through their provider.
                    if(item.id != null)
                    {
                        toggleFollowing(item, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // When viewing one's own profile, the shown account's followings
                                // are taken from ME so the tab counts update.
                                if(isMe())
                                {
                                    m_account.followings = ME.followings;
                                }

                                updateLayout();
                            }
                        });
                    }
                    else
                    {
                        sendInvite(item);
                    }

                    break;
            }
        }

        @Override
        public void onItemClick(Account item)
        {
            // Only accounts with an id open a profile.
            if(item.id != null)
            {
                startActivity(AccountActivity.class, item);
            }
        }
    }

    //endregion

    //region TagAdapter

    private class TagAdapter extends PopulatorAdapter
    {
        /**
         * Tag lists hold tag rows and a message row for the empty text.
         */
        public TagAdapter(Context context)
        {
            super(context, new int[]{
                    R.layout.flow_trending_item,
                    R.layout.account_list_message,
            }, new Populator[]{
                    new TagPopulator(),
                    new MessagePopulator(),
            });
        }
    }

    private class TagPopulator extends Populator<Tag>
    {
        /**
         * Images are requested at the list width minus one margin on each side and at the fixed
         * list image height.
         */
        private int m_width = getWindowWidth() - getResources().getDimensionPixelSize(R.dimen.list_item_margin) * 2;
        private int m_height = getResources().getDimensionPixelSize(R.dimen.flow_list_image_height);

        @Override
        public boolean canPopulate(Object item)
        {
            return item instanceof Tag;
        }

        @Override
        public void populateView(View view, Tag item)
        {
            ImageView img = (ImageView) findViewById(view, R.id.img);

            String url = item.getMediaUrl();

            // The remote image is used only when the tag has one and images are enabled; otherwise
            // the default image is shown.
            if(url != null && shouldLoadImages())
            {
                url = API.getImageUrl(getContext(), url, m_width, m_height, 34);
                ImageViewUtils.setImageBitmap(img, url);
            }
            else
            {
                ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
            }

            TextView name = (TextView) findViewById(view, R.id.name);
            name.setText(item.name);

            TextView count = (TextView) findViewById(view, R.id.count);
            // Tag rows in profiles show no count.
            count.setVisibility(View.GONE);

            CheckedTextView check = (CheckedTextView) findViewById(view, R.id.check);
            // The check mark shows whether the tag is a favourite, and toggling it redraws the
            // list when done.
            check.setChecked(isFavorite(item));
            setOnClickListener(check, item);
            check.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(int id, Tag item)
        {
            switch(id)
            {
                case R.id.check:
                    toggleFavorite(item, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getAdapter().notifyDataSetChanged();
                        }
                    });

                    break;
            }
        }

        @Override
        public void onItemClick(Tag item)
        {
            // A tag row opens its flow on the activities view.
            startActivity(FlowActivity.class, new Object[]{item}, 0, "activities");
        }
    }

    //endregion

    //region SearchAdapter

    private class SearchAdapter extends BaseAdapter<Account>
    {
        /**
         * Lists search results in a simple one-layout drop-down.
         */
        public SearchAdapter(Context context, ArrayList<Account> accounts)
        {
            super(context, R.layout.account_item);

            // The results are added in one batch through addAll.
            addAll(accounts);
        }

        @Override
        protected void populateView(int layout, View view, Account item)
        {
            ImageView_ icon = (ImageView_) findViewById(view, R.id.icon);
            Utils.setImageBitmap(icon, item);

            TextView name = (TextView) findViewById(view, R.id.name);
            name.setText(item.name());
        }
    }

    //endregion

    //endregion

    //region Flow

    //region CardMorePopulator

    private class CardMorePopulator extends CardPopulator
    {
        /**
         * The logical list position that this populator loads more items for.
         */
        private int m_index;

        public CardMorePopulator(int index)
        {
            m_index = index;
        }

        @Override
        public boolean canPopulate(Object item)
        {
            return item == Card.MORE;
        }

        @Override
        public void populateView(View view, Card item)
        {
            // Drawing the MORE card starts the next page, but only once until the task's
            // onPostExecute clears the flag.
            if(!getAdapter().m_loadingMore)
            {
                getAdapter().m_loadingMore = true;
                loadData(m_index, true);
            }
        }
    }

    //endregion

    //region MessagePopulator

    private class MessagePopulator extends Populator<Message>
    {
        /**
         * The default top padding, used when a message's padding is -1.
         */
        private int m_padding = getResources().getDimensionPixelSize(R.dimen.list_item_margin);

        @Override
        public boolean canPopulate(Object item)
        {
            return item instanceof Message;
        }

        @Override
        public void populateView(View view, Message item)
        {
            TextView text = (TextView) findViewById(view, R.id.text);
            text.setGravity(item.gravity);
            text.setText(item.text);

            // Header messages use the list margin; empty messages pass their own larger padding.
            ViewUtils.setPaddingTop(text, item.padding != -1 ? item.padding : m_padding);
        }
    }

    //endregion

    //region ActivityAdapter

    private class ActivityAdapter extends PopulatorAdapter
    {
        /**
         * The recommended and plain news populators accept disjoint items, and both come before
         * the tag populator, so an activity with both news and a tag is drawn as news.
         */
        public ActivityAdapter(BaseActivity context)
        {
            super(context, new int[]{
                    R.layout.account_complete_progress,
                    R.layout.flow_list_edito2,
                    R.layout.flow_list_recommend,
                    R.layout.flow_list_tag,
                    R.layout.account_list_message,
                    R.layout.flow_list_more,
            }, new Populator[]{
                    new CardProgressPopulator(),
                    new ActivityNewsPopulator(false),
                    new ActivityNewsPopulator(true),
                    new ActivityTagPopulator(),
                    new MessagePopulator(),
                    new CardMorePopulator(0),
            });
        }
    }

    /**
     * Holds the image sizes used for the activity rows.
     */
    private abstract class ActivityPopulator extends Populator<Activity_>
    {
        // Index 0: full-width image, index 1: recommendation preview
        protected int[] m_width = new int[2];
        protected int[] m_height = new int[2];

        public ActivityPopulator()
        {
            // The full-width image is the window width minus a margin on each side.
            m_width[0] = getWindowWidth() - getResources().getDimensionPixelSize(R.dimen.list_item_margin) * 2;
            m_height[0] = getResources().getDimensionPixelSize(R.dimen.flow_list_image_height);

            m_width[1] = getResources().getDimensionPixelSize(R.dimen.flow_list_preview_width);
            m_height[1] = getResources().getDimensionPixelSize(R.dimen.flow_list_preview_height);
        }
    }

    private class ActivityNewsPopulator extends ActivityPopulator
    {
        /**
         * A fixed tag passed to the rate, comment and share checks, to master tag lookup and to
         * the news screens opened from these rows; m_index goes with it.
         */
        private Tag m_tag = Tag.makeTag(-1025, null, 0, null);
        private int m_index = 1;
        private boolean m_recommended;

        public ActivityNewsPopulator(boolean recommended)
        {
            m_recommended = recommended;
        }

        private boolean hasRecommendation(Activity_ item)
        {
            // A row counts as a recommendation when its type is "rec" and its "c" parameter is not
            // empty.
            return item.type.equals("rec") && !item.getParam("c", "").isEmpty();
        }

        @Override
        public boolean canPopulate(Object item)
        {
            // Each instance accepts only news activities whose recommendation state matches its
            // own flag, so the two never claim the same item.
            return item instanceof Activity_ && ((Activity_) item).news != null && hasRecommendation((Activity_) item) == m_recommended;
        }

        private Tag getMasterTag(News news)
        {
            return news.getMasterTag(m_tag, getFavorites());
        }

        /**
         * Collects every activity in the list so the opened news screen gets the whole list and
         * not just one item.
         */
        private ArrayList<Item> getItems()
        {
            ArrayList<Activity_> activities = new ArrayList<>();

            for(Object item : getAdapter().getItems())
            {
                if(item instanceof Activity_)
                {
                    activities.add((Activity_) item);
                }
            }

            return Items.getItems(activities);
        }

        @Override
        public void populateView(View view, Activity_ item)
        {
            News news = item.news;

            View provider = findViewById(view, R.id.provider);
            setOnClickListener(provider, item);

            ImageView_ icon = (ImageView_) findViewById(view, R.id.icon);
            Utils.setImageBitmap(icon, item.account);

            TextView name = (TextView) findViewById(view, R.id.name);
            name.setText(item.getAction(getContext(), name.getCurrentTextColor(), name.getTextSize(), false));

            TextView date = (TextView) findViewById(view, R.id.date);
            date.setText(DateUtils.getRelativeTimeSpanString(getContext(), item.timestamp, API.currentTimeMillis()));

            View delete = view.findViewById(R.id.delete);
            // Delete is offered only on one's own profile.
            delete.setVisibility(isMe() ? View.VISIBLE : View.GONE);
            setOnClickListener(delete, item);

            if(m_recommended)
            {
                TextView recommendation = (TextView) findViewById(view, R.id.recommendation);
                recommendation.setText(item.getParam("c", ""));
            }

            TextView title = (TextView) findViewById(view, R.id.title);
            title.setText(news.title);
            TextViewUtils.setTextLocale(title, news.locale);

            View preview = findViewById(view, R.id.preview);
            ImageView img = (ImageView) findViewById(preview, R.id.img);
            // Recommendation rows use the preview image size at index 1; plain rows use the full
            // width at index 0.
            int index = m_recommended ? 1 : 0;

            if(news.medias.size() > 0 && shouldLoadImages())
            {
                preview.setVisibility(View.VISIBLE);
                String url = API.getImageUrl(getContext(), news.medias.get(0).url, m_width[index], m_height[index], 34);
                ImageViewUtils.setImageBitmap(img, url);
            }
            else
            {
                // With images disabled, the preview frame still shows a default image whenever the
                // news has media.
                preview.setVisibility(news.medias.size() > 0 ? View.VISIBLE : View.GONE);
                ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
            }

            View play = findViewById(view, R.id.play);
            // Only video news makes the preview clickable; other news pass null so the listener is
            // removed.
            setOnClickListener(preview, news.isVideo() ? item : null);
            play.setVisibility(news.isVideo() ? View.VISIBLE : View.GONE);

            Tag master = getMasterTag(news);

            TextView tag = (TextView) findViewById(view, R.id.tag);
            tag.setText(master != null ? master.name : null);
            setOnClickListener(tag, item);
            // INVISIBLE keeps the tag's space in the row when there is no master tag.
            tag.setVisibility(master != null ? View.VISIBLE : View.INVISIBLE);

            TextView rates = (TextView) findViewById(view, R.id.rates);
            rates.setText(getQuantityString(news.isSurvey() ? R.plurals.answers : R.plurals.rates, news.nbRates));
            rates.setVisibility(news.nbRates > 0 ? View.VISIBLE : View.GONE);

            TextView comments = (TextView) findViewById(view, R.id.comments);
            comments.setText(getQuantityString(R.plurals.comments, news.nbComments));
            comments.setVisibility(news.nbComments > 0 ? View.VISIBLE : View.GONE);

            TextView shares = (TextView) findViewById(view, R.id.shares);
            shares.setText(getQuantityString(R.plurals.shares, news.nbShares));
            // Shares show only when there are some and comments and rates are not both present.
            // For example, 3 comments, 2 rates and 5 shares hide the shares.
            shares.setVisibility(news.nbShares > 0 && (news.nbComments <= 0 || news.nbRates <= 0) ? View.VISIBLE : View.GONE);

            ViewGroup answer = (ViewGroup) findViewById(view, R.id.answer);
            TextView answerView = (TextView) answer.getChildAt(0);
            TextViewUtils.setColorFilter(answerView, 0, answerView.getCurrentTextColor());
            setOnClickListener(answer, item);
            answer.setVisibility(news.isSurvey() ? View.VISIBLE : View.GONE);

            ViewGroup rate = (ViewGroup) findViewById(view, R.id.rate);
            TextView rateView = (TextView) rate.getChildAt(0);
            TextViewUtils.setColorFilter(rateView, 0, rateView.getCurrentTextColor());
            setOnClickListener(rate, item);
            rate.setVisibility(news.isRateable(m_tag) ? View.VISIBLE : View.GONE);

            ViewGroup comment = (ViewGroup) findViewById(view, R.id.comment);
            TextView commentView = (TextView) comment.getChildAt(0);
            TextViewUtils.setColorFilter(commentView, 0, commentView.getCurrentTextColor());
            setOnClickListener(comment, item);
            // The comment button needs both the news to allow comments and canComment to pass.
            comment.setVisibility(news.isCommentable(m_tag) && canComment(news) ? View.VISIBLE : View.GONE);

            ViewGroup share = (ViewGroup) findViewById(view, R.id.share);
            TextView shareView = (TextView) share.getChildAt(0);
            TextViewUtils.setColorFilter(shareView, 0, shareView.getCurrentTextColor());
            setOnClickListener(share, item);
            share.setVisibility(news.isShareable(m_tag) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(int id, Activity_ item)
        {
            switch(id)
            {
                case R.id.provider:
                    startActivity(AccountActivity.class, item.account);
                    break;

                case R.id.tag:
                    startActivity(FlowActivity.class, getMasterTag(item.news));
                    break;

                case R.id.preview:
                    playVideo(item.news, m_tag, m_index);
                    break;

                case R.id.delete:
                    removeActivity(getAdapter(), item);
                    break;

                case R.id.answer:
                    onItemClick(item);
                    break;

                case R.id.rate:
                    startActivity(MoodsActivity.class, item.news);
                    break;

                case R.id.comment:
                    showComments(item.news, getAdapter());
                    break;

                case R.id.share:
                    startActivity(ShareActivity.class, item.news);
                    break;
            }
        }

        @Override
        public void onItemClick(Activity_ item)
        {
            // Tablets open the flow screen and phones the news screen, each with the tag, the
            // index, all list items and the chosen news id.
            startActivity(isTablet() ? FlowActivity.class : NewsActivity.class, new Object[]{m_tag, m_index, getItems(), item.news.id});
        }
    }

    private class ActivityTagPopulator extends ActivityPopulator
    {
        @Override
        public boolean canPopulate(Object item)
        {
            // Activities about a tag, reached only for items that neither news populator accepted.
            return item instanceof Activity_ && ((Activity_) item).tag != null;
        }

        @Override
        public void populateView(View view, Activity_ item)
        {
            Tag tag = item.tag;

            View provider = findViewById(view, R.id.provider);
            setOnClickListener(provider, item);

            ImageView_ icon = (ImageView_) findViewById(view, R.id.icon);
            Utils.setImageBitmap(icon, item.account);

            TextView name = (TextView) findViewById(view, R.id.name);
            name.setText(item.getAction(getContext(), name.getCurrentTextColor(), name.getTextSize(), false));

            TextView date = (TextView) findViewById(view, R.id.date);
            date.setText(DateUtils.getRelativeTimeSpanString(getContext(), item.timestamp, API.currentTimeMillis()));

            View delete = view.findViewById(R.id.delete);
            delete.setVisibility(isMe() ? View.VISIBLE : View.GONE);
            setOnClickListener(delete, item);

            ImageView img = (ImageView) findViewById(view, R.id.img);

            String url = tag.getMediaUrl();

            if(url != null && shouldLoadImages())
            {
                url = API.getImageUrl(getContext(), url, m_width[0], m_height[0], 34);
                ImageViewUtils.setImageBitmap(img, url);
            }
            else
            {
                ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
            }

            CheckedTextView check = (CheckedTextView) findViewById(view, R.id.check);
            // The check mark shows whether the activity's tag is a favourite; toggling it redraws
            // the list.
            check.setChecked(isFavorite(tag));
            setOnClickListener(check, item);

            TextView tagName = (TextView) findViewById(view, R.id.tag);
            tagName.setText(tag.name);

            TextView show = (TextView) findViewById(view, R.id.show);
            setOnClickListener(show, item);
        }

        @Override
        public void onClick(int id, Activity_ item)
        {
            switch(id)
            {
                case R.id.provider:
                    startActivity(AccountActivity.class, item.account);
                    break;

                case R.id.delete:
                    removeActivity(getAdapter(), item);
                    break;

                case R.id.check:
                    toggleFavorite(item.tag, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getAdapter().notifyDataSetChanged();
                        }
                    });

                    break;

                case R.id.show:
                    onItemClick(item);
                    break;
            }
        }

        @Override
        public void onItemClick(Activity_ item)
        {
            // Opening the row or tapping show goes to the tag's flow.
            startActivity(FlowActivity.class, item.tag);
        }
    }

    //endregion

    //endregion
}
