package com.milavik.ecomm.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TimeoutDaemon on a product directory made in a temp dir: session files and
 * loginChecker markers older than the client's sessiontimeout go at every
 * pass of the interval, fresh ones stay; another suffix goes from the
 * sessions directory, whatever its age, at the daily time.
 */
public class TimeoutDaemonTest {
	@TempDir
	File tmp;

	/** Makes an empty file the given number of minutes old. */
	static File file(File dir, String name, long ageMinutes) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[0]);
		// Ages are whole minutes, far coarser than the file time resolution.
		f.setLastModified(System.currentTimeMillis() - ageMinutes * 60000L);
		return f;
	}

	@Test
	void expiredFilesGoAtTheIntervalAndAtTheDailyTime() throws Exception {
		File product = new File(tmp, "product");
		File client = new File(product, "demo");
		// With sessiontimeout 5, the files 10 minutes old have expired and those 1 minute old have
		// not.
		Files.writeString(file(client, "demo.cfg", 0).toPath(), "sessiontimeout=5\n");
		File oldSession = file(client, "sessions/12/old.ses", 10);
		File oldMarker = file(client, "loginChecker/user.old.ses", 10);
		File newSession = file(client, "sessions/new.ses", 1);
		File newMarker = file(client, "loginChecker/user.new.ses", 1);
		// At age 0 this file can only go by the daily-time rule for .tmp.
		File other = file(client, "sessions/new.tmp", 0);
		File cfg = new File(tmp, "timeout.cfg");
		// Two seconds ahead, so the daily time falls inside the wait below.
		String at = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000));
		Files.writeString(cfg.toPath(), "FileEndsWith_0=.ses\nTimeout_0=1\nFileEndsWith_1=.tmp\nTimeout_1=" + at + "\n");

		// the daemon's threads run on; the interval one ends (NullPointerException) once the temp dir is gone
		ThreadGroup daemons = new ThreadGroup("TimeoutDaemon") {
			// Threads that main starts from the starter inherit this group, so their failures end
			// up here and print nothing.
			public void uncaughtException(Thread t, Throwable e) {
			}
		};
		Thread starter = new Thread(daemons, () -> TimeoutDaemon.main(new String[] { cfg.getPath(), product.getPath() }));
		starter.start();
		// join waits only for main. The deleting happens later on the daemon's threads, hence the
		// polling.
		starter.join();
		// Waits at most 100 × 100 ms = 10 s.
		for (int i = 0; i < 100 && (oldSession.exists() || oldMarker.exists() || other.exists()); i++) {
			Thread.sleep(100);
		}
		assertFalse(oldSession.exists() || oldMarker.exists() || other.exists());
		assertTrue(newSession.exists() && newMarker.exists());
	}
}
