// Stand-in for the support library's EdgeEffectCompat: a wrapper of the framework's EdgeEffect (the compat class
// answers booleans where EdgeEffect answers void).
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

public class EdgeEffectCompat {

	private final EdgeEffect m_edge;

	public EdgeEffectCompat(Context context) {
		m_edge = new EdgeEffect(context);
	}

	public void setSize(int width, int height) {
		m_edge.setSize(width, height);
	}

	public boolean isFinished() {
		return m_edge.isFinished();
	}

	public boolean onPull(float deltaDistance) {
		m_edge.onPull(deltaDistance);
		return true;
	}

	public boolean onRelease() {
		m_edge.onRelease();
		return m_edge.isFinished();
	}

	public boolean draw(Canvas canvas) {
		return m_edge.draw(canvas);
	}
}
