/*
 * Shows the about screen with the app version, contact, licenses and terms links, and views that
 * depend on rainbow mode and on the publisher name. Five logo clicks toggle a debug preference,
 * and turning it on goes through a password dialog. A long click on the logo, or 30 seconds
 * without a handled click, runs EASTER, which adds a small game and turns the licenses and terms
 * buttons into Play and High scores. EASTER is posted in onResume, reposted after each handled
 * click and removed in onPause. Once it has run, m_easter is non-null and onClick sends those two
 * buttons to the game. The best score and nickname are read in EASTER and written back in
 * onSavePreferences.
 */
package com.solvarex.appygeekchina;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.ext.text.Html;
import android.ext.view.animation.AnimationUtils;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.easter.EasterEgg;
import com.solvarex.appygeekchina.easter.EasterEggDB;
import com.solvarex.appygeekchina.stats.Stats;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AboutActivity extends BaseActivity implements View.OnLongClickListener
{
    /**
     * Counts logo clicks toward the fifth and is reset to zero only when it reaches five.
     */
    private int             m_count = 0;

    @Override
    protected void onCreate(Bundle state, Object[] args)
    {
        setContentView(R.layout.splash, -3, -3, false);

        // Logo: debug mode on repeated clicks, easter egg on long click.
        findViewById(R.id.logo).setOnClickListener(this);
        findViewById(R.id.logo).setOnLongClickListener(this);
        // Links and whatnot.
        findViewById(R.id.buttons).setVisibility(View.VISIBLE);

        // Contact.
        findViewById(R.id.contact).setOnClickListener(this);
        findViewById(R.id.contact).setVisibility(View.VISIBLE);
        // Licenses.
        findViewById(R.id.licenses).setOnClickListener(this);
        // CGU.
        findViewById(R.id.cgu     ).setOnClickListener(this);

        // The rainbow and sponsor are only shown in rainbow mode, the publisher only when it differs from the app name.

        View    rainbow = findViewById(R.id.rainbow);

        rainbow.setVisibility(isRainbow()? View.VISIBLE: View.GONE);

        View    sponsor = findViewById(R.id.sponsor);

        sponsor.setVisibility(isRainbow()? View.VISIBLE: View.GONE);

        View    publisher = findViewById(R.id.publisher);

        publisher.setVisibility(getPublisherName().equals(getAppName())? View.GONE: View.VISIBLE);

        // Application version and build date.

        TextView    version = (TextView) findViewById(R.id.version);

        // A version of 3.2 shows as "3.2." followed by the six-digit yyMMdd stamp from
        // getBuildTime.
        version.setText(getAppVersion()+"."+getBuildTime());
    }

    @Override
    protected void onPause()
    {
        // Cancels the pending game timer so the game cannot appear while the screen is paused;
        // onResume posts it again.
        removeCallbacks(EASTER);

        super.onPause();
    }

    @Override
    protected void onResume(boolean fromPause)
    {
        // Restarts the 30-second idle countdown each time the screen is shown.
        postDelayed(EASTER, 30000L);

        super.onResume(fromPause);

        Stats.onOpenAbout();
    }

    private String  getBuildTime()
    {
        SimpleDateFormat    date = new SimpleDateFormat("yyMMdd");

        // Formats a fixed epoch-millisecond constant rather than the current time, so the stamp is
        // the same on every run.
        return date.format(Long.valueOf(1463643515094L));
    }

    private void    showLicenses()
    {
        String  title = getString(R.string.dialog_licenses_title);
        String  url = "file:///android_asset/licenses.html";

        showWebView(title, url, "licenses");
    }

    private void    showCgu()
    {
        String  title = getString(R.string.dialog_cgu_title);
        String  url = API.getUrl("cgu");

        showWebView(title, url, "cgu");
    }

    @Override
    protected boolean   onClick(int id)
    {
        // Ids not handled here return false and leave the idle timer untouched.
        switch (id)
        {
            case R.id.logo:
                debug();
                break;

            case R.id.contact:
                HelpActivity.showConversation(this, "about", null);
                break;

            case R.id.licenses:
                // After EASTER has run, this button is the Play button.
                if (m_easter != null)
                    startGame();
                else
                    showLicenses();
                break;

            case R.id.cgu:
                if (m_easter != null)
                    showHighScores();
                else
                    showCgu();
                break;

            default:
                return false;
        }

        // Any handled click restarts the 30-second countdown, so the game appears by itself only
        // after 30 seconds with no handled click.
        removeCallbacks(EASTER);
        postDelayed(EASTER, 30000L);

        return true;
    }

    @Override
    public boolean  onLongClick(View v)
    {
        switch (v.getId())
        {
            case R.id.logo:
                // Cancels the timer and runs the game setup at once on the UI thread; the null
                // check in run makes later long clicks do nothing.
                removeCallbacks(EASTER);
                EASTER.run();
                return true;
        }

        return false;
    }

    private static String   MD5(String input)
    {
        // Returns the Base64 form of the digest, not hex, and returns an empty string if hashing
        // throws.
        String  md5 = "";
        try {
            MessageDigest   md = MessageDigest.getInstance("MD5");
            byte[]          digest = md.digest(input.getBytes("UTF-8"));
            md5 = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception ignore) {
        }
        return md5;
    }

    // Every fifth click on the logo toggles debug mode (enabling it asks for a password).
    private void    debug()
    {
        // Clicks one to four only count. The fifth turns debug off at once if it is on, or opens
        // the password dialog if it is off.
        if (++m_count == 5)
        {
            if (isDebug()) setDebug(false); else showPassword();

            m_count = 0;
        }
    }

    private void    showPassword()
    {
        Context         context = new ContextThemeWrapper(this, R.style.Theme);
        final EditText  edit = new AppCompatEditText(context);

        edit.setBackgroundDrawable(null);
        edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edit.setHint("Password");

        FrameLayout layout = new FrameLayout(context);

        layout.setPadding(dip(20), dip(8), dip(20), dip(8));
        layout.addView(edit);

        AlertDialog dlg =
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.debug_title))
						.setView(layout)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Compares the Base64 MD5 of the typed text with the
										// stored digest. A match enables debug; otherwise a toast
										// is shown and debug stays off.
										if (MD5(edit.getText().toString()).equals("bE9zokx06C+1e2gYSKCIMk==")) setDebug(true); else makeToast("Invalid password");
									}})
						.create();

        // Opens the keyboard with the dialog and pans the window so the field stays visible.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                                         WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        showDialog(dlg, "password");
    }

    private void    setDebug(boolean debug)
    {
        SharedPreferences.Editor    prefs = getSharedPreferences().edit();

        prefs.putBoolean("debug", debug);
        // apply writes in the background; the toast reports the new state straight away.
        prefs.apply();

        makeToast(getString(R.string.debug_title)+": "+(debug? "ON": "OFF"));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Easter Egg game.

    private EasterEgg   m_easter;
    private Button      m_start;
    private Button      m_scores;
    private TextView    m_score;
    private int         m_best;
    private String      m_nickname;

    private final Runnable EASTER = new Runnable()
    {
        @Override
        public void run()
        {
            // Skips setup once the activity is destroyed, and when a game view already exists, so
            // repeated runs never add a second one.
            if (!isDestroyed() && (m_easter == null))
            {
                m_easter = new EasterEgg(AboutActivity.this);
                m_easter.setOnGameOverListener(new EasterEgg.OnGameOverListener() { public void onGameOver() { stopGame(); }});

                ViewGroup   content = (ViewGroup) getContentView();

                // Index 0 puts the game view first among the content's children, behind the
                // existing views.
                content.addView(m_easter, 0);

                // The licenses, terms and version views are reused as game controls, so the
                // version text is replaced by the score display.
                m_start = (Button) findViewById(R.id.licenses);
                m_start.setText("Play!");

                m_scores = (Button) findViewById(R.id.cgu);
                m_scores.setText("High scores");

                // Best score and nickname are read from the activity's preferences; the best
                // defaults to 0 and the nickname to null.
                m_best = getPreferences().getInt("score", 0);
                m_nickname = getPreferences().getString("nickname", null);

                m_score = (TextView) findViewById(R.id.version);
                m_score.setText(String.format("Score: %s\nBest: %s", 0, m_best));

                AnimationUtils.fadeIn(m_easter);
                AnimationUtils.fadeOut(findViewById(R.id.logo));
                AnimationUtils.fadeOut(findViewById(R.id.publisher));
            }
        }};

	////////////////////////////////////////////////////////////////////////////////////////////////

    private void    startGame()
    {
        // Both buttons are disabled during play so a second start or the scores dialog cannot
        // open. stopGame, called from the game-over listener, re-enables them.
        m_start.setEnabled(false); m_start.setClickable(false);
        m_scores.setEnabled(false); m_scores.setClickable(false);
        m_score.setVisibility(View.GONE);

        m_easter.start();
    }

    private void    stopGame()
    {
        m_start.setEnabled(true); m_start.setClickable(true);
        m_scores.setEnabled(true); m_scores.setClickable(true);

        int score = m_easter.getScore();

        // Only a strictly higher score is recorded, so equalling the best score does not ask for
        // initials.
        if (score > m_best)
        {
            // New high score !
            addScore(score);

            m_best = score;
        }

        m_score.setVisibility(View.VISIBLE); m_score.setText(String.format("Score: %s\nBest: %s", score, m_best));
    }

    private void    addScore(int score)
    {
        // Passes both callbacks to EasterEggDB. Through NAME_GETTER it can ask for initials with
        // the input dialog, and through SCORES_SETTER it can show a list of scores.
        EasterEggDB.addScore(this, score, NAME_GETTER, SCORES_SETTER);
    }

    private final EasterEggDB.NameGetter    NAME_GETTER = new EasterEggDB.NameGetter()
    {
        @Override
        public void getName(EasterEggDB.NameSetter setter)
        {
            showInput(setter);
        }
    };

    private final EasterEggDB.HighScoresSetter  SCORES_SETTER = new EasterEggDB.HighScoresSetter()
    {
        @Override
        public void setHighScores(ArrayList<EasterEggDB.HighScore> scores)
        {
            showHighScores(scores);
        }
    };

    private void    showInput(final EasterEggDB.NameSetter setter)
    {
        Context             context = new ContextThemeWrapper(this, R.style.Theme);
        final EditText      edit = new AppCompatEditText(context);
        edit.setBackgroundDrawable(null);
        edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Allows at most three characters, typed in capitals, to match the three-wide name column
        // of the table.
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        edit.setText(m_nickname);
        edit.setHint("Enter your initials");

        FrameLayout layout = new FrameLayout(context);

        layout.setPadding(dip(20), dip(8), dip(20), dip(8));
        layout.addView(edit);

        AlertDialog dlg =
                new AlertDialog.Builder(this)
                        .setTitle("You made a high score!")
                        .setView(layout)
                        .setPositiveButton(R.string.continue_,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Empty input reopens the dialog, so the setter is only
                                        // called with non-empty initials. These are also kept as
                                        // the prefill for next time and are saved later.
                                        if (edit.getText().length() > 0)
                                        {
                                            m_nickname = edit.getText().toString();

                                            setter.setName(m_nickname);
                                        }
                                        else
                                            showInput(setter);
                                    }})
                        .create();

        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                                         WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        showDialog(dlg, "high score");
    }

    private void    showHighScores()
    {
        EasterEggDB.getHighScores(this, SCORES_SETTER);
    }

    private void    showHighScores(ArrayList<EasterEggDB.HighScore> scores)
    {
        // Builds a monospaced table. For rank 1 with score 1234 and name "AB", the row is "1ST
        // .....1234  .AB". A null entry gives "........." for the score and " ..." for the name.
        StringBuffer    buf = new StringBuffer("RANK   SCORE   NAME");
        int             i = 0;

        for (EasterEggDB.HighScore hs : scores)
        {
            buf.append(String.format("\n%s %s %s",
                                     pad(pos(i+1), ' ', 4, false),
                                     pad((hs != null)? (""+hs.score): "", '.', 9, true),
                                     pad(pad((hs != null)? hs.name: "", '.', 3, true), ' ', 4, true)));
            i++;
        }

        // Spaces become &nbsp; so the HTML keeps the column alignment, and newlines become <br>;
        // the <tt> wrapper gives a fixed-width font.
        String  msg = buf.toString().replace(" ", "&nbsp;").replace("\n", "<br>");

        showInformationMessage("High scores", Html.fromHtml("<tt>"+msg+"</tt>"), getString(R.string.close), null);
    }

    private static String    pos(int i)
    {
        // 11, 12 and 13 get TH; otherwise the last digit picks the suffix, giving 1ST, 2ND, 3RD,
        // 4TH and 21ST.
        if ((i != 11) && (i != 12) && (i != 13))
            switch (i % 10) { case 1: return i+"ST"; case 2: return i+"ND"; case 3: return i+"RD"; }

        return i+"TH";
    }

    private static String   pad(String s, char c, int n, boolean left)
    {
        while (s.length() < n) if (left) s = c+s; else s = s+c;

        return s;
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
    // Preferences.

    @Override
    protected void  onSavePreferences(SharedPreferences.Editor prefs)
    {
        // Uses the same keys that EASTER reads, so the best score and initials carry over to the
        // next game.
        prefs.putInt("score", m_best);
        prefs.putString("nickname", m_nickname);

        super.onSavePreferences(prefs);
    }
}
