/*
 * Shows a region's tag catalog as swipeable per-category grids, plus a search mode that queries
 * tags as the user types; tapping a tag toggles it as a favorite. onCreate sets up the spinner and
 * loads the catalog directly, or first starts a session whose callback does the same. m_catalog is
 * the shared state: its keys become tabs, and its values back one GridView each in the slider,
 * with adapters attached lazily by setCategory. Typed text flows through afterTextChanged, search
 * (1 s delay), loadResults and setResults. A flipper shows the catalog as child 0 and search as
 * child 1, and getCurrentTab's -1 for search steers setCategory, getTabName and navigation.
 */
package com.solvarex.appygeekchina;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpUtils;
import android.ext.preference.Preferences;
import android.ext.support.TintManager;
import android.ext.util.ArrayMap;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.ViewSlider;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvarex.appygeekchina.adapters.TagsGridAdapter;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Region;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.social.RSS;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CatalogActivity extends SearchActivity implements SliderTabStrip.OnTabChangeListener, ViewSlider.OnViewChangeListener, TextWatcher, AdapterView.OnItemClickListener {
  /**
   * Region whose catalog and search results are fetched; the spinner listener changes it and then
   * reloads the catalog.
   */
  private int m_regionId;
  /**
   * Category name to its tags. Key i pairs with tab i and slider child i. It is null until the
   * first load finishes and again right after a region change.
   */
  private ArrayMap<String, ArrayList<Tag>> m_catalog;
  /**
   * Set after the spinner popup background is tinted, so getView tints it at most once.
   */
  private boolean m_patched = false;
  /**
   * Current search text of two or more characters, or null; loadResults compares against it to
   * drop responses for text that has since changed.
   */
  private String m_text;

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState, Object[] args) {
    m_regionId = API.getRegionId();

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    // The theme is set before setContentView so that the inflated layout picks it up.
    if (isNightMode())
      setTheme(R.style.Theme_Black);
    setContentView(R.layout.catalog);

    // action bar
    setActionBarButton(R.id.search, R.string.options_search, R.drawable.ic_btn_search);
    findViewById(R.id.close).setOnClickListener(this);
    setActionBarButton(R.id.providers, R.string.options_providers, R.drawable.ic_btn_providers);
    setActionBarElevation(0);

    // midbar
    EditText edit = (EditText) findViewById(R.id.edit);
    // hint uses the text color at half opacity
    edit.setHintTextColor(0x80000000 | edit.getTextColors().getDefaultColor() & 0xffffff);
    edit.addTextChangedListener(this);
    edit.setOnEditorActionListener(this);
    edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

    ImageButton speak = (ImageButton) findViewById(R.id.speak);
    speak.setOnClickListener(this);
    speak.setVisibility(isSpeechRecognizerEnabled() ? View.VISIBLE : View.GONE);

    String source = getSource();
    // A source parameter in the intent, or no known user, requires a session first; its callback
    // refreshes m_regionId and then runs the same setupSpinner and loadCatalog pair as the else
    // branch.
    if (source != null || API.getUserId() == null)
      startSession(source);
    else {
      setupSpinner();
      loadCatalog();
    }

    // Records in HomeActivity's preferences that the catalog has been opened.
    SharedPreferences preferences = Preferences.getSharedPreferences(this, HomeActivity.class);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("catalog", true);
    editor.apply();
  }

  @Override
  protected void onResume(boolean initial) {
    super.onResume(initial);
    // Only the first resume reports here; later tab switches are reported by onTabChanged and
    // setupTabs.
    if (initial)
      Stats.onOpenCatalog(getTabName(getCurrentTab()));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Reapplies the spinner text styles, rebuilds tabs at the current tab, then swaps every grid
    // adapter so its geometry is recomputed for the new configuration.
    updateSpinner();
    if (m_catalog != null)
      setupTabs(getCurrentTab());

    ViewSlider slider = (ViewSlider) findViewById(R.id.categories);
    for (int index = 0, size = slider.getChildCount(); index < size; ++index) {
      GridView results = (GridView) slider.getChildAt(index);
      updateLayout(results);
    }
    GridView results = (GridView) findViewById(R.id.results);
    updateLayout(results);
  }

  /**
   * A fresh adapter with the same items and comparator recomputes columns, width and spacing from
   * the current configuration; a grid with no adapter yet is skipped.
   */
  private void updateLayout(GridView results) {
    TagsAdapter adapter = (TagsAdapter) results.getAdapter();
    if (adapter != null) {
      TagsAdapter newAdapter = new TagsAdapter(this, adapter.getItems(), adapter.getComparator());
      setAdapter(results, newAdapter);
    }
  }

  /**
   * One spacing value is used for both gaps and all four paddings, so outer margins match the gaps
   * between cells.
   */
  private void setAdapter(GridView results, TagsAdapter adapter) {
    int spacing = adapter.getSpacing();

    results.setAdapter(adapter);
    results.setNumColumns(adapter.getNumColumns());
    results.setColumnWidth(adapter.getColumnWidth());
    results.setHorizontalSpacing(spacing);
    results.setVerticalSpacing(spacing);
    results.setPadding(spacing, spacing, spacing, spacing);
    results.setOnItemClickListener(this);
  }

  /**
   * Builds one text tab and one adapterless GridView per catalog entry. Keys and values are
   * iterated in the same order so that tab i matches child i. An index of -1 (search mode) opens
   * the first view.
   */
  private void setupTabs(int index) {
    setActionBarElevation(0);

    SliderTabStrip tabs = getTabsBar();
    tabs.setScrollable(true);
    tabs.removeAllTabs();

    for (String category : m_catalog.keys())
      tabs.addTextTab(category);

    ViewSlider slider = (ViewSlider) findViewById(R.id.categories);
    slider.removeAllViews();

    for (ArrayList<Tag> categories : m_catalog.values()) {
      GridView results = new GridView(this, null);
      results.setClipToPadding(false);

      slider.addView(results);
    }

    slider.setOnViewChangeListener(this);
    slider.setTabs(tabs);
    slider.setCurrentView(index != -1 ? index : 0);

    tabs.setOnTabChangeListener(this);

    Stats.onOpenCatalog(getTabName(index));
  }

  private void clearTabs() {
    SliderTabStrip tabs = getTabsBar();
    tabs.removeAllTabs();
    ViewSlider slider = (ViewSlider) findViewById(R.id.categories);
    slider.removeAllViews();
  }

  /**
   * Returns -1 while the flipper shows search. Otherwise it returns the tab strip's current tab,
   * clamped to 0 when the strip reports a negative index.
   */
  private int getCurrentTab() {
    ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
    return flipper.getDisplayedChild() == 0 ? Math.max(getTabsBar().getCurrentTab(), 0) : -1;
  }

  /**
   * Returns null for search mode and "" while the catalog is missing or empty. Otherwise it
   * returns the key, e.g. index 2 with keys [A, B, C] gives "C".
   */
  private String getTabName(int index) {
    return index != -1 ? m_catalog != null && m_catalog.size() > 0 ? m_catalog.keyAt(index) : "" : null;
  }

  @Override
  public void onTabChanged(int index) {
    Stats.onOpenCatalog(getTabName(index));
    setCategory(index);
  }

  @Override
  public void onViewChanged(int index) {
    setCategory(index);
  }

  private void loadCatalog() {
    new BaseTask<ArrayMap<String, ArrayList<Tag>>>(this) {
      @Override
      protected void onPreExecute() {
        // Passing -1 to onFilterComplete leaves the message view visible but blank while loading.
        onFilterComplete(-1);
        super.onPreExecute();
      }

      @Override
      protected void doInBackground() throws Exception {
        try {
          // If the fetch throws, an empty map is published first so the tabs are still rebuilt
          // (with none) before the exception is rethrown to the task.
          ArrayMap<String, ArrayList<Tag>> catalog = API.getCatalog(CatalogActivity.this, m_regionId);
          // When isMinus1() is true, fake tags are stripped from every category in place.
          if (isMinus1())
            for (ArrayList<Tag> tags : catalog.values())
              clean(tags);
          publishProgress(catalog);
        } catch (Exception e) {
          publishProgress(new ArrayMap<String, ArrayList<Tag>>());
          throw e;
        }
      }

      @Override
      protected void onProgressUpdate(ArrayMap<String, ArrayList<Tag>> catalog) {
        // The task can finish after the activity is gone, so results are ignored then.
        if (!CatalogActivity.this.isDestroyed()) {
          m_catalog = catalog;
          setupTabs(0);
        }
      }
    }.execute();
  }

  private void loadResults(final String text) {
    final boolean rss = RSS.isEnabled(this);
    new BaseTask<ArrayList<Tag>>(this) {
      @Override
      protected void onPreExecute() {
        onFilterComplete(-1);
        super.onPreExecute();
      }

      @Override
      protected void doInBackground() throws Exception {
        int size = getResources().getInteger(R.integer.tags_search_size);
        // When RSS is enabled, a second query with the last flag set is appended after the first
        // query's results; the adapter's count ordering decides what is shown.
        ArrayList<Tag> tags = API.searchTags(CatalogActivity.this, text, size, m_regionId, true, false);
        if (rss)
          tags.addAll(API.searchTags(CatalogActivity.this, text, size, m_regionId, true, true));
        publishProgress(tags);
      }

      @Override
      protected void onProgressUpdate(ArrayList<Tag> tags) {
        if (CatalogActivity.this.isDestroyed())
          return;
        // Drops results for text the user has since changed, so only the latest query reaches the
        // grid.
        if (text.equals(m_text))
          setResults(tags);
      }
    }.execute();
  }

  /**
   * Fake tags are collected first and removed after the loop, because removing inside the for-each
   * would throw ConcurrentModificationException. The list is modified in place and also returned.
   */
  private ArrayList<Tag> clean(ArrayList<Tag> tags) {
    ArrayList<Tag> tmp = null;
    for (Tag tag : tags)
      if (tag.isFake()) {
        if (tmp == null)
          tmp = new ArrayList<Tag>();
        tmp.add(tag);
      }
    if (tmp != null)
      tags.removeAll(tmp);
    return tags;
  }

  /**
   * An index of -1 reruns the search for the current text. Otherwise it selects the tab and, after
   * posting, gives adapters to the grids between the current view and the target, widened by one
   * on each side.
   */
  private void setCategory(final int index) {
    if (index == -1)
      search(m_text);
    else {
      SliderTabStrip tabs = getTabsBar();
      if (tabs.getTabCount() > 0)
        tabs.setCurrentTab(index);

      post(new Runnable() {
        @Override
        public void run() {
          if (isDestroyed())
            return;
          final ViewSlider slider = (ViewSlider) findViewById(R.id.categories);
          // Example: the current view is 0, the index is 3, and there are 5 children, so start =
          // max(min(0, 2), 0) = 0 and end = min(max(0, 4), 4) = 4, and grids 0..4 are filled. With
          // current 2 and index 2, only grids 1..3 are filled.
          int start = Math.max(Math.min(slider.getCurrentViewIndex(), index - 1), 0);
          int end = Math.min(Math.max(slider.getCurrentViewIndex(), index + 1), slider.getChildCount() - 1);

          for (int i = start; i <= end; ++i) {
            GridView results = (GridView) slider.getChildAt(i);
            TagsAdapter adapter = (TagsAdapter) results.getAdapter();
            if (adapter == null) {
              ArrayList<Tag> categories = m_catalog.valueAt(i);
              adapter = new TagsAdapter(CatalogActivity.this, categories, null);
              setAdapter(results, adapter);
            } else
              adapter.notifyDataSetChanged();
          }

          // The second post animates to the target only after the adapters above have been
          // attached.
          if (slider.getCurrentViewIndex() != index)
            post(new Runnable() {
              @Override
              public void run() {
                if (isDestroyed())
                  return;
                slider.setCurrentView(index, true);
              }
            });
        }
      });

      // The count passed is the number of categories, so an empty catalog shows the no-tags
      // message.
      onFilterComplete(m_catalog != null ? m_catalog.size() : 0);
    }
  }

  private void search(final String text) {
    // Empty text clears the results grid and blanks the message; non-empty text waits 1000 ms
    // before querying.
    if (text == null || text.length() == 0) {
      GridView results = (GridView) findViewById(R.id.results);
      results.setAdapter(null);
      onFilterComplete(-1);
      _postDelayed(null, 0);
    } else
      _postDelayed(new Runnable() {
        @Override
        public void run() {
          loadResults(text);
        }
      }, 1000);
  }

  /**
   * Returns false when the field is already empty, which lets the close button fall through to
   * closing search. Setting null text triggers afterTextChanged, which resets the search.
   */
  private boolean clear() {
    EditText edit = (EditText) findViewById(R.id.edit);
    if (edit.getText().length() == 0)
      return false;

    edit.setText(null);
    return true;
  }

  private void setResults(ArrayList<Tag> tags) {
    GridView results = (GridView) findViewById(R.id.results);
    // Search results are ordered by count. The item count then decides the message: zero shows it,
    // and any other count hides it.
    TagsAdapter adapter = new TagsAdapter(this, tags, Tag.ORDER_BY_COUNT);
    setAdapter(results, adapter);

    Stats.onSearchResults(m_text, adapter.getItems());
    onFilterComplete(adapter.getCount());
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Example: "a" resets to no search, and "ab" starts one. Retyping identical text does not
    // start another query.
    if (s.length() < 2) {
      m_text = null;
      search(null);
    } else if (!s.toString().equals(m_text)) {
      m_text = s.toString();
      search(m_text);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  /**
   * -1 shows the view without text (loading or idle), 0 shows the no-tags message, and any
   * positive count hides it.
   */
  public void onFilterComplete(int count) {
    TextView empty = (TextView) findViewById(R.id.no_tags);

    empty.setText(count != -1 ? getString(R.string.no_tags) : null);
    empty.setVisibility(count != -1 ? count == 0 ? View.VISIBLE : View.GONE : View.VISIBLE);
  }

  private void setFavorite(Tag tag, boolean favorite) {
    if (favorite) {
      addFavorite(tag);
      Stats.onAddFavorite(tag);
    } else {
      removeFavorite(tag);
      Stats.onRemoveFavorite(tag);
    }
  }

  @SuppressWarnings("deprecation")
  private void setupSpinner() {
    ArrayList<Region> regions;
    // If the region list cannot be fetched, the method returns without installing list navigation,
    // so no spinner appears.
    try {
      regions = API.getRegions(CatalogActivity.this);
    } catch (Exception e) {
      return;
    }

    // The sort works on the fetched list itself; sortedRegions is the same list under a final name
    // for the inner classes.
    final ArrayList<Region> sortedRegions = regions;
    Collections.sort(sortedRegions, Region.ORDER_BY_NAME);

    final ArrayAdapter<Region> adapter = new ArrayAdapter<Region>(this, R.layout.action_bar_spinner, android.R.id.text1, sortedRegions) {
      public View getView(int position, View convertView, ViewGroup parent) {
        if (!m_patched && Activity.API_LEVEL >= Build.VERSION_CODES.JELLY_BEAN) {
          Spinner spinner = (Spinner) parent;
          spinner.setPopupBackgroundDrawable(TintManager.getDrawable(getContext(), R.drawable.abc_popup_background_mtrl_mult, android.R.attr.colorBackground));
          m_patched = true;
        }

        View view = super.getView(position, convertView, parent);

        TextView title = (TextView) view.findViewById(R.id.title);
        // The title shows the activity title, while the text1 view filled by ArrayAdapter shows
        // the region at half opacity as a subtitle.
        title.setText(getTitle());

        TextView subtitle = (TextView) view.findViewById(android.R.id.text1);
        subtitle.setAlpha(0.5f);

        return view;
      }

      public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);

        TextView subtitle = (TextView) view;
        subtitle.setTextColor(ResourcesUtils.getColorStateList(getContext(), android.R.attr.textColorPrimary));

        return view;
      }
    };

    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
      @Override
      public boolean onNavigationItemSelected(int position, long id) {
        Region region = adapter.getItem(position);
        // Selecting the region already in use does nothing; this also absorbs the callback
        // triggered by the initial selection below.
        if (region.id == m_regionId)
          return true;

        m_regionId = region.id;

        // If search is showing, the text is cleared and search is closed before the catalog is
        // reset and reloaded for the new region.
        if (getCurrentTab() == -1) {
          clear();
          onSearchClosed();
        }

        clearTabs();
        m_catalog = null;

        loadCatalog();

        return true;
      }
    });

    Region region = API.getRegion(m_regionId);
    // indexOf relies on Region equality, and it yields -1 if the current region is not in the
    // list.
    int position = sortedRegions.indexOf(region);

    getSupportActionBar().setSelectedNavigationItem(position);
  }

  private void updateSpinner() {
    View spinner = findViewById(R.id.action_bar_spinner);
    if (spinner != null) {
      TextView title = (TextView) spinner.findViewById(R.id.title);
      title.setTextAppearance(this, R.style.Widget_ActionBar_Title);

      TextView subtitle = (TextView) spinner.findViewById(android.R.id.text1);
      subtitle.setTextAppearance(this, R.style.Widget_ActionBar_Subtitle);
      subtitle.setAlpha(0.5f);
    }
  }

  private void startSession(String source) {
    SplashActivity.startSession(this, new Runnable() {
      @Override
      public void run() {
        m_regionId = API.getRegionId();

        setupSpinner();
        loadCatalog();
      }
    }, source);
  }

  @Override
  public String getSource() {
    // Reads the "source" query parameter from the intent's data URI, or returns null when there is
    // no data.
    return getIntent().getData() != null ? HttpUtils.getQueryParameter(getIntent().getData().toString(), "source", null) : null;
  }

  @Override
  public boolean onNavigateUp() {
    navigateUp(false);
    return true;
  }

  private void navigateUp(boolean backKey) {
    // The back key in search mode returns to the catalog. Otherwise the back key, or
    // shouldForceBack, finishes the activity, and the up button navigates to HomeActivity.
    if (backKey && getCurrentTab() == -1)
      onSearchClosed();
    else if (backKey || shouldForceBack())
      finish();
    else
      navigateUpTo(HomeActivity.class);
  }

  private boolean shouldForceBack() {
    return isMinus1();
  }

  @Override
  protected boolean onClick(int id) {
    // Returns false for ids it does not handle, so the base class can handle them.
    switch (id) {
      case R.id.providers:
        startActivity(ProvidersActivity.class);
        break;

      case R.id.close:
        // The first press clears the text, and a press on an empty field closes search.
        if (!clear())
          onSearchClosed();
        break;

      case R.id.search:
        onSearchPressed();
        break;

      case R.id.speak:
        closeSoftKeyboard();
        startSpeechRecognizer();
        break;

      default:
        return false;
    }

    return true;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // The new favorite state is the inverse of the row's checkbox, and repopulating the row
    // redraws the checkbox and counts.
    Tag tag = (Tag) parent.getItemAtPosition(position);
    CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
    setFavorite(tag, !check.isChecked());

    TagsAdapter adapter = (TagsAdapter) parent.getAdapter();
    adapter.populateView(view, tag);
  }

  @Override
  public void onBackPressed() {
    navigateUp(true);
  }

  @Override
  public void onSearchPressed() {
    setActionBarButtonVisibility(R.id.search, false);

    ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
    // Both flippers move to child 1 before onTabChanged(-1), so getCurrentTab reports search mode
    // and setCategory reruns the last query.
    flipper.setDisplayedChild(1);

    ViewFlipper flipper2 = (ViewFlipper) findViewById(R.id.flipper2);
    flipper2.setDisplayedChild(1);

    onTabChanged(-1);
    openSoftKeyboard();
  }

  private void onSearchClosed() {
    setActionBarButtonVisibility(R.id.search, true);

    ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
    // The flippers go back to child 0 first, so that getCurrentTab returns a real tab for
    // onTabChanged.
    flipper.setDisplayedChild(0);

    ViewFlipper flipper2 = (ViewFlipper) findViewById(R.id.flipper2);
    flipper2.setDisplayedChild(0);

    onTabChanged(getCurrentTab());
    closeSoftKeyboard();
  }

  private class TagsAdapter extends TagsGridAdapter {
    /**
     * The comparator is set before addAll; catalog grids pass null, and search results pass count
     * ordering.
     */
    public TagsAdapter(BaseActivity context, ArrayList<Tag> objects, Comparator comp) {
      super(context, null, context.isTablet() ? 1 : 0);
      setComparator(comp);
      addAll(objects);
    }

    @Override
    protected void populateView(View view, Tag tag) {
      // The new count is reset each time a row is shown, and the matching badge is always hidden.
      tag.newCount = 0;

      super.populateView(view, tag);

      ImageView flag = (ImageView) findViewById(view, R.id.flag);
      flag.setVisibility(tag.isRSS() ? View.VISIBLE : View.GONE);

      TextView count = (TextView) findViewById(view, R.id.count);
      count.setText(CatalogActivity.this.getQuantityString(tag, tag.count));
      // The count text is hidden for tags with a zero or negative count.
      count.setVisibility(tag.count > 0 ? View.VISIBLE : View.GONE);

      View new_ = findViewById(view, R.id.new_);
      new_.setVisibility(View.GONE);

      CheckedTextView check = (CheckedTextView) findViewById(view, R.id.check);
      check.setChecked(CatalogActivity.this.isFavorite(tag));
      check.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void performSort(ArrayList<Tag> objects, Comparator comp) {
      // The superclass sort runs first, then fixSort adjusts the sorted list in place.
      super.performSort(objects, comp);
      CatalogActivity.this.fixSort(objects);
    }
  }
}
