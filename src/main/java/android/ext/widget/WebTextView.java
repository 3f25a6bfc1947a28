/*
 * Renders an HTML string either in a child WebView or in a child TextView built from spanned HTML,
 * keeping one of the two at a time as its managed child. Styling set through the setters is only
 * stored in fields and is applied when setText runs, so setters must come before setText to take
 * effect. Link taps from either child go through performClick, which offers the URL to a
 * UrlHandler first and otherwise hands it to Activity.platformRequest. An optional ImageHandler
 * rewrites image URLs with pixel bounds and supplies drawables, and each child caches its last
 * rendered input in its tag to skip identical reloads.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.ext.app.Activity;
import android.ext.graphics.font.FontManager;
import android.ext.text.Html;
import android.ext.text.style.BlockquoteSpan;
import android.ext.util.Config;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.QuoteSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvarex.appygeekchina.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebTextView extends FrameLayout {
	
	/**
	 * Creates and disposes the WebView used in web mode; a replacement set through
	 * setWebViewFactory applies to all instances because the factory field is static.
	 */
	public static class WebViewFactory {
		
		public WebView createWebView(Context context) {
			return new WebView(context);
		}
		
		public void destroyWebView(WebView v) {
			v.destroy();
		}
		
	}
	
	public static interface UrlHandler {
		public boolean onClick(String url);
		public void updateDrawState(TextPaint ds, String url);
	}
	
	public static interface ImageHandler {
        public String updateUrl(String url, Rect bounds);
        public Drawable getDrawable(String url);
	}
	
	/**
	 * Indexed by the typeface attribute value, so 0 to 3 select default, sans serif, serif and
	 * monospace; any other value throws in the constructor.
	 */
	private static final Typeface[] TYPEFACES = { Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE };
	private static final WebViewFactory DEFAULT_FACTORY = new WebViewFactory();
	/**
	 * Shared by every WebTextView; setWebViewFactory(null) restores DEFAULT_FACTORY.
	 */
	private static WebViewFactory m_factory = DEFAULT_FACTORY;
	private static final int[] STATE_ENABLED = { android.R.attr.state_enabled };
	private static final int[] STATE_DISABLED = {};
	/**
	 * Computed in pixels by the first updateQuoteSpans call and then reused by all instances; -1
	 * marks not yet computed.
	 */
	private static int STRIPE_WIDTH = -1;
	private static int GAP_WIDTH = -1;

	/**
	 * Returning true keeps the WebView from navigating, and the URL is routed to performClick like
	 * a tapped span.
	 */
	private final WebViewClient WEBVIEW_CLIENT = new WebViewClient() {
		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	performClick(url);
	    	return true;
	    }
	    
	};
	
	/**
	 * Replaces each URLSpan so link color and click routing come from this view; the UrlHandler
	 * may adjust the paint after the color and underline are set.
	 */
	private class ClickSpan extends ClickableSpan {

		private String m_url;
		
		public ClickSpan(String url) {
			m_url = url;
		}

		public void updateDrawState(TextPaint ds) {
			ds.setColor(m_linkColor);
			ds.setUnderlineText(true);
			_updateDrawState(ds, m_url);
		}

		public void onClick(View widget) {
			performClick(m_url);
		}
		
	}
	
    /**
     * Hosts the drawables created by IMAGE_GETTER: being their callback and answering
     * verifyDrawable lets them redraw this view, and visibility changes and attach or detach are
     * forwarded to them.
     */
    private class SpannableTextView extends TextView {
	    
		private final ArrayList<Drawable> m_drawables = new ArrayList<Drawable>();
	    
		public SpannableTextView(Context context) {
			super(context);
		}
		
		public void addDrawable(Drawable d) {
			m_drawables.add(d);
			updateDrawable(d);
		}
		
		private void updateDrawable(Drawable d) {
			d.setCallback(this);
			d.setVisible(getVisibility() == View.VISIBLE, true);
		}
		
		/**
		 * Called before each new text is parsed so drawables from the previous text stop calling
		 * back into this view.
		 */
		public void removeAllDrawables() {
			unscheduleDrawables();
			m_drawables.clear();
		}
		
		private void unscheduleDrawables() { 
			for (Drawable d : m_drawables) {
				d.setCallback(null);
				unscheduleDrawable(d);
			}
		}
		
		@Override
		protected boolean verifyDrawable(Drawable who) {
			return super.verifyDrawable(who) || m_drawables.contains(who);
		}
		
		@Override
		public void invalidateDrawable(Drawable drawable) {
			if (m_drawables.contains(drawable)) {
				invalidate();
			} else {
				super.invalidateDrawable(drawable);
			}
		}
		
        @Override
        public void setVisibility(int visibility) {
        	super.setVisibility(visibility);
            showDrawables(visibility == View.VISIBLE);
        }
        
        @Override
        protected void onAttachedToWindow() {
        	super.onAttachedToWindow();
        	showDrawables(getVisibility() == View.VISIBLE);
        }
        
        @Override
        protected void onDetachedFromWindow() {
        	super.onDetachedFromWindow();
        	showDrawables(false);
        }
		
		private void showDrawables(boolean b) {
			for (Drawable v : m_drawables) {
                v.setVisible(b, false);
            }
		}
		
	}
	
	private WebView m_webview;
	private SpannableTextView m_textview;
	private ColorStateList m_textColor;
    private float m_textSize;
    private boolean m_selectable;
    private float m_spacingAdd;
    private float m_spacingMult;
    private int m_linkColor;
    private int m_highlightColor;
    private Typeface m_typeface;
	
	public WebTextView(Context context) {
		this(context, null);
	}
	
	public WebTextView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.webTextViewStyle);
	}
	
	public WebTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
        
        // Default size is 16 scaled pixels; with scaledDensity 2.0 this starts at 32 px.
        int textSize = (int)(16 * getResources().getDisplayMetrics().scaledDensity);
        int typeface = 0;
        ColorStateList textColor = null;
        boolean selectable = false;
        int linkColor = Color.BLUE;
        int highlightColor = Color.RED;
        float spacingAdd = 0;
        float spacingMult = 1;
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebTextView, defStyle, 0);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);
            // indices into the WebTextView styleable
            switch (attr) {
	            case 0: // textSize
	            	textSize = a.getDimensionPixelSize(attr, textSize);
	            	break;
	            case 1: // typeface
	            	typeface = a.getInt(attr, typeface);
	            	break;
	            case 2: // textColor
	            	textColor = a.getColorStateList(attr);
	            	break;
	            case 9: // textIsSelectable
	            	selectable = a.getBoolean(attr, selectable);
	            	break;
	            case 4: // linkTextColor
	            	linkColor = a.getColor(attr, linkColor);
	            	break;
	            case 3: // textColorHighlight
	            	highlightColor = a.getColor(attr, highlightColor);
	            	break;
	            case 7: // lineSpacingExtra
	            	// Read as whole pixels and stored as a float.
	            	spacingAdd = a.getDimensionPixelSize(attr, (int)spacingAdd);
	            	break;
	            case 8: // lineSpacingMultiplier
	            	spacingMult = a.getFloat(attr, spacingMult);
	            	break;
	        }
        }
        a.recycle();
        
        // Starts in TextView mode; setWebView(true) switches. The setters below only store values
        // for the next setText.
        initView(context, false);
        setTypeface(TYPEFACES[typeface]);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setTextColor(textColor != null ? textColor : ColorStateList.valueOf(Color.BLACK));
        setTextIsSelectable(selectable);
        setLinkTextColor(linkColor);
        setHighlightColor(highlightColor);
        setLineSpacing(spacingAdd, spacingMult);
	    
	}
	
	private void initView(Context context, boolean webview) {
		View view;
		
		if (webview) {
			m_webview = m_factory.createWebView(context);
			m_webview.setBackgroundColor(Color.TRANSPARENT);
			m_webview.setFocusable(false);
			m_webview.setVerticalScrollBarEnabled(false);
			m_webview.setWebViewClient(WEBVIEW_CLIENT);
			m_webview.getSettings().setJavaScriptEnabled(true);
			view = m_webview;
		} else {
			m_textview = new SpannableTextView(context);
			view = m_textview;
		}

		// Copies width and height from this view's own layout params when present; otherwise the
		// child fills the width and wraps its height.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (getLayoutParams() != null) {
			lp.width = getLayoutParams().width;
			lp.height = getLayoutParams().height;
		}
		// Index 0 places the content child beneath any other children.
		this.addView(view, 0, lp);
	}
	
	/**
	 * Switching discards the current child and its cached tag, so setText must be called again to
	 * show content in the new mode; passing the current mode does nothing.
	 */
	public void setWebView(boolean webview) {
		boolean current = m_webview != null;
		if (webview != current) {
			if (m_webview != null) {
				this.removeView(m_webview);
				m_factory.destroyWebView(m_webview);
				m_webview = null;
			} else {
				this.removeView(m_textview);
				m_textview = null;
			}
			
			initView(getContext(), webview);
		}
	}
	
	public boolean isWebView() {
		return m_webview != null;
	}
	
	public static void setWebViewFactory(WebViewFactory factory) {
		m_factory = factory != null ? factory : DEFAULT_FACTORY;
	}
	
	public void setTypeface(Typeface typeface) {
		m_typeface = typeface;
	}
	
	public void setTextSize(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
	
    public void setTextSize(int unit, float size) {
    	DisplayMetrics dm = getResources().getDisplayMetrics();
    	// Converted to pixels once here; for example 16 sp at scaledDensity 2.0 is stored as 32.
    	m_textSize = TypedValue.applyDimension(unit, size, dm);
    }
    
    public void setTextColor(int color) {
    	setTextColor(ColorStateList.valueOf(color));
    }
    
    public void setTextColor(ColorStateList colors) {
    	m_textColor = colors;
    }
    
    public void setTextIsSelectable(boolean selectable) {
    	m_selectable = selectable;
    }
    
    public void setLinkTextColor(int color) {
    	m_linkColor = color;
    }
    
    public void setHighlightColor(int color) {
    	m_highlightColor = color;
    }
    
    public void setLineSpacing(float add, float mult) {
        m_spacingAdd = add;
        m_spacingMult = mult;
    }
    
    /**
     * Null becomes an empty string, then the text goes to whichever child exists.
     */
    public void setText(String text) {
    	if (text == null) text = "";
    	if (m_webview != null) {
    		setWebViewText(text);
    	} else {
    		setTextViewText(text);
    	}
    	invalidate();
    }
    
    public Spannable getText() {
    	// Returns null in web mode; a text that is not Spannable is wrapped in a new
    	// SpannableString.
    	if (m_textview == null) return null;
    	CharSequence t = m_textview.getText();
    	return t instanceof Spannable ? (Spannable)t : new SpannableString(t);
    }
    
    public void setTextLocale(Locale locale) {
    	if (m_webview == null)
    		TextViewUtils.setTextLocale(m_textview, locale);
    }
    
    /**
     * Collects the src of each img tag written exactly as <img src="...", in reverse order of
     * appearance because each match is inserted at index 0.
     */
    private ArrayList<String> getImageUrls(String text) {
    	ArrayList<String> urls = new ArrayList<String>();
	    Pattern p = Pattern.compile("<img src=\"(.*?)\"");
	    Matcher m = p.matcher(text);
	    while (m.find()) {
	    	String url = m.group(1);
	    	urls.add(0, url);
	    }
	    return urls;
    }
    
    private void setWebViewText(String text) {
    	DisplayMetrics dm = getResources().getDisplayMetrics();
    	String fontface = FontManager.getFontFace(m_typeface);
    	String fontfamily = FontManager.getFontFamily(m_typeface);
    	// The WebView works in CSS pixels, so the stored pixel size is divided by density: 32 px
    	// at density 2.0 becomes 16, and with multiplier 1 and no extra spacing the line height is
    	// 16 × 1.2 = 19.2.
    	float size = m_textSize / dm.density;
    	float lineHeight = size * 1.2f * m_spacingMult + m_spacingAdd;
        // Text color is resolved once for the enabled or disabled state, so a later state change
        // needs another setText.
        int[] states = isEnabled() ? STATE_ENABLED : STATE_DISABLED;
        String color = Html.getColor(m_textColor.getColorForState(states, 0));
        String selectedColor = Html.getColor(m_linkColor);
        String highlightColor = Html.getRGBA(m_highlightColor);
        
        // An img tag is rewritten with width and height in CSS pixels only when updateUrl returns
        // a different String object and fills a non-empty rect; otherwise the tag stays as
        // written.
        if (m_loader != null) {
        	Rect r;
        	for (String _url : getImageUrls(text)) {
    	        r = new Rect();
    	        String url = m_loader.updateUrl(_url, r);
    	        if (url != _url && !r.isEmpty()) {
    	        	float width = r.width() / dm.density;
    	        	float height = r.height() / dm.density;
        	        text = text.replace(String.format("<img src=\"%s\"", _url), String.format("<img width=\"%s\" height=\"%s\" src=\"%s\"", width, height, url));
    	        }
        	}
        }
    	
        text = String.format("<body style=\"margin: 0; padding: 0;\"><style>%s span {font-family: %s; font-size: %spx; color: %s; line-height: %spx;} a {color: %s; -webkit-tap-highlight-color: %s;}</style><span>%s</span></body>", fontface, fontfamily, size, color, lineHeight, selectedColor, highlightColor, text);
        
        // The whole generated document is the cache key, so a repeated setText with identical text
        // and styling skips reloading.
        Object tag = m_webview.getTag();
        if (tag == null || !tag.equals(text)) {
        	m_webview.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
        	m_webview.setTag(text);
        }
    }
    
    private void removeStyleSpans(Spannable ss) {
        // Style spans are stripped only when Config.API_LEVEL is 16; on other levels bold and
        // italic spans are kept.
        if (Config.API_LEVEL == 16) {
	    	for (StyleSpan span : ss.getSpans(0, ss.length(), StyleSpan.class)) {
	    		ss.removeSpan(span);
	    	}
        }
    }
    
    private void removeImageSpans(Spannable ss) {
    	// The cast requires the parsed result to be a SpannableStringBuilder. After each deletion
    	// the index and length step back so the character that moved into position i is checked
    	// too; two adjacent U+FFFC at 3 and 4 are both removed.
    	SpannableStringBuilder sb = (SpannableStringBuilder)ss;
    	int length = ss.length();
    	
    	for (int i = 0; i < length; i++) {
    		if (sb.charAt(i) == (char)0xfffc) {
    			sb.delete(i, i + 1);
    			length--;
    			i--;
    		}
    	}
    }
    
    private void updateQuoteSpans(Spannable ss) {
        // Stripe and gap are 1 and 5 density units in whole pixels; at density 2.0 that is 2 and
        // 10.
        if (STRIPE_WIDTH == -1) {
            STRIPE_WIDTH = (int)(1 * getResources().getDisplayMetrics().density);
            GAP_WIDTH = (int)(5 * getResources().getDisplayMetrics().density);
        }
	    for (QuoteSpan span : ss.getSpans(0, ss.length(), QuoteSpan.class)) {
	    	int start = ss.getSpanStart(span);
	    	int end = ss.getSpanEnd(span);
	    	int flags = ss.getSpanFlags(span);
	    	// Each quote takes its stripe color from the default text color and keeps the original
	    	// range and flags.
	    	BlockquoteSpan _span = new BlockquoteSpan(m_textColor.getDefaultColor(), STRIPE_WIDTH, GAP_WIDTH);
	    	ss.removeSpan(span);
	    	ss.setSpan(_span, start, end, flags);
	    }
    }
    
    private void updateClickSpans(Spannable ss) {
    	for (URLSpan span : ss.getSpans(0, ss.length(), URLSpan.class)) {
	    	int start = ss.getSpanStart(span);
	    	int end = ss.getSpanEnd(span);
	    	int flags = ss.getSpanFlags(span);
	    	ClickSpan _span = new ClickSpan(span.getURL());
	    	ss.removeSpan(span);
	    	ss.setSpan(_span, start, end, flags);
    	}
    }
    
    private final Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
    
    private void setTextViewText(String text) {
    	m_textview.setEnabled(isEnabled());
    	m_textview.setTypeface(m_typeface);
    	m_textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSize);
    	m_textview.setTextColor(m_textColor);
    	m_textview.setTextIsSelectable(m_selectable);
    	m_textview.setLinkTextColor(m_linkColor);
    	m_textview.setHighlightColor(m_highlightColor);
    	
    	m_textview.getPaint().getFontMetricsInt(fm);
    	// Spacing is given to the TextView as extra pixels with multiplier 1, derived from the
    	// font height: with descent minus ascent of 40 px, multiplier 1.5 and add 0, each line
    	// gets 20 px extra.
    	float add = m_spacingAdd + (fm.descent - fm.ascent) * (m_spacingMult - 1);
    	m_textview.setLineSpacing(add, 1);
    	
        // The key joins text and size, so a size change re-parses the HTML even when the text is
        // unchanged; the other styles are applied above without re-parsing.
        String _text = text + "#" + m_textSize;
        Object tag = m_textview.getTag();
        if (tag == null || !tag.equals(_text)) {
        	// Old drawables are released before parsing because IMAGE_GETTER adds new ones to the
        	// same list during fromHtml.
        	m_textview.removeAllDrawables();
        	Spannable ss = (Spannable)Html.fromHtml(text, IMAGE_GETTER, null);
        	removeStyleSpans(ss);
        	// Without an ImageHandler IMAGE_GETTER returns null drawables, and the U+FFFC
        	// characters are deleted instead.
        	if (m_loader == null)
        		removeImageSpans(ss);
            updateQuoteSpans(ss);
            updateClickSpans(ss);
        	m_textview.setText(ss);
            m_textview.setTag(_text);
        }
        // Set on every call so ClickSpan taps are delivered.
        m_textview.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
	private UrlHandler m_handler;
	private ImageHandler m_loader;
	
	public void setUrlHandler(UrlHandler u) {
		m_handler = u;
	}
    
    private void _updateDrawState(TextPaint ds, String url) {
    	if (m_handler != null)
    		m_handler.updateDrawState(ds, url);
    }
    
    /**
     * A handler returning true consumes the click; with no handler, or false, the URL goes to
     * Activity.platformRequest.
     */
    private void performClick(String url) {
    	if (m_handler == null || !m_handler.onClick(url))
    		Activity.platformRequest(getContext(), url);
    }
    
    /**
     * Called by Html.fromHtml for each image: the handler may rewrite the URL and fill the bounds,
     * and the drawable is registered with the TextView so its changes redraw it. Returns null when
     * no ImageHandler is set.
     */
    private final Html.ImageGetter IMAGE_GETTER = new Html.ImageGetter() {
        public Drawable getDrawable(String _url) {
	        Drawable d = null;
	        if (m_loader != null) {
    	        Rect r = new Rect();
    	        String url = m_loader.updateUrl(_url, r);
    	        d = m_loader.getDrawable(url);
    	        d.setBounds(r);
    	        m_textview.addDrawable(d);
	        }
            return d;
        }
    };
    
    /**
     * In TextView mode this takes effect only once the text or size changes, since the tag check
     * skips re-parsing identical input.
     */
    public void setImageHandler(ImageHandler r) {
        m_loader = r;
    }

}
