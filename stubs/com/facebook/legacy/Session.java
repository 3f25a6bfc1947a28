// Stand-in for the legacy Facebook SDK's Session: the signed-in session, which never opens on this host.
package com.facebook.legacy;

public class Session {
}
