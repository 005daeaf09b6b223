package com.milavik.ecomm.persist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PersistCleanupCronJob and PersistCleanupDaemon on result directories made
 * in a temp dir: .done and .inprog files older than Expires hours go, fresh
 * ones and other files stay.
 */
public class PersistCleanupTest {
	@TempDir
	File tmp;

	/** Makes an empty file the given number of hours old. */
	static File file(File dir, String name, long ageHours) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[0]);
		// The long factor keeps hours times 3600000 from overflowing int.
		f.setLastModified(System.currentTimeMillis() - ageHours * 3600000L);
		return f;
	}

	@Test
	void cronJobCleansEveryDirectoryAndItsSubdirectories() throws Exception {
		File one = new File(tmp, "one");
		File two = new File(tmp, "two");
		File oldDone = file(one, "old.done", 3);
		File oldInSub = file(one, "sub/old.inprog", 3);
		File newDone = file(one, "new.done", 1);
		File otherFile = file(one, "old.txt", 3);
		File oldInprog = file(two, "old.inprog", 2);
		File cfg = new File(tmp, "persist.cfg");
		// Expires.1=2: files 3 hours old go and 1 hour old stay. two has no Expires, and its
		// 2-hour-old .inprog still goes.
		Files.writeString(cfg.toPath(), "ResultDir.1=" + one + "\nExpires.1=2\nResultDir.2=" + two + "\n");

		PersistCleanupCronJob.main(new String[] { cfg.getPath() });
		assertFalse(oldDone.exists() || oldInSub.exists() || oldInprog.exists());
		// The emptied subdirectory goes too. The .txt stays whatever its age.
		assertFalse(new File(one, "sub").exists());
		assertTrue(newDone.exists() && otherFile.exists());
	}

	@Test
	void daemonCleansTheDirectory() throws Exception {
		File dir = new File(tmp, "results");
		File oldDone = file(dir, "old.done", 3);
		File oldInprog = file(dir, "old.inprog", 3);
		File newInprog = file(dir, "new.inprog", 1);
		File cfg = new File(tmp, "persist.cfg");
		// RunInterval.1=0: the passes follow each other without a pause
		Files.writeString(cfg.toPath(), "ResultDir.1=" + dir + "\nExpires.1=2\nRunInterval.1=0\n");

		// the daemon's thread runs on; it ends (NullPointerException) once its directory is gone
		ThreadGroup daemons = new ThreadGroup("PersistCleanupDaemon") {
			public void uncaughtException(Thread t, Throwable e) {
			}
		};
		// Started in the group, so threads the daemon starts inherit it and their end is
		// swallowed. join waits only for main to return, not for the passes.
		Thread starter = new Thread(daemons, () -> PersistCleanupDaemon.main(new String[] { cfg.getPath() }));
		starter.start();
		starter.join();
		try {
			for (int i = 0; i < 50 && (oldDone.exists() || oldInprog.exists()); i++) {
				Thread.sleep(100);
			}
			assertFalse(oldDone.exists() || oldInprog.exists());
			assertTrue(newInprog.exists());
		} finally {
			newInprog.delete();
			// Removing the emptied directory ends the daemon's thread.
			dir.delete();
		}
	}
}
