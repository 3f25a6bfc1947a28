// Stand-in for Fabric: takes the kits and starts nothing that talks to the network.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	private static Fabric m_singleton;

	private final Kit[] m_kits;

	private Fabric(Kit[] kits) {
		m_kits = kits;
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (m_singleton == null) {
			m_singleton = new Fabric(kits);
		}
		return m_singleton;
	}
}
