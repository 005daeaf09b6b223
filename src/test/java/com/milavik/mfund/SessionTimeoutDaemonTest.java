package com.milavik.mfund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One pass of SessionTimeoutDaemon over a base directory made in a temp dir:
 * by age (sessiontimeout minutes for sessions, imageTimeout hours for an
 * image directory, with the client's loginChecker markers), and with F
 * whatever the age, .fnd files kept as .bak1 .. .bak7.
 */
public class SessionTimeoutDaemonTest {
	@TempDir
	File base;
	File client;

	/** Makes a file with the given text and age in minutes. */
	File file(String name, String text, long ageMinutes) throws Exception {
		File f = new File(client, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		// Ages are whole minutes.
		f.setLastModified(System.currentTimeMillis() - ageMinutes * 60000L);
		return f;
	}

	@BeforeEach
	void client() throws Exception {
		client = new File(base, "demo");
		// Session files expire after 5 minutes and images after 1 hour.
		file("demo.cfg", "sessiontimeout=5\nimageTimeout=1\n", 0);
	}

	@Test
	void expiredSessionsMarkersAndImagesAreDeleted() throws Exception {
		File oldSession = file("sessions/12/old.ses", "", 10);
		File newSession = file("sessions/new.ses", "", 1);
		File oldMarker = file("loginChecker/user.old.ses", "", 10);
		File newMarker = file("loginChecker/user.new.ses", "", 1);
		SessionTimeoutDaemon.main(new String[] { base.getPath() });
		assertFalse(oldSession.exists() || oldMarker.exists());
		assertTrue(newSession.exists() && newMarker.exists());

		// 120 minutes is past the 60-minute image limit, while 10 minutes is not.
		File oldImage = file("images/old.gif", "", 120);
		File newImage = file("images/new.gif", "", 10);
		// The arguments are the base directory, the suffix and the directory to sweep.
		SessionTimeoutDaemon.main(new String[] { base.getPath(), ".gif", "images" });
		assertFalse(oldImage.exists());
		assertTrue(newImage.exists());
	}

	@Test
	void forceDeletesWhateverTheAgeAndKeepsFundTables() throws Exception {
		File session = file("sessions/new.ses", "", 0);
		File funds = file("sessions/funds.fnd", "today", 0);
		file("sessions/funds.fnd.bak1", "yesterday", 0);
		// Lowercase f deletes the new .ses file despite its age 0. The .fnd file has another
		// suffix and stays.
		SessionTimeoutDaemon.main(new String[] { base.getPath(), ".ses", "f" });
		assertFalse(session.exists());
		assertTrue(funds.exists());

		// With F, funds.fnd goes, but its text is kept as .bak1 and the old .bak1 moves to .bak2.
		SessionTimeoutDaemon.main(new String[] { base.getPath(), ".fnd", "F" });
		assertFalse(funds.exists());
		assertEquals("today", Files.readString(new File(client, "sessions/funds.fnd.bak1").toPath()));
		assertEquals("yesterday", Files.readString(new File(client, "sessions/funds.fnd.bak2").toPath()));
	}
}
