/*
 * Shows a launcher screen with a grid of news sections and articles, and reloads it on a swipe,
 * after the disclaimer callback, or when the data is stale. The layout is built once in
 * onFinishInflate. After that, each scroll event moves a header up with the first visible section
 * view, relabels a button with the current section, and hides or shows the catalog button by
 * scroll direction. Taps on sections, articles, the section button and the catalog become
 * deep-link URLs that only this app's own package may handle. While the activity is started it
 * hides LauncherService's floating icon, and it shows the icon again on stop.
 */
package com.solvarex.appygeekchina.launcher;

import android.content.Intent;
import android.content.res.Configuration;
import android.ext.util.Log;
import android.ext.widget.MarginItemDecoration;
import android.ext.widget.RecyclerViewArrayAdapter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.widget.Disclaimer;
import com.samsung.zeropage.ZeroPageActivity;
import com.sohu.push.helpers.SohuPushSDK;

public class LauncherActivity
        extends ZeroPageActivity
        implements RecyclerViewArrayAdapter.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Passed as the source of every deep link built here, including the catalog URL.
     */
    private static String SOURCE = "minus1";

    private View m_header;
    private View m_logo;
    private View m_catalog;
    private SwipeRefreshLayout m_refresh;
    private RecyclerView m_list;
    private ArticlesAdapter m_adapter;
    private Button m_button;

    /**
     * Sum of favourite tag ids taken in onStart; isConfigChanged compares a fresh sum against it
     * to detect edited favourites.
     */
    private int m_config = 0;
    /**
     * Time in milliseconds of the last load; 0 means never, so the first unforced refresh passes
     * the 20-minute check.
     */
    private long m_time = 0;
    private int m_screenWidth;
    private int m_margin;
    private int m_gravity;
    private int m_headerHeight;
    /**
     * Scroll distance added up while the direction stays the same; it is reset to 0 whenever the
     * sign of dy flips.
     */
    private int m_scrollY = 0;

    private Tag m_section;
    /**
     * Counts logo taps for showVersion.
     */
    private int m_count = 0;


    @Override
    protected void onCreate(Bundle state, Object[] args) {
        super.onCreate(state, args);
        setContentView(R.layout.launcher);
        requestPermissions();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // initLayout must run before showDisclaimer, because the disclaimer callback only
        // refreshes once m_adapter exists.
        initLayout();
        showDisclaimer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        requestPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Stats.onOpenLauncher(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        initConfig();
        // The floating icon stays hidden while this screen is visible, and onStop shows it again.
        LauncherService.setVisible(this, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LauncherService.setVisible(this, true);
    }

    @Override
    protected void onPostRestart() {
        super.onPostRestart();
        showDisclaimer();
    }

    private void showDisclaimer() {
        Disclaimer.show(
                this,
                new Runnable() {
                    @Override
                    public void run() {
                        // Forces a load when the list is empty or the favourites sum changed;
                        // otherwise it loads only if 20 minutes have passed since the last load.
                        if (m_adapter != null) refresh(isRefreshNeeded());
                    }
                }
        );
    }

    private void requestPermissions() {
        SohuPushSDK.requestPermissions(
                this,
                new Runnable() {
                    @Override
                    public void run() {
                    }
                }
        );
    }

    private void initLayout() {
        m_header = findViewById(R.id.header);
        m_header.setOnClickListener(this);
        m_logo = findViewById(R.id.logo);
        m_logo.setOnClickListener(this);
        m_button = (Button)m_header.findViewById(R.id.name);
        m_button.setOnClickListener(this);
        m_button.setVisibility(View.INVISIBLE);

        m_screenWidth = getWindowRect().width();
        m_margin = getResources().getDimensionPixelSize(R.dimen.launcher_item_margin);
        // For example, a margin of 8px at density 2 gives 8 + 96 + 8 = 112px.
        m_headerHeight = m_margin + dip(48) + m_margin;
        m_gravity = getResources().getInteger(R.integer.launcher_header_gravity);

        m_refresh = (SwipeRefreshLayout)findViewById(R.id.refresh);
        m_refresh.setColorSchemeColors(getResources().getColor(R.color.accent));
        // With a 112px header at density 2, the spinner starts at 112 - 80 = 32px and rests at 112
        // + 32 = 144px.
        m_refresh.setProgressViewOffset(false, m_headerHeight - dip(40), m_headerHeight + dip(16));
        m_refresh.setOnRefreshListener(this);

        m_adapter = new ArticlesAdapter(this);
        m_adapter.setOnItemClickListener(this);

        // The grid width is the adapter's largest column span, and the lookup below gives each
        // position its own span within it.
        GridLayoutManager layout = new GridLayoutManager(this, m_adapter.getMaxColSpan());
        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return m_adapter.getColSpan(position);
            }
        });

        m_list = (RecyclerView)findViewById(R.id.list);
        m_list.setHasFixedSize(true);
        m_list.setLayoutManager(layout);
        m_list.addItemDecoration(new MarginItemDecoration(0, m_margin, m_margin, 0));
        m_list.setAdapter(m_adapter);
        m_list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                onScrollChanged(view, dx, dy);
            }
        });
        // Adds the header height on top of whatever bottom padding the layout already declares.
        m_list.setPadding(
                m_list.getPaddingLeft(),
                m_list.getPaddingTop(),
                m_list.getPaddingRight(),
                m_headerHeight + m_list.getPaddingBottom()
        );

        m_catalog = findViewById(R.id.catalog);
        m_catalog.setOnClickListener(this);
    }

    public int getHeaderHeight() {
        return  m_headerHeight;
    }

    private int dip(int size) {
        // The cast truncates; 48 at density 1.5 gives 72, and 16 at density 1.33 gives 21.
        return (int)(size * getResources().getDisplayMetrics().density);
    }

    private void initConfig() {
        m_config = getConfig();
    }

    /**
     * If loading favourites throws, the sum built so far is kept, which is 0 when the load fails
     * before iterating.
     */
    private int getConfig() {
        int config = 0;
        try {
            for (Tag tag : Database.loadFavorites(this)) config = config + tag.id;
        }
        catch (Exception ignored) {}
        return config;
    }

    private boolean isConfigChanged() {
        return m_config != getConfig();
    }

    @Override
    public void onRefresh() {
        refresh(true);
    }

    private void refresh(boolean force) {
        long now = System.currentTimeMillis();
        // Unforced calls load at most once per 20 minutes; m_time is updated only when a load is
        // started.
        if (force || now >= m_time + DateUtils.MINUTE_IN_MILLIS * 20) {
            ArticlesLoader.load(this, m_adapter);
            m_time = now;
        }
    }

    private boolean isRefreshNeeded() {
        return m_adapter.getItemCount() == 0 || isConfigChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // m_adapter is null until onFinishInflate has run, so a change arriving earlier is
        // ignored.
        if (m_adapter != null) {
            m_adapter.relayout(this);
            m_adapter.notifyDataSetChanged();
        }
    }

    private void onScrollChanged(RecyclerView view, int dx, int dy) {
        // The header offset and paddings are only adjusted when a section view is on screen, but
        // the button and the catalog are updated on every call.
        View section = getSectionView(view);
        m_section = getSectionTag(view);
        if (section != null) {
            int ofsY = getTranslationY(section);
            m_header.setTranslationY(-ofsY);

            // With a right-aligned header the logo sits on the left, so the header is padded from
            // the left by the logo's right edge. In the other case it is padded from the right by
            // the distance from the logo to the screen edge.
            if ((m_gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                int padding = m_logo.getRight();
                setPaddingLeft(m_header, padding);

                // The section header receives the same padding scaled by how far the header has
                // moved, minus one margin.
                padding = getPaddingLeftOrRight(section, padding);
                setPaddingLeft(section, padding - m_margin);
            }
            else {
                int padding = m_screenWidth - m_logo.getLeft();
                setPaddingRight(m_header, padding);

                padding = getPaddingLeftOrRight(section, padding);
                setPaddingRight(section, padding - m_margin);
            }
        }

        m_button.setText(m_section != null ? m_section.name : null);
        m_button.setVisibility(m_section != null ? View.VISIBLE : View.INVISIBLE);

        boolean up = (dy > 0 ? true : false);
        // For example, dy values of +10 and +10 give 20; a following -5 resets the total to 0 and
        // then stores -5.
        if (up != (m_scrollY > 0 ? true : false)) m_scrollY = 0;
        m_scrollY = m_scrollY + dy;

        boolean bottom = false;
        try {
            // canScrollVertically(1) returns false once the list cannot scroll further down.
            bottom = !view.canScrollVertically(1);
        }
        catch (NullPointerException e) {
            bottom = false;
        }
        // The catalog changes only after more than 16dp of travel in one direction, or at the
        // bottom. It is hidden while the content moves up (dy positive) and shown when scrolling
        // back or at the bottom.
        if (Math.abs(m_scrollY) > dip(16) || bottom) setVisibility(m_catalog, m_scrollY >= 0 && !bottom ? View.GONE : View.VISIBLE);
    }

    private int getTranslationY(View view) {
        // y is the section's top, less one margin. When it lies inside the header band, the header
        // is pushed up by the overlap h - y. For example, with h = 112, top = 58 and margin = 8, y
        // = 50 and the offset is 62. Outside the band the result is 0.
        int y = view.getTop() - m_margin;
        int h = m_header.getHeight();
        return y <= 0 || y >= h ? 0 : h - y;
    }

    private int getPaddingLeftOrRight(View view, int padding) {
        int y = -(int)m_header.getTranslationY();
        int h = m_header.getHeight();
        // The fraction is 2y/h capped at 1, so full padding is reached once the header has moved
        // half its height. For example, padding 100 with y = 28 and h = 112 gives 50.
        return (int)(padding * Math.min((2.0f * y / h), 1.0f));
    }

    private View getSectionView(RecyclerView view) {
        View child;
        int count = view.getChildCount();
        // Children are scanned in layout order, and the first one whose view type is 0 is
        // returned.
        for (int i = 0; i < count; i++) {
            child = view.getChildAt(i);
            RecyclerView.ViewHolder holder = view.getChildViewHolder(child);
            // view type 0 is a section header
            if (holder.getItemViewType() == 0) return child;
        }
        return null;
    }

    private Tag getSectionTag(RecyclerView view) {
        View child = view.getChildAt(0);
        if (child != null) {
            RecyclerView.ViewHolder holder = view.getChildViewHolder(child);
            // Any other view type is an article, so the loop below walks back to the nearest
            // earlier section item.
            int position = holder.getAdapterPosition();
            // NOTE: The holder has no adapter position yet.
            // Ignore this and trigger another onScroll event.
            if (position == RecyclerView.NO_POSITION) {
                // Reposts a zero-delta scroll so the section is recomputed once the holder is
                // bound; this pass returns null and hides the button.
                post(new Runnable() {
                    @Override
                    public void run() {
                        onScrollChanged(m_list, 0, 0);
                    }
                });
            }
            else {
                while (position >= 0 && m_adapter.getItemViewType(position) != 0) position--;
                return (Tag)m_adapter.getItem(position);
            }
        }
        return null;
    }

    private void setPaddingLeft(View view, int padding) {
        view.setPadding(padding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    private void setPaddingRight(View view, int padding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), padding, view.getPaddingBottom());
    }

    private void setVisibility(View view, int visibility) {
        // The animation runs only on a real change, so repeated calls with the same value do
        // nothing.
        if (view.getVisibility() != visibility) {
            Animation anim = null;
            if (visibility == View.VISIBLE) {
                // Slides up into place from 1.5 times the view's own height below.
                anim = new TranslateAnimation(
                        Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.5f,
                        Animation.ABSOLUTE, 0.0f
                );
                anim.setDuration(300);
                view.setVisibility(View.VISIBLE);
                view.startAnimation(anim);
            }
            else {
                anim = new TranslateAnimation(
                        Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.5f
                );
                anim.setDuration(300);
                view.startAnimation(anim);
                // GONE is set right after starting the slide-down, so the animation plays while
                // the view is already gone from layout.
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The header is also registered as a listener but has no case here, so taps on it are
        // consumed without any action.
        switch (view.getId()) {
            case R.id.name:
                openFlow(m_section);
                break;
            case R.id.catalog:
                openCatalog();
                break;
            case R.id.logo:
                showVersion();
        }
    }

    @Override
    public void onItemClick(View view, Object item) {
        // Adapter items are either Tag sections or News articles; anything that is not a Tag is
        // cast to News.
        if (item instanceof Tag) {
            Tag section = (Tag)item;
            openFlow(section);
        }
        else {
            News article = (News)item;
            openNews(article.section, article);
        }
    }

    private void showVersion() {
        // Shows the name and version on every fifth logo tap, then starts counting again.
        if (++m_count == 5) {
            makeToast(getAppName() + " " + getAppVersion());
            m_count = 0;
        }
    }

    private void openFlow(Tag tag) {
        startDeepLink(DeepLinkActivity.getLink(this, tag, null, SOURCE));
    }

    private void openNews(Tag tag, News news) {
        startDeepLink(DeepLinkActivity.getLink(this, tag, news, SOURCE));
    }

    private void openCatalog() {
        startDeepLink(getString(R.string.app_scheme) + "://" + "catalog" + "?" + "source" + "=" + SOURCE);
    }

    private void startDeepLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Restricts the link to this app. Any failure to parse the URL or resolve an activity
            // is logged instead of crashing the launcher.
            intent.setPackage(getPackageName());
            startActivity(intent);
        }
        catch (Exception e) {
            Log.e(e);
        }
    }
}
