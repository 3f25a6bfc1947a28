/*
 * Provides an abstract base activity that the app's screens extend, routing creation through a
 * final onCreate that decodes positional arguments from the launching intent and passes them to
 * the abstract onCreate(Bundle, Object[]). makeIntent encodes those arguments as arg0, arg1, ...
 * extras and parseIntent decodes them the same way, while onNewIntent sends freshly parsed
 * arguments to onRestart(Object[]). Lifecycle overrides keep created, started, paused and
 * destroyed flags and report each stage to Application. The class can also show its content inside
 * a dialog whose view findViewById searches first, records per-orientation window sizes in shared
 * preferences, plays queued transition animations on start and finish, and fans activity results
 * out to registered listeners.
 */
package android.ext.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.ext.content.IntentUtils;
import android.ext.content.pm.PackageUtils;
import android.ext.content.res.ResourcesUtils;
import android.ext.os.ParcelableReference;
import android.ext.os.StrictMode;
import android.ext.preference.Preferences;
import android.ext.support.PermissionChecker;
import android.ext.util.Config;
import android.ext.util.Log;
import android.ext.util.MemoryLeaks;
import android.ext.widget.AlertUtils;
import android.ext.widget.ToastUtils;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.solvarex.appygeekchina.R;
import com.samsung.multiwindow.SMultiWindow;

import java.util.ArrayList;

/**
 * Subclasses must implement onCreate(Bundle, Object[]), and must override onRestart(Object[]) if
 * they can receive a new intent, because the default throws.
 */
public abstract class Activity
        extends AppCompatActivity
{
    /**
     * Compared against SDK levels 16, 17, 19 and 21 below to choose between platform code paths.
     */
    public static final int API_LEVEL = Config.API_LEVEL;
    /**
     * Static, so it is shared by every instance: it is set when a transition is overridden while a
     * startActivity call is pending, which makes the next activity's onStart skip its own queued
     * start animation, and it is cleared after every base onStart.
     */
    private static boolean m_override = false;
    /**
     * Static caches of the last visible display frame per orientation, shared by all activities
     * and mirrored into shared preferences under the "land" and "port" prefixes.
     */
    private static final Rect RECT_LAND = new Rect();
    private static final Rect RECT_PORT = new Rect();
    private View m_content;
    private Dialog m_dlg;
    /**
     * The requested size is kept unresolved, so a -3 value can be resolved again against the new
     * orientation when the configuration changes.
     */
    private int m_dlgWidth;
    private int m_dlgHeight;
    private View m_dlgView;
    private Bundle m_state;
    /**
     * Stays false while the subclass onCreate runs, so isCreated reports false until that call
     * returns.
     */
    private boolean m_created = false;
    private boolean m_started = false;
    /**
     * Set by onRestart and read by the following onStart, which tells Application whether this
     * start is a restart.
     */
    private boolean m_restart = false;
    private boolean m_paused = false;
    private boolean m_destroyed = false;
    private boolean m_dispatch = false; // set while dispatchStart() runs onStart()
    /**
     * Animation resource ids queued by setWindowAnimations; zero means no animation is queued.
     */
    private int m_startExitAnim = 0;
    private int m_startEnterAnim = 0;
    private int m_stopExitAnim = 0;
    private int m_stopEnterAnim = 0;
    /**
     * True from startActivity(Intent) until the next resume; it suppresses the stop animation in
     * finish and marks any overridePendingTransition as belonging to the launched activity.
     */
    private boolean m_starting = false;
    /**
     * Last global visible rect of the decor view for this instance, used to skip layout passes
     * where that rect did not change.
     */
    private final Rect RECT = new Rect();
    /**
     * Turned on by the first getPreferences() call; only then does onPause ask the subclass to
     * write preferences.
     */
    private boolean m_saveOnExit = false;
    /**
     * Only a top-level activity holds listeners; a child forwards add and remove calls to its
     * parent.
     */
    private final ArrayList<OnActivityResultListener> m_listeners = new ArrayList<OnActivityResultListener>();
    
    /**
     * Callback for results delivered to onActivityResult; each registered listener receives every
     * result regardless of request code.
     */
    public static interface OnActivityResultListener
    {
        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }
    
    /**
     * Final, so the order here is fixed: the content view is captured and the state stored before
     * super.onCreate, Application is notified after it, and only then does the subclass
     * initialize.
     */
    @Override
    protected final void onCreate( Bundle state )
    {
        Log.d( ">>>>>>>>>>>>>> " + getClass().getName() + " CREATE <<<<<<<<<<<<<<" );
        
        // enable StrictMode
        StrictMode.setPolicy( 2 );
        
        // save content view
        saveContentView();
        
        // save state
        m_state = state;
        
        // call super with state
        try {
            // An IllegalStateException from the superclass is only logged, and creation continues
            // with the rest of this method.
            super.onCreate( state );
        }
        catch (IllegalStateException exc) {
            Log.w( exc );
        }
        
        // notify application
        Application.onCreateActivity( this );
        
        // restore not destroyed state
        m_destroyed = false;
        
        // check for restart for result
        if (isRestartedForResult( state )) {
            setTitle( null );
        }
        // normal initialization
        else {
            // initialize acitvity
            Object[] args = parseIntent( getIntent() );
            if (args != null) {
                // Cleared before the call and set after it, even when it throws; after an
                // IllegalStateException m_destroyed is true, so isCreated still reports false.
                m_created = false;
                try {
                    onCreate( state, args );
                }
                catch (IllegalStateException exc) {
                    Log.w( exc );
                    // mark as destroyed
                    m_destroyed = true;
                }
                m_created = true;
            }
            else {
                // no arguments, just exit here
                finish();
            }
            // Installed after the subclass has set its layout, and also when finish() was
            // requested, because the activity still lays out until it is gone.
            initWindowRect();
        }
    }
    
    /**
     * Only marks the restart here; Application hears about it through the start notification that
     * follows.
     */
    @Override
    protected void onRestart()
    {
        Log.d( ">>>>>>>>>>>>>> " + getClass().getName() + " RESTART <<<<<<<<<<<<<<" );
        super.onRestart();
        // notify onStart
        m_restart = true;
    }
    
    @Override
    protected void onStart()
    {
        Log.d( ">>>>>>>>>>>>>> " + getClass().getName() + " START <<<<<<<<<<<<<<" );
        // When dispatchStart drives this method, the base work is skipped so super.onStart and the
        // Application notification do not run a second time, while subclass code in an override of
        // onStart still runs.
        if (!m_dispatch) {
            super_onStart();
            // notify application
            Application.onStartActivity( this, m_restart );
            m_started = true;
            m_restart = false;
        }
    }
    
    /**
     * Preferences are written before super.onPause, so subclass values are queued in the editor
     * while the activity is still in a consistent state; apply() writes them asynchronously.
     */
    @Override
    protected void onPause()
    {
        Log.d( ">>>>>>>>>>>>>> " + getClass().getName() + " PAUSE <<<<<<<<<<<<<<" );
        // store preferences
        if (m_saveOnExit) {
            SharedPreferences.Editor ed = getPreferences().edit();
            onSavePreferences( ed );
            ed.apply();
        }
        // call super method
        super.onPause();
        // notify application
        Application.onPauseActivity( this );
        // activity is paused
        m_paused = true;
    }
    
    @Override
    protected void onResume()
    {
        Log.d( ">>>>>>>>>>>>>> " + getClass().getName() + " RESUME <<<<<<<<<<<<<<" );
        // m_paused is only true after an earlier pause, so references are cleared on resumes that
        // follow a pause but not on the first resume after creation.
        if (m_paused) {
            // clear references held for this context
            ParcelableReference.clearContext( this );
        }
        // call super method
        super_onResume();
        // notify application
        Application.onResumeActivity( this );
        // activity is started
        m_paused = false;
    }
    
    @Override
    protected void onStop()
    {
        Log.d( ">>>>>>>>>>>>>> " + getClass().getName() + " STOP <<<<<<<<<<<<<<" );
        // m_started is cleared only after Application has been told about the stop.
        super.onStop();
        // notify application
        Application.onStopActivity( this );
        // activity is stopped
        m_started = false;
    }
    
    @Override
    protected void onDestroy()
    {
        // References are released before super.onDestroy, the content view is dismantled after
        // Application has been told about the destruction, and the leak check runs last on the
        // emptied hierarchy.
        Log.d( ">>>>>>>>>>>>>> " + getClass().getName() + " DESTROY <<<<<<<<<<<<<<" );
        // release references held for this context
        ParcelableReference.clearContext( this );
        // call super method
        super.onDestroy();
        // notify application
        Application.onDestroyActivity( this );
        // activity is destroyed
        m_destroyed = true;
        // clear content view
        clearContentView();
        // check for some well known memory leaks
        MemoryLeaks.onDestroyActivity( this );
    }
    
    /**
     * The Bundle that was passed to onCreate, which is null on a fresh launch.
     */
    public Bundle getState()
    {
        return m_state;
    }
    
    // runs onStart() without calling the super method
    void dispatchStart()
    {
        // Package-private; the finally block resets the flag even if onStart throws, and m_started
        // becomes true although super.onStart is not called on this path.
        m_dispatch = true;
        try {
            onStart();
            m_started = true;
        } finally {
            m_dispatch = false;
        }
    }
    
    /**
     * False while the subclass onCreate runs, for an activity restarted for a pending result, and
     * once the activity is destroyed.
     */
    public boolean isCreated()
    {
        return m_created && !m_destroyed;
    }
    
    public boolean isStarted()
    {
        return m_started;
    }
    
    public boolean isPaused()
    {
        return m_paused;
    }
    
    @Override
    public boolean isDestroyed()
    {
        return m_destroyed;
    }
    
    /**
     * Receives the arguments of an intent delivered to an existing instance; the default throws
     * UnsupportedOperationException.
     */
    protected void onRestart( Object[] args )
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * setIntent runs first so that getIntent, getCallingActivity and getSource read the new extras
     * while onRestart runs.
     */
    @Override
    protected final void onNewIntent( Intent intent )
    {
        // set intent
        setIntent( intent );
        // intent was set
        Log.d( ">>>>>>>>>>>>>> " + getClass().getName() + " NEW INTENT <<<<<<<<<<<<<<" );
        // call activity class method
        Object[] args = parseIntent( intent );
        if (args != null) {
            onRestart( args );
        }
        else {
            finish();
        }
    }
    
    /**
     * The queued start pair is played at most once: it is applied only when the enter animation is
     * non-zero, skipped when the previous activity already set a transition, and reset either way.
     */
    private void super_onStart()
    {
        // call pending overridePendingTransition
        if (m_startEnterAnim != 0) {
            if (!m_override) {
                overridePendingTransition( m_startEnterAnim, m_startExitAnim );
            }
            m_startExitAnim = 0;
            m_startEnterAnim = 0;
        }
        // call super method
        super.onStart();
        // Cleared after the superclass start, so an override flag set by the previous activity
        // affects only this one start.
        m_override = false;
    }
    
    private void super_onResume()
    {
        // call super method
        super.onResume();
        // The pending startActivity has completed by the time this activity resumes again.
        m_starting = false;
    }
    
    /**
     * Every startActivity(Class, ...) overload ends here, so all launches set m_starting.
     */
    @Override
    public void startActivity( Intent intent )
    {
        super.startActivity( intent );
        m_starting = true;
    }
    
    /**
     * A transition requested while a launch is pending marks the next activity's start animation
     * as already overridden.
     */
    @Override
    public void overridePendingTransition( int enterAnim, int exitAnim )
    {
        super.overridePendingTransition( enterAnim, exitAnim );
        if (m_starting) {
            m_override = true;
        }
    }
    
    /**
     * The queued stop pair is applied after super.finish when the exit animation is non-zero,
     * unless a launch is pending, in which case the launch's transition is kept; the pair is reset
     * either way.
     */
    @Override
    public void finish()
    {
        super.finish();
        if (m_stopExitAnim != 0) {
            if (!m_starting) {
                overridePendingTransition( m_stopEnterAnim, m_stopExitAnim );
            }
            m_stopExitAnim = 0;
            m_stopEnterAnim = 0;
        }
    }
    
    /**
     * Status bar color and window background are re-read from the new theme and applied at once,
     * so the window follows theme changes made after creation.
     */
    @Override
    public void setTheme( int resid )
    {
        super.setTheme( resid );
        setStatusBarColor( getStatusBarColor() );
        setWindowBackground( getWindowBackground() );
    }
    
    /**
     * In multi-window mode on API 16 and above the background is painted on the content container
     * instead of the window.
     */
    public void setWindowBackground( Drawable background )
    {
        if (API_LEVEL >= 16 && isMultiWindow()) {
            findViewById( android.R.id.content ).setBackgroundDrawable( background );
        }
        else {
            getWindow().setBackgroundDrawable( background );
        }
    }
    
    public Drawable getWindowBackground()
    {
        return ResourcesUtils.getDrawable( this, android.R.attr.windowBackground );
    }
    
    public void setWindowFullscreen( boolean fullscreen )
    {
        if (fullscreen) {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }
        else {
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }
    }
    
    /**
     * For API levels below 19 in multi-window mode, dimming is drawn as a black background: a
     * dimAmount of 0.5 gives alpha (int) 127.5 = 127; otherwise the window's dim-behind flag and
     * dimAmount are set.
     */
    public void setWindowDimAmount( float dimAmount )
    {
        if (API_LEVEL < 19 && isMultiWindow()) {
            ColorDrawable drawable = new ColorDrawable( Color.BLACK );
            drawable.setAlpha( (int) (255 * dimAmount) );
            setWindowBackground( drawable );
        }
        else {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = dimAmount;
            getWindow().setAttributes( params );
        }
    }
    
    /**
     * The start pair is played by the next onStart and the stop pair by the next finish; zero
     * disables either one. The arguments list exit before enter, while overridePendingTransition
     * takes enter first.
     */
    public void setWindowAnimations( int startExitAnim, int startEnterAnim, int stopExitAnim, int stopEnterAnim )
    {
        m_startExitAnim = startExitAnim;
        m_startEnterAnim = startEnterAnim;
        m_stopExitAnim = stopExitAnim;
        m_stopEnterAnim = stopEnterAnim;
    }
    
    public void setKeepScreenOn( boolean keepScreenOn )
    {
        getWindow().getDecorView().setKeepScreenOn( keepScreenOn );
    }
    
    /**
     * The hook is called at once with the requested flags, not with the flags the system finally
     * applies.
     */
    public void setSystemUiVisibility( int visibility )
    {
        getWindow().getDecorView().setSystemUiVisibility( visibility );
        onSystemUiVisibilityChange( visibility );
    }
    
    protected void onSystemUiVisibilityChange( int visibility )
    {
    }
    
    /**
     * Has no effect below API 21.
     */
    public void setStatusBarColor( int color )
    {
        if (API_LEVEL >= 21) {
            getWindow().setStatusBarColor( color );
        }
    }
    
    public int getStatusBarColor()
    {
        return ResourcesUtils.getColor( this, android.R.attr.statusBarColor );
    }
    
    /**
     * Toolbar up, platform up and dismissing the dialog-style window all end here and finish the
     * activity.
     */
    @Override
    public boolean onNavigateUp()
    {
        finish();
        return true;
    }
    
    @Override
    public boolean onSupportNavigateUp()
    {
        return onNavigateUp();
    }
    
    /**
     * The platform dimension is looked up by name; if the lookup returns 0, getDimensionPixelSize
     * throws Resources.NotFoundException.
     */
    public int getStatusBarHeight()
    {
        return getResources().getDimensionPixelSize( getResources().getIdentifier( "status_bar_height", "dimen", "android" ) );
    }
    
    public int getActionBarHeight()
    {
        return ResourcesUtils.getDimensionPixelSize( this, R.attr.actionBarSize );
    }
    
    public Toolbar getSupportToolbar()
    {
        // Goes through the overridden findViewById, so a toolbar inside the dialog view is found
        // before one in the window.
        return (Toolbar) findViewById( R.id.action_bar );
    }
    
    private void saveContentView()
    {
        // store content view
        m_content = findViewById( android.R.id.content );
    }
    
    /**
     * m_dlgView is cleared first so the findViewById calls below search the window rather than the
     * dialog view.
     */
    private void clearContentView()
    {
        // clear dialog view
        if (m_dlgView != null) {
            m_dlgView = null;
        }
        // clear content view
        if (m_content != null) {
            // if currently displayed view differs from stored view
            // give the content id back to the stored view
            View view = findViewById( android.R.id.content );
            // Another view took android.R.id.content, so its id is removed and the saved container
            // gets the id back before being emptied below.
            if (view != m_content) {
                view.setId( View.NO_ID );
                m_content.setId( android.R.id.content );
            }
            // just drop this reference
            m_content = null;
        }
        // Looked up again after the id has been restored, so the original container is the one
        // emptied.
        View content = findViewById( android.R.id.content );
        if (content instanceof ViewGroup) {
            // clear content view completely so any reference to
            // disposed view hierarchy will not prevent from GC
            ((ViewGroup) content).removeAllViews();
        }
    }
    
    @Override
    public boolean dispatchTouchEvent( MotionEvent event )
    {
        // Touch events arriving after onDestroy are reported as unhandled instead of reaching
        // destroyed views.
        return isDestroyed() ? false : super.dispatchTouchEvent( event );
    }
    
    /**
     * Returns the dialog view when one is set, otherwise the first child of the content container,
     * or null if the container is not a ViewGroup.
     */
    public View getContentView()
    {
        // view stored by setDialogContentView() has precedence
        if (m_dlgView != null) {
            return m_dlgView;
        }
        // android.R.id.content is the container for any view,
        // return it's direct child
        View view = findViewById( android.R.id.content );
        return view instanceof ViewGroup ? ((ViewGroup) view).getChildAt( 0 ) : null;
    }
    
    /**
     * Every lookup in this class, including those for android.R.id.content, checks the dialog view
     * first while one is set.
     */
    @Override
    public View findViewById( int id )
    {
        // search in dialog's view first
        View view;
        if (m_dlgView != null && (view = m_dlgView.findViewById( id )) != null) {
            return view;
        }
        // call super method
        return super.findViewById( id );
    }
    
    /**
     * Yields 0 when the theme does not resolve the attribute, in which case the Dialog uses its
     * default theme.
     */
    private int dialogTheme()
    {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute( android.R.attr.dialogTheme, typedValue, true );
        return typedValue.resourceId;
    }
    
    /**
     * Landscape uses the major fixed width and portrait the minor one; the fraction is applied to
     * the screen width, so a value of 65% on a 1920-pixel-wide screen gives 1248.
     */
    private int dialogFixedWidth()
    {
        TypedValue outValue = new TypedValue();
        getResources().getValue( isLandscape() ? R.dimen.abc_dialog_fixed_width_major : R.dimen.abc_dialog_fixed_width_minor, outValue, true );
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) outValue.getFraction( metrics.widthPixels, metrics.widthPixels );
    }
    
    /**
     * Mirrors dialogFixedWidth with height, using the major value in portrait and the minor value
     * in landscape.
     */
    private int dialogFixedHeight()
    {
        TypedValue outValue = new TypedValue();
        getResources().getValue( isLandscape() ? R.dimen.abc_dialog_fixed_height_minor : R.dimen.abc_dialog_fixed_height_major, outValue, true );
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) outValue.getFraction( metrics.heightPixels, metrics.heightPixels );
    }
    
    /**
     * Inflated without a parent, so layout parameters on the layout's root are dropped and the
     * given width and height decide the size.
     */
    public void setDialogContentView( int layoutResId, int width, int height, boolean hasTitle )
    {
        View content = getLayoutInflater().inflate( layoutResId, null, false );
        setDialogContentView( content, width, height, hasTitle );
    }
    
    /**
     * The first call creates and shows the dialog; later calls only replace the view and, if
     * asked, the title, because the no-title feature can only be requested before content is set.
     * The size is applied on every call.
     */
    public void setDialogContentView( View view, int width, int height, boolean hasTitle )
    {
        // store
        m_dlgView = view;
        // create?
        if (m_dlg == null) {
            // create dialog
            m_dlg = new Dialog( this, dialogTheme() );
            // setup dialog
            if (hasTitle) {
                m_dlg.setTitle( getTitle() );
            }
            else {
                m_dlg.requestWindowFeature( Window.FEATURE_NO_TITLE );
            }
            m_dlg.setContentView( view );
            m_dlg.setCancelable( true );
            m_dlg.setCanceledOnTouchOutside( true );
            // The dialog uses the same soft input mode as the activity window.
            m_dlg.getWindow().setSoftInputMode( getWindow().getAttributes().softInputMode );
            // assign listener
            m_dlg.setOnDismissListener( new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss( DialogInterface dialog )
                {
                    // Cancelling, touching outside or any other dismissal closes the activity as
                    // well.
                    onNavigateUp();
                }
            } );
            // show
            m_dlg.show();
        }
        else {
            // setup dialog
            if (hasTitle) {
                m_dlg.setTitle( getTitle() );
            }
            m_dlg.setContentView( view );
        }
        // store size
        m_dlgWidth = width;
        m_dlgHeight = height;
        // update layout params if needed
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( width, height );
        updateLayoutParams( lp );
        m_dlg.getWindow().setLayout( lp.width, lp.height );
    }
    
    private void updateLayoutParams( ViewGroup.LayoutParams lp )
    {
        // -3 requests the fixed dialog size of the theme
        if (lp.width == -3) {
            lp.width = dialogFixedWidth();
        }
        if (lp.height == -3) {
            lp.height = dialogFixedHeight();
        }
    }
    
    /**
     * Size the dialog would get now, at origin 0,0, or null when no dialog view is set.
     */
    public Rect getDialogRect()
    {
        if (m_dlgView != null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( m_dlgWidth, m_dlgHeight );
            updateLayoutParams( lp );
            return new Rect( 0, 0, lp.width, lp.height );
        }
        else {
            return null;
        }
    }
    
    /**
     * The -3 sizes are resolved again against the new orientation, and the toolbar text
     * appearances are applied again so they follow the new configuration.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        // call super method
        super.onConfigurationChanged( newConfig );
        // update size of dialog
        if (m_dlgView != null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( m_dlgWidth, m_dlgHeight );
            updateLayoutParams( lp );
            m_dlg.getWindow().setLayout( lp.width, lp.height );
        }
        // update toolbar font
        Toolbar toolbar = getSupportToolbar();
        if (toolbar != null) {
            toolbar.setTitleTextAppearance( this, R.style.Widget_ActionBar_Title );
            toolbar.setSubtitleTextAppearance( this, R.style.Widget_ActionBar_Subtitle );
        }
    }
    
    public String getAppName()
    {
        return getString( R.string.app_name );
    }
    
    public String getPublisherName()
    {
        return getString( R.string.app_publisher );
    }
    
    public String getAppVersion()
    {
        // The version name from this package's PackageInfo.
        return getPackageInfo( this ).versionName;
    }
    
    public boolean isTablet()
    {
        return Config.isTablet( this );
    }
    
    public boolean isLarge()
    {
        return Config.isLarge( this );
    }
    
    public boolean isLandscape()
    {
        return Config.isLandscape( this );
    }
    
    /**
     * Drives the background and dim handling above, which take another path in multi-window mode.
     */
    public boolean isMultiWindow()
    {
        return SMultiWindow.isFeatureEnabled( this, 0 );
    }
    
    public static ApplicationInfo getApplicationInfo( Context context )
    {
        return PackageUtils.getApplicationInfo( context );
    }
    
    public static PackageInfo getPackageInfo( Context context )
    {
        return PackageUtils.getPackageInfo( context );
    }
    
    public static boolean isInstalled( Context context, String pkgName )
    {
        return PackageUtils.isInstalled( context, pkgName );
    }
    
    public static boolean isInstalled( Context context, String intentName, boolean useIntent )
    {
        return PackageUtils.isInstalled( context, intentName, useIntent );
    }
    
    public static void platformRequest( Context context, String url )
    {
        IntentUtils.startIntent( context, url );
    }
    
    public void platformRequest( String url )
    {
        platformRequest( this, url );
    }
    
    /**
     * True when FLAG_FULLSCREEN is set on the window attributes.
     */
    private boolean windowFullscreen()
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        return (lp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
    
    /**
     * True when the content view does not already include the status bar inset; before API 21, or
     * when there is no content view, it is always true.
     */
    private boolean windowStatusBar()
    {
        // check for Lollipop
        if (API_LEVEL >= 21) {
            // if content view has fits status bar insets then content view already got height of status bar
            View view = getContentView();
            return view == null || !view.getFitsSystemWindows();
        }
        else {
            return true;
        }
    }
    
    /**
     * A boolean theme attribute resolves to non-zero data when true.
     */
    private boolean windowActionBar()
    {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute( R.attr.windowActionBar, typedValue, true );
        return typedValue.data != 0;
    }
    
    /**
     * Keys look like "land.width"; missing keys read as 0 and give an empty rect, which
     * getWindowRect treats as not yet known.
     */
    private Rect loadRect( String prefix )
    {
        SharedPreferences prefs = getSharedPreferences();
        int width = prefs.getInt( prefix + ".width", 0 );
        int height = prefs.getInt( prefix + ".height", 0 );
        return new Rect( 0, 0, width, height );
    }
    
    /**
     * Only width and height are stored, so a rect read back by loadRect always starts at 0,0.
     */
    private void saveRect( String prefix, Rect r )
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt( prefix + ".width", r.width() );
        editor.putInt( prefix + ".height", r.height() );
        editor.apply();
    }
    
    /**
     * The listener is never removed, so it runs on every global layout pass for the life of the
     * window.
     */
    private void initWindowRect()
    {
        // fullscreen activities and child activities don't track size of window
        if (!isChild() && !windowFullscreen()) {
            ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
            observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    Rect rect = new Rect();
                    getWindow().getDecorView().getGlobalVisibleRect( rect );
                    // The display frame is recomputed only when the decor view's visible rect
                    // differs from the last one seen by this instance.
                    if (!rect.equals( RECT )) {
                        RECT.set( rect );
                        getWindowVisibleDisplayFrame( rect );
                        // Empty frames, such as those before the first real layout, are never
                        // cached or saved.
                        if (!rect.isEmpty()) {
                            boolean isLandscape = isLandscape();
                            Rect R = isLandscape ? RECT_LAND : RECT_PORT;
                            // Preferences are written only when the frame differs from the shared
                            // cache, so activities with the same frame do not write again.
                            if (!R.equals( rect )) {
                                saveRect( isLandscape ? "land" : "port", rect );
                                R.set( rect );
                            }
                        }
                    }
                }
            } );
        }
    }
    
    /**
     * For example, a 1080x1794 content view with no padding that fits system windows on API 21, a
     * 72-pixel status bar and no action bar in the theme gives (0, 72, 1080, 1794); when the theme
     * has an action bar its height is subtracted from the top.
     */
    private void getWindowVisibleDisplayFrame( Rect outRect )
    {
        // visible frame of the content view inside its padding,
        // adjusted for status bar and action bar
        View contentView = findViewById( android.R.id.content );
        outRect.set( 0, 0, contentView.getWidth(), contentView.getHeight() );
        outRect.left += contentView.getPaddingLeft();
        outRect.top += contentView.getPaddingTop();
        if (!windowStatusBar()) {
            outRect.top += getStatusBarHeight();
        }
        if (windowActionBar()) {
            outRect.top -= getActionBarHeight();
        }
        outRect.right -= contentView.getPaddingRight();
        outRect.bottom -= contentView.getPaddingBottom();
    }
    
    /**
     * Looks in the shared cache, then in preferences, then falls back to the full display below
     * the status bar; the returned Rect is the shared static instance, so callers must not modify
     * it.
     */
    public Rect getWindowRect()
    {
        boolean isLandscape = isLandscape();
        Rect R = isLandscape ? RECT_LAND : RECT_PORT;
        if (R.isEmpty()) {
            Rect r = loadRect( isLandscape ? "land" : "port" );
            R.set( r );
        }
        if (R.isEmpty()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            R.set( 0, getStatusBarHeight(), metrics.widthPixels, metrics.heightPixels );
        }
        return R;
    }
    
    /**
     * Application is told about the trim level before the superclass handles it.
     */
    @Override
    public void onTrimMemory( int level )
    {
        // notify application
        Application.onTrimMemory( this, level );
        // call super method
        super.onTrimMemory( level );
    }
    
    /**
     * Final; subclasses supply the retained object through onRetainInstanceState instead.
     */
    @Override
    public final Object onRetainCustomNonConfigurationInstance()
    {
        return onRetainInstanceState();
    }
    
    protected Object onRetainInstanceState()
    {
        return null;
    }
    
    /**
     * A non-null value from Fragment.getRetainedInstanceState takes precedence; otherwise the
     * object retained across the last configuration change is returned, or null.
     */
    protected Object getRetainedInstanceState()
    {
        Object state = Fragment.getRetainedInstanceState( this );
        if (state == null) {
            state = getLastCustomNonConfigurationInstance();
        }
        return state;
    }
    
    /**
     * Besides returning this activity's private preferences, the call enables the save in onPause,
     * so onSavePreferences runs on every later pause.
     */
    public SharedPreferences getPreferences()
    {
        // save preferences on pause
        m_saveOnExit = true;
        return getPreferences( 0 );
    }
    
    public SharedPreferences getSharedPreferences()
    {
        return Preferences.getSharedPreferences( this );
    }
    
    public SharedPreferences getSharedPreferences( String name )
    {
        return Preferences.getSharedPreferences( this, name );
    }
    
    protected void onSavePreferences( SharedPreferences.Editor ed )
    {
    }
    
    /**
     * Back and search are consumed on key down and go straight to their handlers; onKeyUp consumes
     * the same keys so no half of the pair reaches the superclass.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                handled = true;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                onSearchPressed();
                handled = true;
                break;
            default:
                handled = super.onKeyDown( keyCode, event );
                break;
        }
        return handled;
    }
    
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_SEARCH:
                handled = true;
                break;
            default:
                handled = super.onKeyUp( keyCode, event );
                break;
        }
        return handled;
    }
    
    /**
     * Finishes directly instead of calling super.onBackPressed.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }
    
    /**
     * Hook called when the search key goes down; it does nothing by default.
     */
    public void onSearchPressed()
    {
    }
    
    /**
     * Reads consecutive extras until the first missing index, maps the string "NULL" to null and
     * unwraps references; for example arg0=5, arg1="NULL" and no arg2 give {5, null}, and an
     * intent without extras gives an empty array, not null.
     */
    private Object[] parseIntent( Intent intent )
    {
        // search for extra (arg0, arg1, ...)
        Bundle b = intent.getExtras();
        Object[] args = new Object[0];
        if (b != null)
            for (int i = 0;; ++i) {
                Object arg = b.get( "arg" + i );
                if (arg == null) {
                    break;
                }
                // A real String argument equal to "NULL" is also read back as null, because
                // makeIntent uses that string to mark null.
                if (arg.equals( "NULL" )) {
                    arg = null;
                }
                if (arg instanceof ParcelableReference) {
                    arg = ((ParcelableReference) arg).get();
                }
                // grow args array
                Object[] tmp = new Object[args.length + 1];
                System.arraycopy( args, 0, tmp, 0, args.length );
                tmp[args.length] = arg;
                args = tmp;
            }
        return args;
    }
    
    /**
     * Integers, Strings and Booleans become typed extras, Parcelables pass as they are and any
     * other object is wrapped in a ParcelableReference; for example {7, null, list} gives arg0=7,
     * arg1="NULL" and arg2 as a reference.
     */
    private Intent makeIntent( Class activityClass, Object[] args )
    {
        // create intent object
        Intent intent = new Intent( this, activityClass );
        // send form arguments
        if (args != null) {
            for (int i = 0; i < args.length; ++i) {
                Object arg = args[i];
                if (arg == null) {
                    intent.putExtra( "arg" + i, "NULL" );
                }
                else {
                    if (arg instanceof Integer) {
                        intent.putExtra( "arg" + i, (Integer) arg );
                    }
                    else {
                        if (arg instanceof String) {
                            intent.putExtra( "arg" + i, (String) arg );
                        }
                        else {
                            if (arg instanceof Boolean) {
                                intent.putExtra( "arg" + i, (Boolean) arg );
                            }
                            else {
                                // pass Parcelable objects directly
                                if (arg instanceof Parcelable) {
                                    intent.putExtra( "arg" + i, (Parcelable) arg );
                                }
                                else {
                                    // objects that don't offer Parcelable interface are
                                    // sent by reference
                                    intent.putExtra( "arg" + i, new ParcelableReference( this, arg ) );
                                }
                            }
                        }
                    }
                }
            }
        }
        return intent;
    }
    
    public void startActivity( Class activityClass )
    {
        // Null arguments add no arg extras, so the new activity receives an empty array.
        startActivity( activityClass, (Object[]) null );
    }
    
    public void startActivity( Class activityClass, Object arg )
    {
        // The single argument is wrapped explicitly so an array passed as arg is not spread into
        // several arguments.
        startActivity( activityClass, new Object[] { arg } );
    }
    
    public void startActivity( Class activityClass, Object... args )
    {
        startActivity( activityClass, args, 0 );
    }
    
    public void startActivity( Class activityClass, Object[] args, int flags )
    {
        startActivity( activityClass, args, flags, null );
    }
    
    /**
     * A "caller" extra with this component is added unless flag 0x40000000 is given; the remaining
     * flags go to the intent and an optional source string is attached.
     */
    public void startActivity( Class activityClass, Object[] args, int flags, String source )
    {
        // create intent object
        Intent intent = makeIntent( activityClass, args );
        // flag 0x40000000 suppresses the caller extra and is not passed to the intent
        if ((flags & 0x40000000) == 0) {
            intent.putExtra( "caller", getComponentName() );
        }
        else {
            flags &= ~0x40000000;
        }
        // append flags
        if (flags != 0) {
            intent.addFlags( flags );
        }
        // send source information
        if (source != null) {
            intent.putExtra( "source", source );
        }
        // start new activity by intent
        startActivity( intent );
    }
    
    /**
     * Reads the "caller" extra written by startActivity rather than the platform's result caller,
     * so it is null when the launch used flag 0x40000000 or did not go through
     * startActivity(Class, ...).
     */
    @Override
    public ComponentName getCallingActivity()
    {
        return (ComponentName) getIntent().getParcelableExtra( "caller" );
    }
    
    /**
     * The source string given at launch, or null when none was given.
     */
    public String getSource()
    {
        return getIntent().getStringExtra( "source" );
    }
    
    public void navigateUpTo( Class activityClass )
    {
        navigateUpTo( activityClass, null );
    }
    
    /**
     * When this activity was launched by the target class, finishing returns to it; otherwise the
     * target is started without a caller extra, the source is passed on, the close animation is
     * used and this activity finishes, whose own stop animation is skipped because a launch is
     * pending.
     */
    public void navigateUpTo( Class activityClass, Object arg )
    {
        ComponentName caller = getCallingActivity();
        if (caller != null && caller.getClassName().equals( activityClass.getName() )) {
            finish();
        }
        else {
            startActivity( activityClass, arg != null ? new Object[] { arg } : null, 0x40000000, getSource() );
            // use closing animation
            overridePendingTransition( R.anim.activity_close_enter, R.anim.activity_close_exit );
            // finish this activity
            finish();
        }
    }
    
    /**
     * A child activity passes requests with a non-negative request code to its parent, so the
     * result arrives at the parent's onActivityResult and its listeners.
     */
    @Override
    public void startActivityForResult( Intent intent, int requestCode )
    {
        if (requestCode >= 0 && isChild()) {
            // forward to parent activity
            getParent().startActivityForResult( intent, requestCode );
        }
        else {
            super.startActivityForResult( intent, requestCode );
        }
    }
    
    /**
     * A child stores the listener on its parent, which must be an instance of this class for the
     * cast to succeed.
     */
    public void addOnActivityResultListener( OnActivityResultListener listener )
    {
        if (isChild()) {
            ((Activity) getParent()).addOnActivityResultListener( listener );
        }
        else {
            m_listeners.add( listener );
        }
    }
    
    public void removeOnActivityResultListener( OnActivityResultListener listener )
    {
        if (isChild()) {
            ((Activity) getParent()).removeOnActivityResultListener( listener );
        }
        else {
            m_listeners.remove( listener );
        }
    }
    
    /**
     * Listeners stay registered until removed; walking backwards lets a listener remove itself
     * during the callback without skipping the ones not yet called.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // notify all listeners in reverse order of registration
        for (int i = m_listeners.size() - 1; i >= 0; --i) {
            m_listeners.get( i ).onActivityResult( requestCode, resultCode, data );
        }
        // call super method
        super.onActivityResult( requestCode, resultCode, data );
    }
    
    /**
     * True only when the saved state marks a pending result and the developer option that destroys
     * activities is on; a pending result with the option off is only logged.
     */
    private boolean isRestartedForResult( Bundle state )
    {
        if (state != null) {
            boolean pending = state.getBoolean( "pending", false );
            if (pending) {
                // check for 'don't keep activities' option
                if (isDontKeepActivitiesOptionEnabled()) {
                    // activity was destroyed while waiting for result
                    showErrorMessage( "Activity destroyed before getting result. Please uncheck the \"Don't keep activities\" developer option in your device settings.", true );
                    return true;
                }
                Log.w( "Activity destroyed before getting result" );
            }
        }
        return false;
    }
    
    /**
     * A non-empty listener list marks the activity as waiting for a result, which
     * isRestartedForResult checks when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        // call super method
        super.onSaveInstanceState( outState );
        // store flag indicating that we're waiting for result
        outState.putBoolean( "pending", m_listeners.size() > 0 );
    }
    
    /**
     * Runs the action on the UI thread through the decor view's queue; removeCallbacks below
     * cancels an action still queued there.
     */
    public void post( Runnable action )
    {
        getWindow().getDecorView().post( action );
    }
    
    public void postDelayed( Runnable action, long delayMillis )
    {
        getWindow().getDecorView().postDelayed( action, delayMillis );
    }
    
    public void removeCallbacks( Runnable action )
    {
        getWindow().getDecorView().removeCallbacks( action );
    }
    
    public static void makeToast( final Context context, final CharSequence text )
    {
        ToastUtils.showText( context, text );
    }
    
    public void makeToast( CharSequence text )
    {
        makeToast( this, text );
    }
    
    public static ProgressDialog makeProgress( final Context context, final CharSequence text )
    {
        return AlertUtils.createProgressDialog( context, text );
    }
    
    public ProgressDialog makeProgress( CharSequence text )
    {
        return makeProgress( this, text );
    }
    
    /**
     * A BadTokenException, which the window manager throws when the activity's window is no longer
     * valid, is logged and the dialog is not shown.
     */
    public void showDialog( Dialog dialog )
    {
        try {
            dialog.show();
        }
        catch (WindowManager.BadTokenException exc) {
            Log.w( exc );
        }
    }
    
    public void showConfirmationMessage( CharSequence message, final Runnable next )
    {
        showConfirmationMessage( null, message, next );
    }
    
    public void showConfirmationMessage( CharSequence title, CharSequence message, final Runnable next )
    {
        showConfirmationMessage( title, message, getText( android.R.string.ok ), getText( android.R.string.cancel ), next );
    }
    
    /**
     * next runs only when OK is pressed; cancel and dismissal run nothing.
     */
    public void showConfirmationMessage( CharSequence title, CharSequence message, CharSequence okButton, CharSequence cancelButton, final Runnable next )
    {
        showDialog( AlertUtils.createDialog( this, title, message, okButton, cancelButton, next != null ? new AlertUtils.AlertListener()
        {
            @Override
            public void onOk()
            {
                next.run();
            }
        } : null ) );
    }
    
    public void showInformationMessage( CharSequence title, CharSequence message, final Runnable next )
    {
        showInformationMessage( title, message, getText( R.string.continue_ ), next );
    }
    
    /**
     * next runs on dismissal, so it runs however the dialog is closed.
     */
    public void showInformationMessage( CharSequence title, CharSequence message, CharSequence okButton, final Runnable next )
    {
        showDialog( AlertUtils.createDialog( this, title, message, okButton, null, next != null ? new AlertUtils.AlertListener()
        {
            @Override
            public void onDismiss()
            {
                next.run();
            }
        } : null ) );
    }
    
    public void showWarningMessage( CharSequence message, final Runnable next )
    {
        showWarningMessage( getText( R.string.dialog_warning_title ), message, next );
    }
    
    public void showWarningMessage( CharSequence title, CharSequence message, final Runnable next )
    {
        showWarningMessage( title, message, getText( R.string.continue_ ), next );
    }
    
    /**
     * Uses the same dialog as showInformationMessage with the warning title and continue button.
     */
    public void showWarningMessage( CharSequence title, CharSequence message, CharSequence okButton, final Runnable next )
    {
        showInformationMessage( title, message, okButton, next );
    }
    
    public void showErrorMessage( CharSequence message, final boolean exit )
    {
        showErrorMessage( getText( R.string.dialog_error_title ), message, exit );
    }
    
    public void showErrorMessage( CharSequence title, CharSequence message, final boolean exit )
    {
        showErrorMessage( title, message, getText( R.string.close ), exit );
    }
    
    /**
     * With exit set, the activity finishes when the dialog is dismissed.
     */
    public void showErrorMessage( CharSequence title, CharSequence message, CharSequence okButton, final boolean exit )
    {
        showInformationMessage( title, message, okButton, exit ? new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        } : null );
    }
    
    public void requestPermission( String permission, PermissionChecker.OnRequestPermissionResultListener listener )
    {
        PermissionChecker.requestPermission( this, permission, listener );
    }
    
    /**
     * PermissionChecker handles the result before the superclass does.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        PermissionChecker.onRequestPermissionsResult( requestCode, permissions, grantResults );
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }
    
    /**
     * Reads the always-finish-activities setting; below API 17 the System table is queried with
     * the same key string, which compiles to a constant.
     */
    private boolean isDontKeepActivitiesOptionEnabled()
    {
        if (API_LEVEL >= 17 /* JELLY BEAN MR1 - Global */) {
            return Settings.Global.getInt( getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0 ) == 1 ? true : false;
        }
        else {
            return Settings.System.getInt( getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0 ) == 1 ? true : false;
        }
    }
    
    /**
     * Any exception while binding is logged and reported as not bound.
     */
    @Override
    public boolean bindService( Intent service, ServiceConnection conn, int flags )
    {
        try {
            return super.bindService( service, conn, flags );
        }
        catch (Exception exc) {
            Log.w( exc );
            // service was not bound
            return false;
        }
    }
    
    @Override
    public void unbindService( ServiceConnection conn )
    {
        try {
            // Any exception, such as for a connection that was never bound, is logged and
            // swallowed.
            super.unbindService( conn );
        }
        catch (Exception exc) {
            Log.w( exc );
        }
    }
    
    /**
     * Returns null on failure, which is also the normal result when no sticky broadcast matches.
     */
    @Override
    public Intent registerReceiver( BroadcastReceiver rcv, IntentFilter filter )
    {
        try {
            return super.registerReceiver( rcv, filter );
        }
        catch (Exception exc) {
            Log.w( exc );
            // error registering receiver
            return null;
        }
    }
    
    @Override
    public void unregisterReceiver( BroadcastReceiver rcv )
    {
        try {
            super.unregisterReceiver( rcv );
        }
        catch (Exception exc) {
            Log.w( exc );
        }
    }
    
    /**
     * Receives the arguments decoded by parseIntent, possibly an empty array, while isCreated
     * still reports false.
     */
    protected abstract void onCreate( Bundle state, Object[] args );
}
