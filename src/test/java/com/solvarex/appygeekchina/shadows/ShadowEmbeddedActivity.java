package com.solvarex.appygeekchina.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's parent of an embedded activity (Home's tabs, started by a LocalActivityManager): Android answers the
 * parent that the activity was attached with, where Robolectric's shadow keeps its own, unset. Registered for every
 * run in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
	@RealObject
	private Activity m_activity;

	@Implementation
	protected Activity getParent() {
		// Uses reflection because mParent is hidden framework state; if a later Android level
		// renames it, getField throws in any test that asks for a parent.
		return ReflectionHelpers.getField(m_activity, "mParent");
	}
}
