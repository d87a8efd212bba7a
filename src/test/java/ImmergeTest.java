/*
 * These tests run immerge end to end. Each test writes input logs into a JUnit temporary folder,
 * starts the program in a child JVM with scripted answers on standard input, then checks the
 * captured console text and the files left under output/ and in immerge.ini. The helpers run,
 * write and read all resolve paths against the same dir, so inputs must be written before run and
 * results read after it. The second-run test relies on immerge.ini surviving between two run calls
 * in one folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts immerge in a child JVM, in a fresh folder holding the logs, as a user does */
class ImmergeTest
{
	/**
	 * JUnit supplies a fresh empty folder for each test, so no test sees another's logs or
	 * immerge.ini.
	 */
	@TempDir
	Path dir;

	/** Runs immerge in dir with the answers on standard input; returns what it printed */
	String run(String answers) throws Exception {
		// The child uses the test JVM's own java binary and classpath, and its default time zone
		// is pinned to UTC so rendered times match on any machine.
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.timezone=UTC", "-cp", System.getProperty("java.class.path"), "immerge");
		// Merging standard error into standard output puts error messages in the one string run
		// returns, and the working directory makes the program's relative paths land in dir.
		Process p = pb.directory(dir.toFile()).redirectErrorStream(true).start();
		p.getOutputStream().write(answers.getBytes(StandardCharsets.UTF_8));
		// Closing standard input after the scripted answers means a surplus prompt reads end of
		// input instead of waiting forever.
		p.getOutputStream().close();
		// Draining all output before waitFor keeps a chatty child from blocking on a full pipe
		// while the test waits.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit code is not checked; tests judge only by printed text and files.
		p.waitFor();
		return out;
	}

	void write(String name, String text) throws IOException {
		Path f = dir.resolve(name);
		// Parent folders are created so a nested name such as logs2/AIM/Query/Bob.log needs one
		// call; writeString encodes as UTF-8.
		Files.createDirectories(f.getParent());
		Files.writeString(f, text);
	}

	String read(String name) throws IOException {
		return Files.readString(dir.resolve(name));
	}

	/**
	 * Builds one session: a start line, one message at 10:00, a close line and a blank line; day
	 * is the "Mon Jan 01" part and the year is fixed.
	 */
	static String trSession(String day, String text) {
		return "Session Start (me:bob): " + day + " 10:00:00 2007\n[10:00] me: " + text + "\n"
			+ "Session Close (bob): " + day + " 10:05:00 2007\n\n";
	}

	@Test
	void mergesTrillianLogs() throws Exception {
		// This session is in both bob logs: 2 files of 2 sessions give 4, of which 3 are distinct
		// and 1 is a duplicate, matching the summary asserted below.
		String shared = trSession("Mon Jan 01", "hi bob");
		write("logs1/AIM/bob.log", shared + trSession("Tue Jan 02", "day two"));
		// The second copy differs in file-name case, folder depth and a leading byte-order mark,
		// yet the expected merged file is output/AIM/Query/bob.log.
		write("logs2/AIM/Query/Bob.log", "\uFEFF" + shared + trSession("Wed Jan 03", "day three"));
		// The header here is cut short; the expected output after the junk line still holds the
		// complete "Session Start" line.
		write("logs1/IRC/#chan.log", "sion Start (me:#chan): Mon Jan 01 10:00:00 2007\nSession Close (#chan): Mon Jan 01 10:05:00 2007\n");
		write("logs2/IRC/Channel/#chan.log", "junk line\n");
		String out = run("2\n0\n0\n0\ny\n");
		assertTrue(out.contains("bob: merged 2 files, 3 sessions, 1 duplicates"), out);
		// Expected result: the mark, then the three distinct sessions in date order, each followed
		// by one extra newline.
		assertEquals("\uFEFF" + shared + "\n" + trSession("Tue Jan 02", "day two") + "\n" + trSession("Wed Jan 03", "day three") + "\n",
				read("output/AIM/Query/bob.log"));
		assertEquals("\uFEFFjunk line\nSession Start (me:#chan): Mon Jan 01 10:00:00 2007\nSession Close (#chan): Mon Jan 01 10:05:00 2007\n\n\n",
				read("output/IRC/Channel/#chan.log"));
	}

	/**
	 * Start, message and stop share one time attribute, so a session's identity rests on its time
	 * and text.
	 */
	static String xmlSession(long time, String text) {
		String attrs = " medium=\"AIM\" to=\"bob\" from=\"me\"";
		return "<session type=\"start\" time=\"" + time + "\"" + attrs + "/>\n"
			+ "<message type=\"outgoing_privateMessage\" time=\"" + time + "\"" + attrs + " text=\"" + text + "\"/>\n"
			+ "<session type=\"stop\" time=\"" + time + "\"" + attrs + "/>\n";
	}

	@Test
	void mergesTrillianXml() throws Exception {
		write("logs1/AIM/Query/bob.xml", xmlSession(1000, "a") + xmlSession(2000, "b"));
		// Sessions 1000 in both files make 5 in all, 4 distinct, 1 duplicate; the -1 session is
		// expected first in the output and is reported once in a warning.
		write("logs2/AIM/Query/Bob.xml", xmlSession(-1, "undated") + xmlSession(1000, "a") + xmlSession(3000, "c"));
		// Asserted below to be absent from output, so this file is not copied.
		write("logs2/AIM/Query/Bob-assets.xml", "<assets/>\n");
		String out = run("2\n0\n0\n0\nn\n");
		assertTrue(out.contains("Bob: merged 2 XML files, 4 sessions, 1 duplicates"), out);
		assertTrue(out.contains(" * Warning: kept 1 sessions with a -1 date"), out);
		assertEquals(xmlSession(-1, "undated") + xmlSession(1000, "a") + xmlSession(2000, "b") + xmlSession(3000, "c"),
				read("output/AIM/Query/Bob.xml"));
		assertFalse(Files.exists(dir.resolve("output/AIM/Query/Bob-assets.xml")));
	}

	/**
	 * The page gives a nickname cell, two colour rows that label the directions, and two timed
	 * messages, one with an entity and one split by a BR tag.
	 */
	static final String ICQHR = "<html><body><table>\n"
		+ "<td class=h>Nickname:</td>\n<td class=v>Alice</td>\n"
		+ "<tr><td class=h>Sent</td><td bgcolor=#800000>&nbsp;</td></tr>\n"
		+ "<tr><td class=h>Recieved</td><td bgcolor=#000080>&nbsp;</td></tr>\n</table>\n"
		+ "<font size=3 color=#000000>(01.11.2007 17:00:00) </font>\n<font size=3 color=#000080>hello &amp; you</font>\n"
		+ "<font size=3 color=#000000>(01.11.2007 17:01:00) </font>\n<font size=3 color=#800000>line one<BR>\nline two</font>\n"
		+ "</body></html>\n";

	@Test
	void convertsIcqHR() throws Exception {
		write("icqh1/12345678.html", ICQHR);
		// This page lacks the expected info: the test expects an end-of-file error for it, a
		// finished run anyway, and no index.log.
		write("icqh1/index.html", "<html>not an icqhr page</html>\n");
		String out = run("0\n1\n0\n0\n99999\nMe\n-2\ny\ny\n");
		assertTrue(out.contains("Error: Reached end-of-file while looking for info in index.html"), out);
		assertTrue(out.contains("Finished."), out);
		assertEquals("\uFEFFSession Start (99999:Alice): Thu Nov 01 15:00:00 2007\n"
				+ "[15:00] Alice: hello & you\n[15:01] Me: line one\n line two\n"
				+ "Session Close (Alice): Thu Nov 01 15:01:00 2007\n\n\n", read("output/ICQ/Query/12345678.log"));
		// The XML text is percent-encoded after the entity is kept as &amp;, giving %26amp%3B.
		assertTrue(read("output/ICQ/Query/12345678.xml").contains("<message type=\"incoming_privateMessage\" time=\"1193929200\""
				+ " medium=\"ICQ\" to=\"99999\" from=\"12345678\" from_display=\"Alice\" text=\"hello%20%26amp%3B%20you\"/>"));
		assertFalse(Files.exists(dir.resolve("output/ICQ/Query/index.log")));
		// The nickname read from the page is saved as "key = value" under [ICQ Names], with a
		// blank line after the section.
		assertEquals("[ICQ Names]\n12345678 = Alice\n\n", read("immerge.ini"));
	}

	/** IcqHR file of 12345678, and ICQ Lite history of 12345678, 55555 and unreadmsg */
	void writeIcqLite() throws IOException {
		write("icqh1/12345678.html", ICQHR);
		String history = "<?xml version=\"1.0\"?>\n<history>\n"
			+ "<event>\n<incoming>Yes</incoming>\n<time>1194195600</time>\n<text>lite hello\n</text>\n</event>\n"
			+ "<event>\n<incoming>No</incoming>\n<time>1194195660</time>\n</event>\n"
			+ "<event>\n<incoming>No</incoming>\n<time>1194195720</time>\n<text>lite reply</text>\n</event>\n</history>\n";
		write("icql1/12345678/history.xml", history);
		write("icql1/55555/history.xml", history);
		// The three folders cover a number matching the IcqHR page, an unknown number, and a
		// non-numeric name; the middle event has no text element.
		write("icql1/unreadmsg/history.xml", history);
	}

	@Test
	void convertsIcqLite() throws Exception {
		writeIcqLite();
		String out = run("0\n1\n1\n0\n99999\nMe\n0\ny\ny\nCarol\n");
		// Splitting on the prompt yields one more piece than there are occurrences, so this
		// asserts exactly one nickname prompt.
		assertEquals(1, out.split("Enter the nickname").length - 1, out);
		assertTrue(out.contains("Enter the nickname for user 55555: "), out);
		// The event without text adds no line, so 17:00 goes straight to 17:02; %1$s reuses the
		// one name argument twice.
		String lite = "[17:00] %1$s: lite hello\n[17:02] Me: lite reply\nSession Close (%1$s): Sun Nov 04 17:02:00 2007\n";
		assertTrue(read("output/ICQ/Query/12345678.log").contains(String.format(lite, "Alice")));
		assertTrue(read("output/ICQ/Query/55555.log").contains(String.format(lite, "Carol")));
		assertTrue(read("output/ICQ/Query/unreadmsg.log").contains(String.format(lite, "unreadmsg")));
		assertEquals("[ICQ Names]\n12345678 = Alice\n55555 = Carol\n\n", read("immerge.ini"));
	}

	@Test
	void secondRunAsksNoNamesAndAsksWrongAnswersAgain() throws Exception {
		writeIcqLite();
		run("0\n1\n1\n0\n99999\nMe\n0\ny\ny\nCarol\n");
		// The leading x is not a number and the later empty line is not yes or no, so each prompt
		// must be asked again; names now come from immerge.ini.
		String out = run("x\n0\n1\n1\n0\n99999\nMe\n0\n\nn\ny\n");
		assertTrue(out.contains("You must enter a number: "), out);
		assertTrue(out.contains("Yes or No? "), out);
		assertFalse(out.contains("Enter the nickname"), out);
		// This run's answers produce a 12-hour clock, unlike the first run's 24-hour lines.
		assertTrue(read("output/ICQ/Query/55555.log").contains("[05:00 PM] Carol: lite hello\n"));
	}

	/**
	 * time completes the DateTime day and clock, so "1T17:00:00" gives 2007-11-01T17:00:00.000Z;
	 * the Date and Time attributes never vary.
	 */
	static String msnMessage(String time, int session, String from, String to, String text) {
		return "<Message Date=\"11/1/2007\" Time=\"5:00:00 PM\" DateTime=\"2007-11-0" + time + ".000Z\" SessionID=\"" + session + "\">"
			+ "<From><User FriendlyName=\"" + from + "\"/></From><To><User FriendlyName=\"" + to + "\"/></To>"
			+ "<Text Style=\"color:#000000; \">" + text + "</Text></Message>";
	}

	@Test
	void convertsMsn() throws Exception {
		// The two SessionIDs become two sessions, and each session header uses the friendly name
		// current in that session.
		write("msn1/bob3155744970.xml", "<?xml version=\"1.0\"?>\n<Log FirstSessionID=\"1\" LastSessionID=\"2\">"
				+ msnMessage("1T17:00:00", 1, "Me Myself", "Bobby", "hi bob &amp; co") + msnMessage("1T17:01:00", 1, "Bobby", "Me Myself", "hey")
				+ msnMessage("2T17:00:00", 2, "Bobby B.", "Me Myself", "new session, new name") + "</Log>\n");
		write("msn1/dave3228646702.xml", "<Log>" + msnMessage("3T17:00:00", 1, "Dave", "Me Myself", "hi from dave") + "</Log>\n");
		String out = run("0\n0\n0\n1\nme@hotmail.com\nMe Myself\n4\n2\ny\ny\ndave\nDave@example.org\ndave@example.org\n");
		// split takes a regex, so the parentheses are escaped; the menu prompt must appear exactly
		// twice.
		assertEquals(2, out.split("Select \\(1-3\\)").length - 1, out);
		assertTrue(out.contains("Hash does not match"), out);
		assertEquals(3, out.split("Enter the MSN ID").length - 1, out);
		assertTrue(out.contains("bob@hotmail.com: merged 1 files, 2 sessions, 0 duplicates"), out);
		assertTrue(out.contains("bob@hotmail.com: merged 1 XML files, 2 sessions, 0 duplicates"), out);
		assertEquals("\uFEFFSession Start (me@hotmail.com:Bobby): Thu Nov 01 17:00:00 2007\n"
				+ "[17:00] Me Myself: hi bob & co\n[17:01] Bobby: hey\nSession Close (Bobby): Thu Nov 01 17:01:00 2007\n\n\n"
				+ "Session Start (me@hotmail.com:Bobby B.): Fri Nov 02 17:00:00 2007\n"
				+ "[17:00] Bobby B.: new session, new name\nSession Close (Bobby B.): Fri Nov 02 17:00:00 2007\n\n\n",
				read("output/MSN/Query/bob@hotmail.com.log"));
		String xml = read("output/MSN/Query/bob@hotmail.com.xml");
		assertTrue(xml.contains("<message type=\"outgoing_privateMessage\" time=\"1193936400\" medium=\"MSN\" to=\"bob%40hotmail%2Ecom\""
				+ " from=\"me%40hotmail%2Ecom\" from_display=\"Me%20Myself\" text=\"hi%20bob%20%26amp%3B%20co\"/>"), xml);
		assertTrue(xml.contains("<message type=\"incoming_privateMessage\" time=\"1194022800\""), xml);
		assertTrue(read("output/MSN/Query/dave@example.org.log").contains("[17:00] Dave: hi from dave\n"));
		// Each log file's base name maps to its chosen ID under [MSN UserIDs].
		assertEquals("[MSN UserIDs]\nbob3155744970 = bob@hotmail.com\ndave3228646702 = dave@example.org\n\n", read("immerge.ini"));
	}
}
