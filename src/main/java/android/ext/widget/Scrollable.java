/*
 * Describes a view with a settable scroll offset, a content range and a visible extent, plus a
 * callback for offset changes.
 */
package android.ext.widget;

public interface Scrollable
{
	public void setScrollOffset(int offset);
	public int getScrollOffset();
	public int getScrollRange();
	public int getScrollExtent();
	
	public interface OnScrollChangedListener
	{
		public void onScrollChanged(Scrollable view, int offset);
	}
}
