/*
 * Shows the reading profile: read, rate and share counts above a 3D tag cloud, or a tutorial panel
 * with a progress bar while tags are not shown yet. onCreate restores the cloud shape and the
 * tutorial flag from preferences, then picks one of three states: a disabled warning, the
 * tutorial, or the cloud filled by loadTags, whose background task hands the fetched tags to
 * setupTags. Clicking a tag animates the cloud out and opens FlowActivity after the same delay.
 * The shape and m_tutorial are written back in onSavePreferences, and the selected tag is kept
 * across recreation through the instance-state bundle.
 */
package com.solvarex.appygeekchina;

import android.content.SharedPreferences;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.support.ConfigurationCompat;
import android.ext.text.format.NumberFormat;
import android.ext.util.Log;
import android.ext.view.ViewUtils;
import android.ext.widget.TextViewUtils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.accounts.ConnectionManager;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.stats.StatsV2;
import com.solvarex.appygeekchina.tagnav.TagNav;
import com.solvarex.appygeekchina.tasks.BaseTask;
import com.solvarex.appygeekchina.widget.Cloud3dView;

import java.util.ArrayList;

public class ProfileActivity extends BaseActivity implements ConnectionManager.Listener, Cloud3dView.OnTagClickListener {

    /**
     * Created on the first connect click and reused for later clicks; stays null until then.
     */
    private ConnectionManager m_manager;

    /**
     * Becomes true once the user chooses to show the cloud from the trained tutorial; saved as
     * "tutorial" so the next launch skips the tutorial and loads tags directly.
     */
    private boolean m_tutorial;

    @Override
    protected void onCreate(Bundle savedInstanceState, Object... params) {
        // The theme is set before setContentView because a theme only affects views inflated after
        // it is applied.
        if (isNightMode() && !isBlackByDefault())
            setTheme(R.style.Theme_Black);

        setContentView(R.layout.profile);

        SharedPreferences preferences = getPreferences();
        int currentShape = preferences.getInt("currentShape", 0);
        m_tutorial = preferences.getBoolean("tutorial", false);

        // Only non-null when the activity is recreated; onSaveInstanceState stores the tag under
        // the same key.
        Tag currentTag = null;
        if (savedInstanceState != null) {
            currentTag = savedInstanceState.getParcelable("currentTag");
        }

        Cloud3dView cloud3d = (Cloud3dView)findViewById(R.id.cloud);
        cloud3d.setShape(currentShape);
        // Landscape uses a slightly smaller radius than portrait.
        cloud3d.setRadius(isLandscape() ? 0.7f : 0.8f);
        cloud3d.setOnTagClickListener(this);
        cloud3d.requestFocus();

        findViewById(R.id.flat).setOnClickListener(this);
        findViewById(R.id.sphere).setOnClickListener(this);
        findViewById(R.id.barrel).setOnClickListener(this);

        // When enabled, the cloud is loaded only if the user is trained and the flag is set, and
        // the tutorial is shown otherwise; when disabled, a warning is shown and the counters are
        // not filled.
        if (TagNav.isEnabled(this)) {
            showProfile(true);
            if (TagNav.isTrained(this)) {
                if (m_tutorial) {
                    // Show collected tags
                    loadTags(currentTag);
                }
                else {
                    // Show tutorial button !
                    showTutorial(true);
                    m_tutorial = false;
                }
            }
            else {
                // Show tutorial start button !
                showTutorial(false);
                // Clearing the flag means that, after training, the trained tutorial is shown
                // again before the cloud.
                m_tutorial = false;
            }
        }
        else {
            showProfile(false);
            showErrorMessage(
                getString(R.string.dialog_warning_title),
                getString(R.string.profile_disabled),
                true
            );
        }
    }

    @Override
    protected void onResume(boolean firstStart) {
        // The entry animation runs only on the first start, not on every resume.
        if (firstStart) {
            Cloud3dView cloud3d = (Cloud3dView)findViewById(R.id.cloud);
            cloud3d.startLayoutAnimation(false, true, 1000);
        }
        super.onResume(firstStart);
        // Records the profile opening together with whether the user is trained.
        StatsV2.onOpenProfile(TagNav.isTrained(this));
    }

    /**
     * With enabled false the counters keep their layout text, but colours and the cloud background
     * are applied either way.
     */
    private void showProfile(boolean enabled) {
        // No ActionBar shadow
        setActionBarElevation(0.0f);

        TextView textView;

        TextView resume1 = (TextView)findViewById(R.id.read);
        TextView resume2 = (TextView)findViewById(R.id.rate);
        TextView resume3 = (TextView)findViewById(R.id.share);

        // Only the read and share labels get the icon colour filter; all three get the text
        // colour.
        int color = tab_icon(isBlack());

        textView = resume1;
        TextViewUtils.setColorFilter(textView, 0, color);

        textView = resume3;
        TextViewUtils.setColorFilter(textView, 0, color);

        color = tab_text(isBlack());
        resume1.setTextColor(color);
        resume2.setTextColor(color);
        resume3.setTextColor(color);

        if (enabled) {
            resume1.setText(NumberFormat.format(TagNav.getNbRead(this)));
            resume2.setText(NumberFormat.format(TagNav.getNbRate(this)));
            resume3.setText(NumberFormat.format(TagNav.getNbShare(this)));
        }

        Cloud3dView cloud3d = (Cloud3dView)findViewById(R.id.cloud);
        int screenWidth = ConfigurationCompat.smallestScreenWidthDp(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Half the smallest screen width in pixels; the cast comes before the halving, so 360 dp
        // at density 2.75 gives 990 / 2 = 495.
        int radius = (int)(screenWidth * metrics.density)/2;
        // Relies on the cloud's layout giving it a background; a null one would fail on the next
        // line.
        Drawable background = cloud3d.getBackground();
        background.setAlpha(128); // 50%
        background.setLevel(7500); // 75%
        background = new CenterDrawable(background, 0, radius, radius);
        cloud3d.setBackgroundDrawable(background);
    }

    private int tab_icon(boolean isBlack) {
        return getResources().getColor(!isBlack ? R.color.title_icon : R.color.title_icon_inverse);
    }

    private int tab_text(boolean isBlack) {
        return getResources().getColor(!isBlack ? R.color.profile_text : R.color.profile_text_inverse);
    }

    /**
     * trained picks the message pair and whether the show button appears; the connect button is
     * visible only while no account is connected.
     */
    private void showTutorial(boolean trained) {
        View view = findViewById(R.id.tutorial);
        ViewUtils.scale(view, TutorialActivity.computeScale(this));
        view.setVisibility(View.VISIBLE);

        findViewById(R.id.connect).setVisibility(!AccountManager.isConnected(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.connect).setOnClickListener(this);

        if (trained) {
            ((TextView)findViewById(R.id.message1)).setText(getString(R.string.profile_message1b));
            ((TextView)findViewById(R.id.message2)).setText(getString(R.string.profile_message2b));
            findViewById(R.id.show).setVisibility(View.VISIBLE);
            findViewById(R.id.show).setOnClickListener(this);
        }
        else {
            ((TextView)findViewById(R.id.message1)).setText(getString(R.string.profile_message1, getAppName()));
            ((TextView)findViewById(R.id.message2)).setText(getString(R.string.profile_message2));
        }

        int nbRead = TagNav.getNbRead(this);
        int nbMax = 50;

        // Progress is capped at 50 reads, so any higher count still gives 100%.
        nbRead = Math.min(nbRead, nbMax);

        // Example: 37 reads give round(3700 / 50f) = 74; zero or negative counts give 0.
        int percent = nbRead > 0 ? Math.round(100 * nbRead / (float)nbMax) : 0;

        View bView = findViewById(R.id.bar1);
        LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams)bView.getLayoutParams();
        // bar1 and bar2 weights always sum to 100, splitting the row by the percentage.
        barParams.weight = percent;

        bView = findViewById(R.id.bar2);
        barParams = (LinearLayout.LayoutParams)bView.getLayoutParams();
        barParams.weight = 100 - percent;

        // Below 20% the label goes on bar2, otherwise on bar1; with 5 reads the text "10%" sits in
        // bar2.
        bView = percent < 20 ? findViewById(R.id.bar2) : findViewById(R.id.bar1);
        ((TextView)bView).setText(percent + "%");

        ((ImageView)findViewById(R.id.interest)).setImageLevel(7500);

        // The tutorial replaces the cloud and shape buttons; hideTutorial reverses both.
        findViewById(R.id.cloud).setVisibility(View.GONE);
        findViewById(R.id.buttons).setVisibility(View.GONE);
    }

    private void hideTutorial() {
        findViewById(R.id.tutorial).setVisibility(View.GONE);

        findViewById(R.id.cloud).setVisibility(View.VISIBLE);
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);
    }

    /**
     * selected is passed to the cloud as its current tag once the tags arrive.
     */
    private void loadTags(final Tag selected) {
        BaseTask<ArrayList<Tag>> getter = new BaseTask<ArrayList<Tag>>(this) {
            @Override
            protected void doInBackground() throws Exception {
                // The cloud size comes from resources, and the query tag is built with the fixed
                // id -1016 and no name.
                int size = getResources().getInteger(R.integer.tags_cloud_size);
                ArrayList<Tag> tags = API.getTags(ProfileActivity.this, Tag.makeTag(ProfileActivity.this, -1016, null, 0, null), size);
                publishProgress(tags);
            }

            @Override
            protected void onProgressUpdate(ArrayList<Tag> tags) {
                // The result arrives after the fetch, so it is dropped if the activity was
                // destroyed in the meantime.
                if (!ProfileActivity.this.isDestroyed()) {
                    setupTags(tags, selected);
                }
            }
        };
        getter.execute();
    }

    private void setupTags(ArrayList<Tag> tags, Tag selected) {
        // A null or empty result becomes a single placeholder tag with id 0, which onTagClick
        // ignores.
        if (tags == null || tags.size() == 0) {
            tags = new ArrayList<Tag>();
            tags.add(Tag.makeTag(this, 0, getString(R.string.no_tags), 0, null));
        }

        Cloud3dView cloud3d = (Cloud3dView)findViewById(R.id.cloud);
        cloud3d.setTags(tags);
        cloud3d.setCurrentTag(selected);
        cloud3d.startLayoutAnimation(true, false, 1000);
    }

    @Override
    public void onTagClick(Cloud3dView v, final Tag tag, int position) {
        // Tags without an ID are not clickable
        if (tag.id != 0) {
            // The 500 ms out-animation matches the 500 ms delay, so FlowActivity starts as the
            // animation ends.
            Cloud3dView cloud3d = (Cloud3dView) findViewById(R.id.cloud);
            cloud3d.startLayoutAnimation(false, false, 500);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(FlowActivity.class, tag);
                }
            }, 500);
        }
    }

    private void connect() {
        if (m_manager == null)
            m_manager = new ConnectionManager(this, this);

        m_manager.connect(null, false);
    }

    @Override
    public void onConnect(Account account, boolean create) {
        // Once an account connects, the connect button is no longer needed.
        findViewById(R.id.connect).setVisibility(View.GONE);
    }

    @Override
    public void onUpdate(boolean updated) {
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void onError(Throwable e) {
        Log.e(e);
        // Connection errors are logged, then shown with the exception message.
        showErrorMessage(e.getMessage(), false);
    }

    @Override
    public void onCancel() {
    }

    @Override
    protected boolean onClick(int id) {
        // Shape values 0 flat, 1 sphere and 2 barrel are the ones saved as "currentShape"; other
        // ids return false so the click is reported as unhandled.
        switch (id) {
            case R.id.barrel:
                setShape(2);
                break;
            case R.id.flat:
                setShape(0);
                break;
            case R.id.sphere:
                setShape(1);
                break;
            case R.id.connect:
                connect();
                break;
            case R.id.show:
                // Switches from the tutorial to the cloud and sets the flag so later launches load
                // tags directly.
                hideTutorial();
                m_tutorial = true;
                loadTags(null);
                break;
            default:
                return false;
        }
        return true;
    }

    private void setShape(int shape) {
        Cloud3dView cloud3d = (Cloud3dView)findViewById(R.id.cloud);
        // Changes shape with a 500 ms transition, unlike the immediate setShape call in onCreate.
        cloud3d.setShape(shape, 500);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Cloud3dView cloud3d = (Cloud3dView)findViewById(R.id.cloud);
        // Read back in onCreate to restore the selected tag.
        outState.putParcelable("currentTag", cloud3d.getCurrentTag());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSavePreferences(SharedPreferences.Editor editor) {
        Cloud3dView cloud3d = (Cloud3dView)findViewById(R.id.cloud);
        // These keys match the ones read in onCreate.
        editor.putInt("currentShape", cloud3d.getShape());
        editor.putBoolean("tutorial", m_tutorial);
        super.onSavePreferences(editor);
    }
}
