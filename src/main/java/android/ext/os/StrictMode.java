/*
 * Installs StrictMode policies for the current thread and the VM at a chosen strictness level.
 */
package android.ext.os;

public final class StrictMode {

	public static void setPolicy(int level) {
        android.os.StrictMode.ThreadPolicy.Builder th = new android.os.StrictMode.ThreadPolicy.Builder().permitCustomSlowCalls();
        // Level 0 flags disk reads and writes while other levels permit them; network access is
        // always flagged, and level 2 logs violations while other levels flash the screen.
        if(level==0) th.detectDiskReads(); else th.permitDiskReads();
        if(level==0) th.detectDiskWrites(); else th.permitDiskWrites();
        th.detectNetwork();
        if(level==2) th.penaltyLog(); else th.penaltyFlashScreen();
        android.os.StrictMode.setThreadPolicy(th.build());

        android.os.StrictMode.VmPolicy.Builder vm = new android.os.StrictMode.VmPolicy.Builder().penaltyLog();
        android.os.StrictMode.setVmPolicy(vm.build());
	}
}
