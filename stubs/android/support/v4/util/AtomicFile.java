// Stand-in for the support library's AtomicFile: the framework's android.util.AtomicFile, which has the same members
// (openRead, startWrite, finishWrite, failWrite).
package android.support.v4.util;

import java.io.File;

public class AtomicFile extends android.util.AtomicFile {

	public AtomicFile(File baseName) {
		super(baseName);
	}
}
