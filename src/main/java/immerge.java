/*
 * Merges chat histories from several export formats into one .log text file and one .xml file per
 * contact, with one output folder per module name. main asks how many numbered input folders of
 * each kind exist and builds a Log reader for every input file. It groups the readers by contact
 * ID in two tables, one for text output and one for XML output. Each Log subclass yields one
 * session at a time through readSession and getSession, and the writer keeps each contact's
 * readers sorted by session date and priority. It writes the earliest session and advances,
 * without writing, any reader whose current session starts at the same date. The converter readers
 * parse other formats message by message and render them through shared templates in ConverterLog,
 * while the INI settings file keeps nicknames and resolved addresses between runs.
 */
import com.freeware.inifiles.INIFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Java command-line app for merging chat logs from
 * Trillian Logs, Trillian XML, IcqHR (HTML), ICQLite (ICQ client), MSN (Windows Live) logs.
 */
public class immerge
{
	final static String VERSION = "0.63",
		LAST_MODIFY = "Feb 25, 2008";
	/** newline character depends on platform */
	final static String NL = System.getProperty("line.separator");
	/** Unicode BOM U+FEFF */
	final static char UNICODEBOM = '\uFEFF';
	/** UTF-8 BOM 0xEF, 0xBB, 0xBF */
	final static byte[] UTF8BOM =
	{ (byte)0xEF, (byte)0xBB, (byte)0xBF };
	
	/**
	 * Section mapping a lowercased contact UIN to the nickname read from an HTML export or typed
	 * at a prompt; the ICQ Lite scan reads it back, in the same run or a later one.
	 */
	final static String INI_SECTION_ICQNAMES = "ICQ Names";
	/**
	 * Section mapping an MSN history file's base name to the full address resolved for it, so
	 * later runs skip the hash search and the prompt.
	 */
	final static String INI_SECTION_MSNUSERS = "MSN UserIDs";
	

	/**
	 * Module indices follow the order of the module name array in main, which compares moduleIndex
	 * against 1, 2 and 3 directly to pick the ICQ, IRC and MSN inputs.
	 */
	final static int AIM  = 0;
	final static int ICQ  = 1;
	final static int IRC  = 2;
	final static int MSN  = 3;
	final static int YAHOO = 4;
	final static int ASTRA = 5;
	final static int FACEBOOK = 6;
	final static int GOOGLE = 7;
	final static int JABBER = 8;
	final static int MYSPACE = 9;
	final static int XFIRE = 10;
	
	/**
	 * Hours added to each IcqHR timestamp through Date.setHours; main overwrites it from a prompt
	 * whenever IcqHR folders are used.
	 */
	static int tz_adjust = -16; // timezone offset for ICQ HR
	
	/**
	 * Loaded in main before any input is scanned and saved only at the end, so values written
	 * while scanning HTML exports are visible to the ICQ Lite scan later in the same run.
	 */
	static INIFile settingsINI;

	/**
	 * Set from the menu in main (3 sets promptOnNewName, 2 sets promptOnVagueName, 1 sets
	 * neither); MSNLog.readMsg reads them to decide whether to ask the user about a guessed
	 * direction.
	 */
	static boolean promptOnNewName, promptOnVagueName;
	/**
	 * Display names the user confirmed as yours, shared by every MSN file, so a name confirmed
	 * once is recognised without scoring in later files.
	 */
	static HashSet yourDisplayNames = new HashSet();
	/**
	 * Display names the user confirmed as the other party's, filled alongside yourDisplayNames.
	 */
	static HashSet userDisplayNames = new HashSet();

	/**
	 * Console reader shared by main and MSNLog.readMsg; both prompt through it, so it stays open
	 * until every module has been written.
	 */
	static BufferedReader in;
	
	/** Log object with common features */
	abstract static class Log implements Comparable
	{
		/**
		 * Session header prefixes of the .log format; sessStart2 is sessStart without its first
		 * three letters and is accepted by TrLog only on a file's first line.
		 */
		final static String sessStart = "Session Start (";
		final static String sessStart2 = "sion Start (";
		final static String sessClose = "Session Close (";
		
		/**
		 * Shared parsers and formatters; main replaces sdfTTime with sdfTTime24 when the user
		 * picks 24-hour time, and sets sdfMSN to GMT before any MSN file is parsed.
		 */
		static SimpleDateFormat
		sdfTrillian = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US),
		sdfICQ = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US),
		sdfTTime = new SimpleDateFormat("[hh:mm a]", Locale.US),
		sdfTTime24 = new SimpleDateFormat("[HH:mm]", Locale.US),
		sdfMSN = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		
		/**
		 * trillID becomes the output file name: main names each merged file after the trillID of
		 * the first session in date order.
		 */
		String trillID, filename, pathname;
		/**
		 * Created lazily by init; a non-null reader tells init that it has already run.
		 */
		MyReader reader;
		/**
		 * Start date of the session held in buffer; compareTo and the duplicate checks in main
		 * both rely on it.
		 */
		Date sessDate;
		/**
		 * Text of the current session, already rendered in the output format.
		 */
		String buffer;
		/**
		 * Set once a reader runs out of sessions; MSNLog.readMsg also checks it so that it does
		 * not read from the closed reader.
		 */
		boolean empty=false;
		File file;
		/**
		 * Null means the platform default charset, with UTF-8 BOM detection in init.
		 */
		String charsetName;
		/**
		 * Breaks ties between sessions with equal dates: the higher value sorts first and is the
		 * one written. TrLog keeps 0, TrXML uses 1 and the converters use 2.
		 */
		int priority = 0;

		/**
		 * Loads the next session into buffer and sessDate; returns false once the input is
		 * exhausted, after the reader has been closed.
		 */
		public abstract boolean readSession() throws Exception;
		public abstract String getSession();

		Log(File f) throws IOException {
			this(f, null);
		}
		Log(File f, String charsetName) throws IOException {
			filename = f.getName();
			pathname = f.getPath();
			file = f;
			this.charsetName = charsetName;
		}
		
		void init() throws IOException
		{
			init(false);
		}
		
		/**
		 * Opens the reader once; force reopens it from the start of the file. After it returns,
		 * the next read starts past any byte order mark.
		 */
		void init(boolean force) throws IOException
		{
			if (!force && reader != null) return;
			
			if (charsetName == null)
			{
				reader = new MyReader(new FileReader(file));
				// look for UTF8 BOM
				reader.mark(16); // plenty
				int first = reader.read();
				// A default charset such as ISO-8859-1 or windows-1252 decodes the bytes EF BB BF
				// to U+00EF, U+00BB and U+00BF: then the file is reopened as UTF-8, and the
				// decoded U+FEFF is consumed so it never reaches the output. A UTF-8 default
				// charset yields U+FEFF at once, which is consumed the same way.
				if (first==(UTF8BOM[0] & 0xFF) &&
						reader.read()==(UTF8BOM[1] & 0xFF) &&
						reader.read()==(UTF8BOM[2] & 0xFF)) {
					InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "utf-8");
					reader = new MyReader(isr);
					reader.mark(16);
					// the decoded stream should start with the Unicode BOM
					if (reader.read() != UNICODEBOM) {
						System.out.println("Warning: UTF-8 BOM was detected, but was not treated as such. Send a bug report to mkwriter@mail.example");
						reader.reset();
					}
				} else if (first != UNICODEBOM) {
					// no BOM
					reader.reset();
				}
			} else {
				InputStreamReader isr = new InputStreamReader(new FileInputStream(file), charsetName);
				reader = new MyReader(isr);
				reader.mark(16);
				if (!(isr.getEncoding() == "UTF8" && reader.read() == UNICODEBOM))
					reader.reset();
				
			}
		}
		
		/**
		 * Orders by sessDate, then by priority in descending order. Example: a TrLog (0) and a
		 * converter (2) with the same date give that2.priority - priority = 0 - 2 = -2 for the
		 * converter, so the converter sorts first. sessDate must be non-null on both sides; main
		 * ensures this by assigning a placeholder date before the first readSession.
		 */
		public int compareTo(Object that) {
			Log that2 = (Log)that;
			int cmp = sessDate.compareTo(that2.sessDate);
			if (cmp == 0) return that2.priority - priority;
			else return cmp;
		}

	}
	
	/** Log object converted from another client's format */
	abstract static class ConverterLog extends Log {
		/**
		 * msgBuffer holds the raw text of the message just read; msgBuffer2 holds the rendered
		 * message that ended the previous session and opens the next one.
		 */
		protected String msgBuffer, msgBuffer2;
		/**
		 * msgBuffer2Date is non-null only while a carried-over message is waiting; sessEndDate
		 * tracks the date of the last message added to buffer.
		 */
		protected Date msgDate, msgBuffer2Date = null, sessEndDate;
		/**
		 * medium is set by each subclass constructor and is written into session headers and XML
		 * attributes.
		 */
		protected String medium, userID, nickName, yourUserID, yourNick;
		// Strings converted for xml interface usage
		private String encUserID, encNickName, encYourUserID, encYourNick;

		/**
		 * True when the current message was sent by you; it picks the nickname and the ID order in
		 * both renderers.
		 */
		protected boolean msgIsSend;
		
		/**
		 * Each setter stores the plain value and an encoded copy for the XML renderers, so the two
		 * stay in step only when values are assigned through the setters.
		 */
		public void setUserID(String uin) {
			userID = uin;
			encUserID = trXMLEntity(userID);
		}
		public void setYourUserID(String uin) {
			yourUserID = uin;
			encYourUserID = trXMLEntity(yourUserID);
		}
		public void setNick(String nickName) {
			this.nickName = nickName;
			encNickName = trXMLEntity(nickName);
		}
		public void setYourNick(String yourNick) {
			this.yourNick = yourNick;
			this.encYourNick = trXMLEntity(yourNick);
		}
		public String getUserID() { return userID; }
		public String getNick() { return nickName; }
		public String getYourNick() { return yourNick; }
		public String getYourUserID() { return yourUserID; }
		
		public ConverterLog(File file) throws IOException {
			super(file);
		}
		public ConverterLog(File file, String charsetName) throws IOException {
			super(file, charsetName);
		}
		protected abstract boolean readMsg() throws Exception;
		protected abstract String getMsg();
		
		/**
		 * Groups consecutive messages into sessions that span less than one day from their first
		 * message. Each message is rendered by getMsg as soon as it is read, so its text uses the
		 * nicknames in force at that moment. Example: with a first message at 10:00, a message at
		 * 09:59 the next day still joins the session, while one at 10:00 the next day goes to
		 * msgBuffer2 and opens the next call's session.
		 */
		public boolean readSession() throws Exception
		{
			String msg;
			boolean moreMsgs = false;
			// A message carried over from the previous call supplies the date; when there is none,
			// a new message is read.
			sessDate = msgBuffer2Date;
			
			if (sessDate == null)
			{
				moreMsgs = readMsg();
				if (!moreMsgs)
				{
					// no messages left
					empty = true;
					reader.close();
					return false;
				}
				msg = getMsg();
				sessDate = msgDate;
			} else {
				msg = msgBuffer2;
				msgBuffer2 = null;
				msgBuffer2Date = null;
			}
			sessEndDate = sessDate;
			buffer = msg;

			moreMsgs = readMsg();
			while (moreMsgs)
			{
				msg = getMsg();
				if (msgDate.getTime() >= sessDate.getTime() + 86400000)
				{
					// a session spans at most one day; keep this message for the next one
					msgBuffer2 = msg;
					msgBuffer2Date = msgDate;
					break;
				}
				buffer += msg;
				sessEndDate = msgDate;
				moreMsgs = readMsg();
			}
			// Returns true even when the last readMsg reached the end; the next call then finds no
			// carried message, reads nothing and reports the end.
			return true;
		}
		
		/**
		 * Renders one message as a .log line with time, speaker and text. Each newline in the text
		 * becomes a newline plus a space, so continuation lines are indented by one space; with a
		 * \r\n separator the \n is still matched.
		 */
		protected String getTrMsg()
		{
			String speaker = sdfTTime.format(msgDate) + " ";
			if (msgIsSend)
			{
				speaker += yourNick + ": ";
			} else {
				speaker += nickName + ": ";
			}
			String msgTxt = msgBuffer.replaceAll("\n", "\n ");
			return speaker + msgTxt + NL;
		}
		
		protected String getTrSession()
		{
			// When yourUserID is empty the medium fills the header; for example an empty ID with
			// medium ICQ gives Session Start (ICQ:nick): followed by the formatted date.
			String sessStart = "Session Start ("+(yourUserID.length()>0?yourUserID:medium)+":"+nickName+"): "+sdfTrillian.format(sessDate)+NL;
			String sessClose = "Session Close ("+nickName+"): "+sdfTrillian.format(sessEndDate)+NL+NL+NL;
			return sessStart + buffer + sessClose;
		}
		
		/**
		 * Renders one message as a self-closing XML element with its time in whole seconds, since
		 * getTime() / 1000 drops the milliseconds. from and to swap with msgIsSend, the names use
		 * the encoded copies kept by the setters, and the text is encoded the same way after its
		 * newlines are indented.
		 */
		protected String getXMLMsg() {
			String from = (msgIsSend ? encYourUserID : encUserID);
			String to = (msgIsSend ? encUserID : encYourUserID);
			String from_display = (msgIsSend ? encYourNick : encNickName); 
			String xml = "<message type=\"" + (msgIsSend ? "outgoing_privateMessage" : "incoming_privateMessage") + "\" " +
			"time=\"" + (msgDate.getTime() / 1000) + "\" " +
			"medium=\"" + medium + "\" " +
			"to=\"" + to + "\" " +
			"from=\"" + from + "\" " + 
			"from_display=\"" + from_display + "\" " +
			"text=\"";
			String msg = msgBuffer.replaceAll("\n", "\n ");
			xml += trXMLEntity(msg);
			xml += "\"/>" + NL;
			return xml;
		}
		
		/**
		 * Wraps the rendered messages in start and stop elements timed by the first and last
		 * message; to and from always name the contact and you, whatever direction the messages
		 * took.
		 */
		protected String getXMLSession() {
			String xml = "<session type=\"start\" " +
			"time=\"" + (sessDate.getTime() / 1000) + "\" " +
			"medium=\"" + medium + "\" " +
			"to=\"" + encUserID + "\" " +
			"from=\"" + encYourUserID + "\"/>" + NL;
			xml += buffer;
			xml += "<session type=\"stop\" " +
			"time=\"" + (sessEndDate.getTime() / 1000) + "\" " +
			"medium=\"" + medium + "\" " +
			"to=\"" + encUserID + "\" " +
			"from=\"" + encYourUserID + "\"/>" + NL;
			return xml;
		}

	}
	
	/** IcqHR HTML output */
	static class ICQHRLog extends ConverterLog
	{
		/**
		 * Colours read from the export's legend in init; a message line counts as sent when it
		 * starts with sendStart.
		 */
		private String sendColour, recvColour;
		private static final String
			genStart="<font size=3 color=",
			genStart2=">",
			genEnd="</font>";
		private final static int
			START_LEN = genStart.length() + 8; // fixed length from here to the user's message
		/**
		 * genStart plus a colour and the closing bracket, built in init.
		 */
		private String sendStart, recvStart;
	
		public ICQHRLog(File f) throws IOException
		{
			super(f);
			priority = 2;
			medium = "ICQ";
		}
		
		public void init() throws IOException {
			init(false);
		}
		
		/**
		 * Opens the file and consumes the header in three searches, each starting where the
		 * previous one stopped: the nickname, then the sent colour, then the received colour. If a
		 * search reaches end of file, empty is set and main skips the file. The reader != null
		 * guard means the second init call made by the merge loop does not parse the header again.
		 */
		public void init(boolean force) throws IOException
		{
			if (!force && reader != null) return;
			
			super.init(force);
			
			String line = reader.readLine();
			while (line != null) {
				// The nickname is on the line after the label cell; the text between that line's
				// first '>' and its last </td> is taken.
				if (line.matches("<td [^>]*>Nickname:</td>")) {
					line = reader.readLine();
					setNick(line.substring(line.indexOf('>')+1, line.lastIndexOf("</td>")));
					break;
				} else if (line.trim().toLowerCase().equals("no info for this user")){
					// userID must already be set, as main does before calling init; otherwise the
					// nickname becomes null.
					System.out.println("Info: No nickname in " + filename);
					setNick(userID);
					line = reader.readLine();
					break;
				}
				line = reader.readLine();
			}
			if (line == null) {
				System.out.println("Error: Reached end-of-file while looking for info in " + filename);
				empty = true;
				return;
			}
			
			while (line != null) {
				if (line.matches("<tr><td [^>]*>Sent</td><td.*bgcolor=.*")) {
					// The colour is the seven characters that follow bgcolor=, such as a # and six
					// hex digits.
					int colourStart = line.indexOf("bgcolor=") + 8;
					sendColour = line.substring(colourStart, colourStart+7);
					sendStart = genStart + sendColour + genStart2;
					break;
				}
				line = reader.readLine();
			}
			if (line == null) {
				System.out.println("Error: Could not read sent colour from " + filename);
				empty = true;
				return;
			}

			while (line != null) {
				if (line.matches("<tr><td [^>]*>Recieved</td><td.*bgcolor=.*")) {
					int colourStart = line.indexOf("bgcolor=") + 8;
					recvColour = line.substring(colourStart, colourStart+7);
					recvStart = genStart + recvColour + genStart2;
					break;
				}
				line = reader.readLine();
			}
			if (line == null) {
				System.out.println("Error: Could not read receive colour from " + filename);
				empty = true;
				return;
			}
		}
		
		/**
		 * Reads one message: a timestamp line, then text that may run over several lines until one
		 * of them ends with the closing font tag. Returns false only when no message text starts
		 * before end of file; text cut short by end of file is still returned with true.
		 */
		protected boolean readMsg() throws Exception {
			String line;
			boolean extend = false;
			msgBuffer = "";
			line = reader.readLine();
			msgDate = null;
			// <font size="3" color="#000000">(01.11.2007 17:36:02) </font>
			while (line != null && msgDate == null) {
				if (line.startsWith(genStart)) {
					int timeStart = line.indexOf('(', START_LEN);
					int timeEnd = line.lastIndexOf(')');
					// The date is the text between the first '(' found past START_LEN and the last
					// ')' on the line.
					msgDate = sdfICQ.parse(line.substring(timeStart+1, timeEnd));
					// setHours normalises out-of-range hours, so hour 5 plus -16 gives 13:00 on
					// the previous day.
					msgDate.setHours(msgDate.getHours() + tz_adjust);
				}
				line = reader.readLine();
			}
			// <font size="3" color="#000000">(01.11.2007 17:36:02) </font><font size="3" color="#800000">message</font><br/>
			while (line != null && extend == false) {
				if (line.startsWith(genStart)) {
					extend = true;
					// A message line starting with the sent colour is yours; any other line is
					// taken as received.
					msgIsSend = line.startsWith(sendStart);
					// may be multiple genEnd
					if (line.trim().endsWith(genEnd)) {
						// The first START_LEN characters are cut off and everything up to the last
						// </font> is kept, so earlier closing tags inside the line stay in the
						// text.
						msgBuffer += unHTMLEntity(line.substring(START_LEN, line.lastIndexOf(genEnd)));
						return true;
					} else if (line.trim().endsWith("<BR>")) {
						// A trailing <BR> marks a line break inside the message and becomes NL.
						msgBuffer += unHTMLEntity(line.substring(START_LEN, line.lastIndexOf("<BR>"))) + NL;
					} else {
						msgBuffer += unHTMLEntity(line.substring(START_LEN)) + NL;
					}
				}
				line = reader.readLine();
			}
			
			// msgs could extend over multiple lines
			while (line != null && extend) {
				if (line.trim().endsWith(genEnd)) {
					msgBuffer += unHTMLEntity(line.substring(0, line.lastIndexOf(genEnd)));
					return true;
				} else if (line.trim().endsWith("<BR>")) {
					msgBuffer += unHTMLEntity(line.substring(0, line.lastIndexOf("<BR>"))) + NL;
				} else {
					msgBuffer += unHTMLEntity(line) + NL;
				}
				line = reader.readLine();
			}

			return extend;
		}
		
		protected String getMsg() {
			return getTrMsg();
		}
		
		public String getSession() {
			return getTrSession();
		}
	}

	
	/** ICQ Lite history, an XML-like format read tag by tag */
	static class ICQLiteLog extends ConverterLog {
		/**
		 * The history is always decoded as UTF-8, so init uses that charset instead of sniffing
		 * for a BOM.
		 */
		public ICQLiteLog(File file) throws IOException {
			super(file, "utf-8");
			priority = 2;
			medium = "ICQ";
		}

		/**
		 * Scans tokens for the next event element and collects its text, direction and time; an
		 * event without text is passed over and scanning continues with the next one. Returns true
		 * once an event holding text closes, or at end of input if text was found; otherwise
		 * returns false.
		 */
		protected boolean readMsg() throws Exception {

			String line, word = null;
			boolean inEvent = false;
			boolean gotMsg = false;
			msgBuffer = "";
			line = reader.readToNext(">");
			msgDate = null;

			while (line != null) {
				// Tokens are compared after trimming, so whitespace and line breaks between tags
				// do not matter.
				line = line.trim();
				if (inEvent == false) {
					if (line.equals("<event>"))
						inEvent = true;
				} else {
					if (line.equals("<text>")) {
						msgBuffer = unHTMLEntity2(reader.readToNext("</text>", false));
						// drop one trailing line break
						if (msgBuffer.endsWith("\r\n")) {
							msgBuffer = msgBuffer.substring(0, msgBuffer.length()-2);
						} else if (msgBuffer.endsWith("\n") ||
							msgBuffer.endsWith("\r")) {
							msgBuffer = msgBuffer.substring(0, msgBuffer.length()-1);
						}
						gotMsg = true;
					} else if (line.equals("</event>")) {
						inEvent = false;
						if (gotMsg) return gotMsg;
					} else if (line.equals("<incoming>")) {
						// The value Yes means received, so any other value marks the message as
						// sent.
						msgIsSend = ! reader.readToNext("</incoming>", false).equals("Yes");
					} else if (line.equals("<time>")) {
						word = reader.readToNext("</time>", false);
						// The time is in whole seconds; for example 60 becomes 60000 ms, one
						// minute after the epoch. A non-numeric value throws out of readSession.
						msgDate = new Date(Long.parseLong(word)*1000);
					}
		
		
				}
				line = reader.readToNext(">");
			}
			return gotMsg;
		}
		
		protected String getMsg() {
			return getTrMsg();
		}
		
		public String getSession() {
			return getTrSession();
		}
	}
	
	/** IcqHR HTML converted to Trillian XML */
	static class ICQHRtoXML extends ICQHRLog {
		public ICQHRtoXML(File file) throws IOException
		{
			super(file);
			priority = 2;
		}
		
		protected String getMsg() {
			return getXMLMsg();
		}
		
		public String getSession() {
			return getXMLSession();
		}
	}

	/** ICQ Lite history converted to Trillian XML */
	static class ICQLitetoXML extends ICQLiteLog {
		public ICQLitetoXML(File file) throws IOException {
			super(file);
			priority = 2;
		}
		
		protected String getMsg() {
			return getXMLMsg();
		}

		public String getSession() {
			return getXMLSession();
		}
	}

	/** Trillian Log */
	static class TrLog extends Log
	{
		/**
		 * True while a start line has been seen and its close line has not.
		 */
		private boolean sessOpen = false;
		/**
		 * Cleared once the first line has been examined, so the shortened start prefix is accepted
		 * only on the file's first line.
		 */
		private boolean startOfFile = true;
	
		public TrLog(File f) throws IOException
		{
			super(f);
		}
	
		/**
		 * Returns one session per call. Blank lines before a start line are dropped, while
		 * non-blank lines that are not a start line are returned together as one pseudo-session
		 * running up to the next start line. A pseudo-session keeps whatever sessDate the reader
		 * already had, such as main's placeholder when it leads the file. A real session runs from
		 * its start line through its close line.
		 */
		public boolean readSession() throws Exception {
			sessOpen = false;
			String s, s2;
			int i, i2;
			
			// read header
			s = reader.readLine();
			while (s != null && !sessOpen) {
				i = 0;
				if ((s.startsWith(sessStart) ||
						(startOfFile && s.startsWith(sessStart2))
					) && (i = s.indexOf("):", s.length()-28)) > -1) {
					sessDate = sdfTrillian.parse(s.substring(i+3));
					sessOpen = true;
					// Restores the three missing letters so the session is written with the full
					// prefix.
					if (s.startsWith("sion")) s = "Ses" + s;
					buffer = s + NL;
				} else if (s.trim().length() > 0) {
					// there is junk in this line, merge it into buffer
					// anyway so no data is lost.
					buffer = s + NL;
					// copy remainder of header into buffer up to the next session start
					reader.mark(512);
					s2 = reader.readLine();
					while (s2 != null) {
						if (s2.startsWith(sessStart) && (i2 = s2.indexOf("):", s2.length()-28)) > -1) {
							// Steps back to the mark set just before this line was read, so the
							// next call reads the start line again.
							reader.reset();
							break;
						}
						buffer+=s2+NL;
						reader.mark(512);
						s2 = reader.readLine();
					}
					startOfFile = false;
					return true;
				}
				s = reader.readLine();
				startOfFile = false;
			}

			while (s != null && sessOpen) {
				i = 0;
				buffer+=s+NL;
				// The close line is already in buffer when the loop stops, and the two NLs
				// separate it from the next session.
				if (s.startsWith(sessClose) && (i = s.indexOf("):", s.length()-28)) > -1) {
					sessOpen = false;
					buffer += NL + NL;
					break;
				}
				s = reader.readLine();
			}

			// A file ending inside a session still returns that partial session; the following
			// call then meets end of file with no session open and reports the end.
			if (s != null || sessOpen) {
				return true;
			} else {
				empty = true;
				reader.close();
				return false;
			}
		}

		public String getSession() {
			return buffer;
		}
	}
	
	/** Trillian XML */
	static class TrXML extends Log
	{
		private boolean sessOpen = false;

		public TrXML(File f) throws IOException{
			super(f);
			priority = 1;
		}

		/**
		 * Splits the same way as TrLog.readSession, but on elements: a session runs from a start
		 * element to a stop element, each matched case-insensitively at the start of a line, and
		 * stray non-blank lines before a start form one pseudo-session. The start element's time
		 * attribute is in seconds and is multiplied by 1000; for example time="-1" gives -1000 ms,
		 * the value counted through timeFixDate in main.
		 */
		public boolean readSession() throws Exception
		{
			sessOpen = false;
			String s, s2;
			int i, i2;
			
			// read header
			s = reader.readLine();
			while (s != null && !sessOpen) {
				i = 0;
				if (s.toLowerCase().startsWith("<session type=\"start\"")) {
					i = s.indexOf("time=\"") + 6;
					i2 = s.indexOf("\"", i);
					sessDate = new Date(1000 * Long.parseLong(s.substring(i, i2)));
					sessOpen = true;
					buffer = s + NL;
				} else if (s.trim().length() > 0) {
					// there is junk in this line, merge it into buffer
					// anyway so no data is lost.
					buffer = s + NL;

					i = 0;
					// copy remainder of header into buffer up to the next session start
					reader.mark(1024);
					s2 = reader.readLine();
					while (s2 != null) {
						if (s2.toLowerCase().startsWith("<session type=\"start\"")) {
							reader.reset();
							break;
						}
						buffer+=s2+NL;
						reader.mark(1024);
						s2 = reader.readLine();
					}
					return true;
				}
				s = reader.readLine();
			}
			
			while (s != null && sessOpen) {
				i = 0;
				buffer+=s+NL;
				if (s.toLowerCase().startsWith("<session type=\"stop\"")) {
					sessOpen = false;
					break;
				}
				s = reader.readLine();
			}
			
			if (s != null || sessOpen) {
				return true;
			} else {
				empty = true;
				reader.close();
				return false;
			}
		}

		public String getSession() {
			return buffer;
		}
	}
	
	static class MSNLog extends ConverterLog {
		/**
		 * currSess is the SessionID of the session being built; msgSessNum is the SessionID of the
		 * message just read.
		 */
		private int currSess = 0, msgSessNum = 0;
		private String toName, fromName;
		/**
		 * Nickname written into the session header, chosen from the first message of each session.
		 */
		protected String sessNick;
		protected boolean isGroupChat = false;
		/**
		 * Names seen on the previous message, tried first when deciding who sent the next one.
		 * Both must be non-null before readMsg runs, which the one-argument setters called from
		 * main ensure.
		 */
		protected String prevNick, prevYourNick;
		
		public MSNLog(File file) throws IOException {
			super(file, "utf8");
			priority = 2;
			medium = "MSN";
		}
		/**
		 * The one-argument setters also update the previous names; getSession passes false, so
		 * swapping the header nickname leaves them untouched.
		 */
		public void setNick(String nickName) {
			setNick(nickName, true);
		}
		public void setNick(String nickName, boolean setPrev) {
			super.setNick(nickName);
			if (setPrev) prevNick = nickName;
		}
		public void setYourNick(String nickName) {
			setYourNick(nickName, true);
		}
		public void setYourNick(String nickName, boolean setPrev) {
			super.setYourNick(nickName);
			if (setPrev) prevYourNick = nickName;
		}

		public boolean readSession1() throws Exception {
			
			String msg;
			boolean moreMsgs = false;

			moreMsgs = readMsg();
			if (!moreMsgs)
			{
				// no messages in file
				empty = true;
				reader.close();
				return false;
			}

			buffer = "";
			sessDate = msgDate;
			sessEndDate = sessDate;
			
			while (moreMsgs)
			{
				msg = getMsg();
				buffer += msg;
				sessEndDate = msgDate;
				moreMsgs = readMsg();
			}
			
			return true;
		}
		
		/**
		 * Follows the same carry-over scheme as ConverterLog.readSession, but a session ends when
		 * the SessionID changes rather than after a day: the first message with a different
		 * SessionID is rendered, stored in msgBuffer2 and opens the next call's session.
		 */
		public boolean readSession() throws Exception {
			String msg;
			boolean moreMsgs = false;
			if (msgBuffer2Date == null)
			{
				moreMsgs = readMsg();
				if (!moreMsgs)
				{
					// no messages left
					empty = true;
					reader.close();
					return false;
				}
				msg = getMsg();
				sessDate = msgDate;
			} else {
				msg = msgBuffer2;
				sessDate = msgBuffer2Date;
				msgBuffer2 = null;
				msgBuffer2Date = null;
			}
			currSess = msgSessNum;
			sessEndDate = sessDate;
			buffer = msg;
			// A group chat on the session's first message gives the header a fixed group name
			// instead of the contact's nickname.
			if (isGroupChat)
				sessNick = "Group Conversation";
			else
				sessNick = nickName;
			
			moreMsgs = readMsg();
			while (moreMsgs)
			{
				msg = getMsg();
				if (currSess != msgSessNum)
				{
					// new session reached.
					msgBuffer2 = msg;
					msgBuffer2Date = msgDate;
					break;
				}
				buffer += msg;
				sessEndDate = msgDate;
				moreMsgs = readMsg();
			}
			return true;
		}
		
		/**
		 * Reads one Message element: its DateTime and SessionID attributes, the From and To names,
		 * and the text. Direction is then decided in this order: previous names, names the user
		 * confirmed earlier, and finally a similarity score, which may prompt. The chosen names
		 * become the previous names for the next message, except that in a group chat only your
		 * own name is kept, and only when you sent the message.
		 */
		protected boolean readMsg() throws Exception {
			String line, word = null;
			boolean inEvent = false, gotMsg = false;
			// the end of the file was reached and the reader closed by an earlier call
			if (empty) return false;
			line = reader.readToNext(">");

			while (line != null) {
				line = line.trim();
				if (inEvent == false) {
					if (line.startsWith("<Message ")) {
						inEvent = true;
						// The offsets skip the attribute name and its opening quote: DateTime=" is
						// 10 characters and SessionID=" is 11.
						int wordStart = line.indexOf("DateTime=\"") + 10;
						int wordEnd = line.indexOf("\"", wordStart);
						// sdfMSN expects the UTC form with milliseconds and a trailing Z; main
						// sets its timezone to GMT before any file is read.
						msgDate = sdfMSN.parse(line.substring(wordStart, wordEnd));
						wordStart = line.indexOf("SessionID=\"") + 11;
						wordEnd = line.indexOf("\"", wordStart);
						msgSessNum = Integer.parseInt(line.substring(wordStart, wordEnd));
					}
				} else {
					if (line.startsWith("<From")) {
						word = reader.readToNext("</From>");
						// FriendlyName=" is 14 characters, so wordStart lands on the first
						// character of the name.
						int wordStart = word.indexOf("FriendlyName=\"") + 14;
						int wordEnd = word.indexOf("\"", wordStart);
						fromName = unHTMLEntity2(word.substring(wordStart, wordEnd));
					} else if (line.startsWith("<To")) {
						word = reader.readToNext("</To>");
						int wordStart = word.indexOf("FriendlyName=\"") + 14;
						int wordEnd = word.indexOf("\"", wordStart);
						toName = unHTMLEntity2(word.substring(wordStart, wordEnd));
						// A second FriendlyName after the first means several recipients, which is
						// treated as a group chat.
						if (word.indexOf("FriendlyName=\"", wordEnd) != -1)
							isGroupChat = true;
						else
							isGroupChat = false;
					} else if (line.startsWith("<Text")) {
						msgBuffer = unHTMLEntityMSN(reader.readToNext("</Text>", false));
					} else if (line.equals("</Message>")) {
						gotMsg = true;
						break;
					}
				}
				line = reader.readToNext(">");
			}
			
			boolean confirmFirstNickChange = false;
			// From matching your previous name, or, outside group chats, To matching the contact's
			// previous name, marks the message as sent.
			if (gotMsg && (
						prevYourNick.equals(fromName) ||
					(!isGroupChat && prevNick.equals(toName))
					)) {
				msgIsSend = true;
			} else if (gotMsg && (
						prevYourNick.equals(toName) ||
					(prevNick.equals(fromName))
					)) {
				msgIsSend = false;
			} else if (gotMsg) {
				if (yourDisplayNames.contains(fromName) ||
						(!isGroupChat && userDisplayNames.contains(toName))) {
					msgIsSend = true;
					
				} else if (yourDisplayNames.contains(toName) ||
						(userDisplayNames.contains(fromName))) {
					msgIsSend = false;

				} else {
					// guess the direction by comparing the new names with the previous ones
					float fromCert = 0;
					float tempCert = 0;
					
					fromCert += lcsP(fromName, prevYourNick);
					tempCert -= lcsP(fromName, prevNick);
					if (!isGroupChat) {
						tempCert -= lcsP(toName, prevYourNick);
						fromCert += lcsP(toName, prevNick);
					}
					fromCert += tempCert;
					if (fromCert > 0) {
						msgIsSend = true;
					} else {
						msgIsSend = false;
					}
					System.out.println("Names changed: ");
					if (isGroupChat) {
						System.out.println(" IMmerge thinks "+fromName+(msgIsSend?" = ":" is NOT ")+yourUserID);
					} else {
						System.out.println(" IMmerge thinks "+(msgIsSend?fromName:toName)+" = "+yourUserID);
						System.out.println(" IMmerge thinks "+(msgIsSend?toName:fromName)+" = "+userID);
					}
					System.out.println(" "+Math.abs(fromCert)+" certainty. ");
					// The user is asked when option 3 was chosen, or under option 2 when the
					// score's magnitude is below 1.01, so a score of exactly 1 also prompts.
					confirmFirstNickChange = (promptOnNewName || (promptOnVagueName && Math.abs(fromCert) < 1.01));
					if (confirmFirstNickChange) {
						System.out.print("Is this correct? (Yes/No) ");
						if (!readYesNoFrom(in))
							msgIsSend = !msgIsSend;
					}
				}
			}

			if (gotMsg) {
				if (msgIsSend) {
					setYourNick(fromName, true);
					setNick(toName, !isGroupChat);
				} else {
					setYourNick(toName, !isGroupChat);
					setNick(fromName, !isGroupChat);
				}
				// Only an answered prompt adds names to the shared sets, so later messages and
				// files match them without scoring.
				if (confirmFirstNickChange) {
					if (msgIsSend) {
						yourDisplayNames.add(fromName);
						userDisplayNames.add(toName);
					} else {
						userDisplayNames.add(fromName);
						if (!isGroupChat)
							yourDisplayNames.add(toName);
					}
				}
			} else if (!inEvent) {
				empty = true;
				reader.close();
			}
			
			// Also true when the input ends inside a Message element, so readSession still takes
			// one more message.
			return gotMsg || inEvent;
		}
		
		protected String getMsg() {
			return getTrMsg();
		}
		
		/**
		 * Swaps in the session nickname only while the header is rendered, then restores the
		 * current one without touching prevNick.
		 */
		public String getSession() {
			String nick = nickName;
			setNick(sessNick, false);
			String sess = getTrSession();
			setNick(nick, false);
			return sess;
		}
	}
	
	static class MSNtoXML extends MSNLog {
		public MSNtoXML(File file) throws IOException {
			super(file);
			priority = 2;
		}
		
		protected String getMsg() {
			return getXMLMsg();
		}

		public String getSession() {
			String nick = nickName;
			setNick(sessNick, false);
			String sess = getXMLSession();
			setNick(nick, false);
			return sess;
		}
	}

	/** Decodes the HTML entities used in IcqHR output */
	static String unHTMLEntity(String msg) {
		// &amp; is decoded last, so &amp;lt; becomes &lt; and not <.
		return msg.
		replaceAll("&nbsp;", " ").
		replaceAll("&lt;", "<").
		replaceAll("&gt;", ">").
		replaceAll("&amp;", "&");
	}

	/** Decodes XML entities (ICQ Lite text, MSN names) */
	static String unHTMLEntity2(String msg) {
		// Same order as unHTMLEntity, with &amp; decoded last, so an escaped entity is decoded
		// only once.
		return msg.
		replaceAll("&lt;", "<").
		replaceAll("&gt;", ">").
		replaceAll("&quot;", "\"").
		replaceAll("&amp;", "&");
	}

	/** Decodes entities in MSN message text */
	static String unHTMLEntityMSN(String msg) {
		return msg.
		replaceAll("&lt;", "<").
		replaceAll("&gt;", ">").
		replaceAll("&amp;", "&");
	}

	/** Percent-encodes the UTF-8 bytes of the text, except letters, digits and '_' */
	static String numericEntity(String msg) {
		byte[] bytes;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			OutputStreamWriter osw = new OutputStreamWriter(baos, "utf8");
			osw.write(msg);
			osw.close();
		} catch (UnsupportedEncodingException e) {
			System.out.println("Error: utf8 encoding not supported.");
		} catch (IOException e) {
			e.printStackTrace();
		}
		bytes = baos.toByteArray();
		
		StringBuffer sb = new StringBuffer(); 
        byte b; 
        // Example: "a b" becomes a%20b, and é, whose UTF-8 bytes are C3 A9, becomes %C3%A9.
        for (int i=0;i<bytes.length;i++) { 
                b = bytes[i]; 
                // Java bytes are signed, so every byte of a multi-byte UTF-8 sequence is negative,
                // fails the ASCII range tests and is encoded.
                if ((b >= 48 && b <= 57)||(b >= 97&&b<=122)||(b >= 65&& b<=90) || b == '_')sb.append((char)b); 
                else{
                	// b & 255 maps the signed byte into 0..255 before formatting, and a single hex
                	// digit is padded to two.
                	String temp = Integer.toHexString(b & 255).toUpperCase();
                	if (temp.length() < 2)temp = "0"+temp;else if (temp.length() > 2) System.out.println("Warning: Character did not become proper entity "+(char)b+"="+temp);
                	sb.append("%"+temp); 
                } 
        } 
		return sb.toString();
	}
	
	/** Converts invalid xml chars to entity form
	 * @see numericEntity()
	 */
	static String trXMLEntity(String msg) {
		// For example, "&" becomes "&amp;" and is then written as "%26amp%3B".
		return numericEntity(msg.
		replaceAll("&", "&amp;"). // must be first
		replaceAll("<", "&lt;"));
	}

	/** best score of a common substring (case-insensitive) */
	static float lcsP(String str1, String str2)
	{
		// Fills a table where c[i][j] scores a run of matching characters ending at a[i-1] and
		// b[j-1]: a match adds 1 to the diagonal cell, and a mismatch sets the cell to -0.5 times
		// (i + j), so a run that follows a mismatch starts from a negative base. The result is the
		// highest cell, never below 0, and an empty string on either side scores 0. Example: ab
		// against ab scores 1 then 2, giving 2; ab against xb sets c[1][1] = -1, so the matching b
		// scores only 0.
		int m = str1.length();
		int n = str2.length();
		float[][] c = new float[m+1][n+1];
		float gapPenalty = -0.5f, best = 0, matchScore = 1;
		String a = str1.toLowerCase(), b = str2.toLowerCase();
	
		for (int i=0; i<=m; i++) {
			// The border cells feed runs that begin at the first character of either string,
			// giving them a base of -0.5 times the offset; a match at i = 1, j = 3 scores -1 + 1 =
			// 0.
			c[i][0] = i * gapPenalty;
		}
		for (int j=0; j<=n; j++) {
			c[0][j] = j * gapPenalty;
		}
		
		for (int i=1; i<=m; i++) {
			for (int j=1; j<=n; j++) {
				if (a.charAt(i-1) == b.charAt(j-1)) {
					c[i][j] = c[i-1][j-1] + matchScore;
					if (c[i][j] > best)
						best = c[i][j];
				} else {
					c[i][j] = gapPenalty*(i+j);
				}
			}
		}
		return best;
	}

	/**
	 * Multiplies by 101 and adds each character in 32-bit int arithmetic, letting it overflow.
	 * Example: "ab" gives 97 * 101 + 98 = 9895. main compares the value with the digits that end
	 * an MSN history file's name.
	 */
	static long msnHash(String str) {
		int hash = 0;
		for (int i=0; i< str.length(); i++) {
			hash = (hash*101 + str.charAt(i));
		}
		// The mask keeps the low 32 bits of the sign-extended int, so a negative hash becomes its
		// unsigned value in the range 0 to 4294967295.
		return (hash & 0x00000000ffffffffL);
	}

	
	/**
	 * Parses the trimmed line as an int; on any failure it prints a hint and asks again by
	 * recursion.
	 */
	static int readIntFrom(BufferedReader in) throws IOException {
		String s = in.readLine();
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			System.out.print("You must enter a number: ");
			return readIntFrom(in);
		}
	}
	/**
	 * Accepts any answer whose first non-blank character is Y or N in either case, so yes, y and
	 * Nope all count. The appended space keeps charAt(0) valid for a blank answer, which falls
	 * through to the re-prompt.
	 */
	static boolean readYesNoFrom(BufferedReader in) throws Exception {
		String s = in.readLine().trim() + " ";
		char c = s.charAt(0);
		if (c=='Y' || c=='y') {
			return true;
		} else if (c=='N' || c=='n') { 
			return false;
		} else {
			System.out.print("Yes or No? ");
			return readYesNoFrom(in);
		}
	}
	
	/**
	 * Asks for folder counts and identity details, then for each module name scans the numbered
	 * input folders, builds one reader per file and groups the readers by contact in a text table
	 * and an XML table. It then writes one merged file per contact from each table and finally
	 * saves the settings gathered along the way.
	 */
	public static void main(String[] args) throws Exception
	{
		System.out.println("IMmerge by mkwriter (@mail.example)");		
		System.out.println("v " + VERSION + " (" + LAST_MODIFY + ")");
		System.out.println("================================\n");

		// Must run before any MSN file is parsed, because the history's timestamps end in Z and
		// are read as GMT.
		Log.sdfMSN.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		// Order matches the module constants; each name is both the input subfolder under logsN
		// and the output subfolder under output.
		String[] module = new String[] {"AIM", "ICQ", "IRC", "MSN", "YAHOO", "ASTRA", "FACEBOOK", "GOOGLE", "JABBER", "MYSPACE", "XFIRE" };
		String outRoot = "output";
		String outDirStr;
		File outRootDir = new File(outRoot);
		
		if (!outRootDir.isDirectory()) {
			if (!outRootDir.mkdir()) {
				System.out.println("Couldn't create '"+outRoot+"' directory");
				System.out.println("Failed.");
				return;
			}
		}

		settingsINI = new INIFile("immerge.ini");
		in = new BufferedReader(new InputStreamReader(System.in));
		
		int logsFolders = 1;
		int icqhFolders = 1;
		int icqlFolders = 0;
		int msnFolders = 0;
		int yourIcqUin = 0;
		String yourNick = null;
		String yourMSNId = null;
		String yourMSNNick = null;
		System.out.print("How many folders (logs1 .. logsN) of Trillian-style <username>.log: ");
		logsFolders = readIntFrom(in);
		System.out.print("How many folders (icqh1 .. icqhN) of IcqHR output <UIN>.html (UIN per file): ");
		icqhFolders = readIntFrom(in);
		System.out.print("How many folders (icql1 .. icqlN) of ICQ Lite history: ");
		icqlFolders = readIntFrom(in);
		System.out.print("How many folders (msn1 .. msnN) of MSN (Windows Live) history: ");
		msnFolders = readIntFrom(in);
		if (icqhFolders > 0 || icqlFolders > 0)
		{
			System.out.print("Your ICQ UIN/number (required): ");
			yourIcqUin = readIntFrom(in);
			System.out.print("Your ICQ Nickname (as you want it to appear): ");
			yourNick = in.readLine();
		}
		if (icqhFolders > 0) {
			System.out.print("Correct ICQHR timezone by how many hours? (-16 = default, 0 = no change): ");
			tz_adjust = readIntFrom(in);
		}
		if (msnFolders > 0) {
			System.out.print("Your MSN login (e.g. abc@hotmail.com): ");
			yourMSNId = in.readLine().toLowerCase();
			System.out.print("Your MSN display name (most common or earliest): ");
			yourMSNNick = in.readLine();
			// A blank display name falls back to the login address.
			if (yourMSNNick.trim().length() == 0) {
				yourMSNNick = yourMSNId;
			}
			System.out.println("\nHow should unknown MSN display names be resolved?");
			System.out.println("  1. Automatically (no prompts, can be inaccurate)");
			System.out.println("  2. Prompt on vague names (<1.0 certainty) *recommended");
			System.out.println("  3. Prompt on any name that is new/uncertain");
			int sel=0;
			while (sel < 1 || sel > 3) {
				System.out.print("Select (1-3): ");
				sel = readIntFrom(in);
			}
			// Option 1 leaves both flags false, so MSNLog.readMsg never prompts.
			promptOnNewName = (sel == 3);
			promptOnVagueName = (sel == 2);
		}
		if (icqhFolders > 0 || icqlFolders > 0 || msnFolders > 0) {
			System.out.print("Display time in 24-hr format? (yes = 24-hr, no = AM/PM): ");
			if (readYesNoFrom(in)) {
				// Replaces the shared formatter used for every converter's message lines; .log and
				// XML inputs are copied as they are and are not affected.
				Log.sdfTTime = Log.sdfTTime24;
			}
		}
		System.out.print("Should the logs be output to a \"Query\" or \"Channel\" folder like Trillian 3? (Yes/No): ");
		// Also decides the text output folders: with No, plain and conference logs share the
		// module folder, while XML output always uses Query and Channel.
		boolean channelSeparateFolder = readYesNoFrom(in);

		System.out.println();
		for (int moduleIndex=0; moduleIndex<module.length; moduleIndex++) {
			
			System.out.println("== "+module[moduleIndex]+" ==");
			
			// Both tables map a contact ID to a Vector of readers for that contact; trLogTbl
			// produces .log files and trXmlTbl produces .xml files.
			Hashtable trLogTbl = new Hashtable();
			Hashtable trXmlTbl = new Hashtable();

			for (int top = 0; top< logsFolders;top++) {
				String logsName = "logs"+(top+1);
				String logsTop = logsName+File.separator + module[moduleIndex];
				String logsQuery = logsTop + File.separator + "Query";
				String logsChannel = logsTop + File.separator + "Channel";
				File folder = new File(logsTop);
				File folderTrQ = new File(logsQuery);
				File folderTrC = new File(logsChannel);
				
			if (folder.isDirectory()) {
				// logs in the module folder and in its Query and Channel subfolders
				File[][] searchFiles = new File[][] {
						folder.listFiles(),
						folderTrQ.isDirectory() ? folderTrQ.listFiles() : new File[] {},
						folderTrC.isDirectory() ? folderTrC.listFiles() : new File[] {}
				};
				
				// Index 0 is the module folder itself, where only .log files are taken; indexes 1
				// and 2 are Query and Channel, where .xml files are taken as well.
				for (int i2 = 0; i2 <= 2; i2++) {
					for (int i = 0; i < searchFiles[i2].length; i++) {
						File f = searchFiles[i2][i];
						String trID;
						
						String fileName = f.getName();
						if (f.isFile() && fileName.endsWith(".log")) {
							TrLog tr = new TrLog(f);
							String logName = fileName.substring(0, fileName.length()-4);
							// Keys are lowercased so that files differing only in case merge;
							// trillID keeps the original spelling for the output name.
							trID = logName.toLowerCase();
							tr.trillID = logName;
							if (trLogTbl.containsKey(trID)) {
								((Vector)trLogTbl.get(trID)).add(tr);
							} else {
								Vector files = new Vector();
								files.add(tr);
								trLogTbl.put(trID, files);
							}
						}
						// XML logs only in the Query and Channel subfolders
						if (i2 != 0) {
							// skip the -assets.xml companion files
							if (f.isFile() && fileName.endsWith(".xml") && !fileName.endsWith("-assets.xml")) {
								TrXML tr = new TrXML(f);
								fileName = fileName.substring(0, fileName.length()-4);
								trID = fileName.toLowerCase();
								tr.trillID = fileName;
								if (trXmlTbl.containsKey(trID)) {
									((Vector)trXmlTbl.get(trID)).add(tr);
								} else {
									Vector files = new Vector();
									files.add(tr);
									trXmlTbl.put(trID, files);
								}
							}
						}
					}
				}
			}
			}
			
			// HTML exports are merged only under ICQ; each file yields a text reader and a
			// separate XML reader, and the two read the file independently.
			if (moduleIndex==1)
			for (int fileIdx, top = 0; top< icqhFolders;top++) {
				String icqhTop = "icqh"+(top+1);
				File folder = new File(icqhTop);
				
				if (folder.isDirectory()) {
					File[] imLogs = folder.listFiles();
					for (fileIdx = 0; fileIdx < imLogs.length; fileIdx++)
					{
						File f = imLogs[fileIdx];
						String icqID;
						
						String fileName = f.getName().toLowerCase();
						if (f.isFile() && fileName.endsWith(".html")) {
							fileName = fileName.substring(0, fileName.length()-5);
							icqID = fileName.toLowerCase();
							ICQHRLog icqh = new ICQHRLog(f);
							icqh.trillID = fileName;
							icqh.setUserID(fileName);
							icqh.setYourUserID(yourIcqUin+"");
							icqh.setYourNick(yourNick);
							// init is called here, before the merge, so the header's nickname is
							// known and a file without a header can be skipped.
							icqh.init();
							// a file without the IcqHR header was reported by init and is skipped
							if (icqh.empty) continue;
							String nick = icqh.getNick();
							// A nickname that differs from the UIN is recorded in the INI file,
							// where the ICQ Lite scan below looks it up.
							if (!nick.equals(fileName)) {
								settingsINI.setStringProperty(INI_SECTION_ICQNAMES, icqID, nick, null);
							}
							if (trLogTbl.containsKey(icqID)) {
								((Vector)trLogTbl.get(icqID)).add(icqh);
							} else {
								Vector files = new Vector();
								files.add(icqh);
								trLogTbl.put(icqID, files);
							}
							ICQHRtoXML xml = new ICQHRtoXML(f);
							xml.trillID = fileName;
							xml.setUserID(fileName);
							xml.setYourUserID(yourIcqUin+"");
							xml.setYourNick(yourNick);
							xml.init();
							if (trXmlTbl.containsKey(icqID)) {
								((Vector)trXmlTbl.get(icqID)).add(xml);
							} else {
								Vector files = new Vector();
								files.add(xml);
								trXmlTbl.put(icqID, files);
							}
						}
					}
				}
			}
			
			if (moduleIndex==1)
			for (int userIdx= 0, icqlTop = 0; icqlTop< icqlFolders;icqlTop++) {
				String icqlName = "icql"+(icqlTop+1);
				File folder = new File(icqlName);
				if (folder.isDirectory()) {
					File[] users = folder.listFiles();
					for (userIdx = 0; userIdx < users.length; userIdx++)
					{
						File f = users[userIdx];
						if (!f.isDirectory()) continue;
						String trID, fileName = f.getName();
						trID = fileName.toLowerCase();
						String nick = settingsINI.getStringProperty(INI_SECTION_ICQNAMES, trID);
						
						// The unreadmsg folder is named after itself and never prompts.
						if (trID.equals("unreadmsg")) {
							nick = fileName;
						} else if (nick==null) {
							System.out.print("Enter the nickname for user "+fileName+": ");
							nick = in.readLine();
							// An empty answer keeps the folder name as the nickname and stores
							// nothing, so the question comes up again on the next run.
							if (nick.length() > 0) {
								settingsINI.setStringProperty(INI_SECTION_ICQNAMES, trID, nick, null);
							} else {
								nick = fileName;
							}
						}
						
						File[] logs = f.listFiles();
						for (int i = 0; i < logs.length; i++)
						{
							File logFile = logs[i];
							String logName = logFile.getName();
							if (logFile.isFile() && logName.endsWith(".xml")) {
								ICQLiteLog icql = new ICQLiteLog(logFile);
								icql.trillID = fileName;
								icql.setUserID(fileName);
								icql.setNick(nick);
								icql.setYourUserID(yourIcqUin+"");
								icql.setYourNick(yourNick);
								if (trLogTbl.containsKey(trID)) {
									((Vector)trLogTbl.get(trID)).add(icql);
								} else {
									Vector files = new Vector();
									files.add(icql);
									trLogTbl.put(trID, files);
								}
								
								ICQLitetoXML icqlx = new ICQLitetoXML(logFile);
								icqlx.trillID = fileName;
								icqlx.setUserID(fileName);
								icqlx.setNick(nick);
								icqlx.setYourUserID(yourIcqUin+"");
								icqlx.setYourNick(yourNick);
								if (trXmlTbl.containsKey(trID)) {
									((Vector)trXmlTbl.get(trID)).add(icqlx);
								} else {
									Vector files = new Vector();
									files.add(icqlx);
									trXmlTbl.put(trID, files);
								}
							}
						}
					}
				}
			}
			
			// MSN files are merged only under MSN and are keyed by the contact's full address,
			// taken from the INI file, derived from the file name or typed in.
			if (moduleIndex==3)
			for (int fileIdx = 0, msnTop = 0; msnTop < msnFolders;msnTop++)
			{
				String msnName = "msn"+(msnTop+1);
				File folder = new File(msnName);
				
				if (folder.isDirectory()) {
					File[] logs = folder.listFiles();
					for (fileIdx = 0; fileIdx < logs.length; fileIdx++)
					{
						File f = logs[fileIdx];
						String fileName = f.getName(), remoteUser;
						if (f.isFile() && fileName.endsWith(".xml")) {
							remoteUser = fileName.substring(0, fileName.length()-4);
								
							String loginData = settingsINI.getStringProperty(INI_SECTION_MSNUSERS, remoteUser);
							// the file name is the address prefix followed by the address hash; try common domains
							for (int x = 8; x <= 10 && loginData == null; x++) {
								int addrPrefixLen = remoteUser.length() - x;
								try {
									long emailHash = Long.parseLong(remoteUser.substring(addrPrefixLen));
									String addrPrefix = remoteUser.substring(0, addrPrefixLen);
									loginData = addrPrefix + "@hotmail.com";
									if (msnHash(loginData) != emailHash) {
										loginData = addrPrefix + "@msn.com";
										if (msnHash(loginData) != emailHash) {
											loginData = addrPrefix + "@gmail.com";
											if (msnHash(loginData) != emailHash) {
												loginData = null;
											}
										}
									}
								} catch (Exception e) {
									loginData = null;
								}
							}
							boolean skip = false;
							// Asks until the user types skip or gives an address whose local part
							// followed by its msnHash equals the base name exactly; an answer
							// without '@' is rejected at once.
							while (loginData==null) {
								System.out.print("Enter the MSN ID (full email address) for "+remoteUser+" or type 'skip': ");
								loginData = in.readLine();
								if (loginData.toLowerCase().equals("skip")) {
									skip = true;
									break;
								} else {
									if (loginData.indexOf('@') == -1) {
										loginData = null;
									} else {
										String loginHash = loginData.substring(0, loginData.indexOf('@')) + msnHash(loginData);
										if (!loginHash.equals(remoteUser)) {
											System.out.println("Hash does not match ("+loginHash+")");
											loginData = null;
										}
									}
								}
							}
							if (skip) {
								System.out.println("File "+fileName+" will not be merged.");
							} else {
								// The resolved address is cached under the file's base name and
								// becomes the table key, nickname, user ID and trillID, so the
								// output file is named after it. Unlike the other inputs, the key
								// is not lowercased.
								settingsINI.setStringProperty(INI_SECTION_MSNUSERS, remoteUser, loginData, null);
								MSNLog msnl = new MSNLog(f);
								msnl.trillID = loginData;
								msnl.setNick(loginData);
								// Through the one-argument setters these become the previous names
								// that the first message is compared with, so the display name
								// entered above anchors the direction guess.
								msnl.setYourNick(yourMSNNick);
								msnl.setUserID(loginData);
								msnl.setYourUserID(yourMSNId);
								if (trLogTbl.containsKey(loginData)) {
									((Vector)trLogTbl.get(loginData)).add(msnl);
								} else {
									Vector files = new Vector();
									files.add(msnl);
									trLogTbl.put(loginData, files);
								}
									
								MSNtoXML msnx = new MSNtoXML(f);
								msnx.trillID = loginData;
								msnx.setNick(loginData);
								msnx.setYourNick(yourMSNNick);
								msnx.setUserID(loginData);
								msnx.setYourUserID(yourMSNId);
								if (trXmlTbl.containsKey(loginData)) {
									((Vector)trXmlTbl.get(loginData)).add(msnx);
								} else {
									Vector files = new Vector();
									files.add(msnx);
									trXmlTbl.put(loginData, files);
								}
								
							}
						}
					}
				}
			}
		
			int mergedFiles, numSess, duplicates, timeFix;
			// -1000 ms is the date TrXML gives a session whose time attribute is -1; sessions with
			// that date are counted for the XML warning.
			Date timeFixDate = new Date(-1000);
			String queryDirStr, channelDirStr;
			outDirStr = outRoot + File.separator +  module[moduleIndex];
			queryDirStr = outDirStr + File.separator + "Query";
			channelDirStr = outDirStr + File.separator + "Channel";

			// WRITE TrillianLogs
			if (trLogTbl.size() > 0)
			{
				System.out.println("Starting merge, output format: Trillian Log\n");	

				File outDir;
				String outDirLog = queryDirStr;
				String outDirChannel = channelDirStr;
				
				// With No, conference and plain logs both go straight into the module folder.
				if (!channelSeparateFolder) {
					outDir = new File(outDirStr);
					if (!outDir.isDirectory())
						if (!outDir.mkdirs()){
							System.out.println("Error: Couldn't create directory '"+outDirStr+"'");
							System.out.println("Skipping "+module[moduleIndex]);
							// continue moves on to the next module, so the XML pass below is
							// skipped for this one too.
							continue;
						}
					outDirChannel = outDirStr;
					outDirLog = outDirStr;
				} else {
					outDir = new File(queryDirStr);
					if (!outDir.isDirectory())
						if (!outDir.mkdirs()) {
							System.out.println("Error: Couldn't create directory '"+queryDirStr+"'");
							System.out.println("Skipping "+module[moduleIndex]);
							continue;
						}
					outDir = new File(channelDirStr);
					if (!outDir.isDirectory())
						if (!outDir.mkdirs()) {
							System.out.println("Error: Couldn't create directory '"+channelDirStr+"'");
							System.out.println("Skipping "+module[moduleIndex]);
							continue;
						}
				}
				
				// Keys are copied out and sorted, so contacts are written in string order of their
				// keys.
				int tbl_length = 0;
				Enumeration trillIDset = trLogTbl.keys();
				Vector trIDs = new Vector();
				while (trillIDset.hasMoreElements()) {
					tbl_length++;
					trIDs.add(trillIDset.nextElement());
				}
				Collections.sort(trIDs);
				for (int x = 0 ;x < tbl_length;x++)
				{
					numSess=0;
					duplicates = 0;
					String trID = (String)trIDs.elementAt(x);
					Vector sessList = (Vector)trLogTbl.get(trID);
					for (int i = 0;i<sessList.size();i++)
					{
						Log session = (Log)sessList.get(i);
						// init returns at once for readers opened during scanning, such as the
						// HTML ones, so their header is not parsed twice.
						session.init();
						// Placeholder dates of 0, 1, 2 ms and so on give each reader a distinct,
						// early, non-null date before its first read; a real session replaces it,
						// and a leading .log pseudo-session keeps it.
						session.sessDate = new Date(i);

						if (!session.readSession())
						{
							// Readers with nothing to read are dropped; i-- keeps the index on the
							// element that moved into this slot.
							sessList.remove(i--);
						}
					}
					// sort by session date
					Collections.sort(sessList);
					// The reader of the earliest session decides the spelling of the output file
					// name.
					if (sessList.size() > 0) {trID = ((Log)sessList.get(0)).trillID;}
					// IRC channels and MSN group conversations
					boolean conference = (moduleIndex == 2 && trID.indexOf("#")!=-1) ||
										(moduleIndex == 3 && trID.startsWith("Group Conversation"));
					// IRC names containing # and MSN IDs starting with the group name go to the
					// Channel folder.
					File f = new File(((conference) ? outDirChannel:outDirLog) + File.separator + trID + ".log");
					if (!f.exists())
					{
						f.createNewFile();
					}
					try {
						// The .log output is written as UTF-8 with a leading BOM, replacing any
						// earlier file of the same name.
						OutputStreamWriter logFileOut = new OutputStreamWriter(new FileOutputStream(f, false), "utf8");
						logFileOut.write(UNICODEBOM);
						mergedFiles = sessList.size();
						// The list is sorted by date, then priority, so index 0 holds the next
						// session to write. After it is written, every following reader whose
						// current session has exactly the same start date is advanced without
						// writing, then the written reader is advanced and the list is sorted
						// again. Example: a .log session and a converted session with equal dates
						// result in the converted one (priority 2) being written and the .log one
						// being counted as a duplicate.
						while (sessList.size()>0)
						{
							numSess++;
							Log current = (Log)sessList.get(0);
							logFileOut.write(current.getSession());
							// sessions with the same date are duplicates and are skipped
							for (int k=1;k<sessList.size();k++)
							{
								Log followup = (Log)sessList.get(k);
								if (current.sessDate.equals(followup.sessDate))
								{
									duplicates++;
									if (!followup.readSession())
									{
										// A reader that reaches its end is removed; k-- keeps the
										// loop on the reader that moved into its slot.
										sessList.remove(k--);
									}
								} else {
									break;
								}
							}
							if (!current.readSession())
							{
								sessList.remove(0);
							}
							Collections.sort(sessList);
						}
						logFileOut.close();
						// mergedFiles counts the readers that held at least one session, not the
						// files scanned.
						System.out.println(trID+": merged "+mergedFiles+" files, "+numSess+" sessions, "+duplicates+" duplicates");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				System.out.println(tbl_length+" Log files written.\n");
			}

			
			
			
			
			
			
			
	 // WRITE TRILLIAN XML
			if (trXmlTbl.size() > 0) {
				System.out.println("Starting merge, output format: Trillian XML\n");
				// XML output always uses the Query and Channel folders
				File outDir;
				String outDirLog = queryDirStr;
				String outDirChannel = channelDirStr;
				
				outDir = new File(queryDirStr);
				if (!outDir.isDirectory())
					if (!outDir.mkdirs()) {
						System.out.println("Error: Couldn't create directory '"+queryDirStr+"'");
						System.out.println("Skipping "+module[moduleIndex]);
						continue;
					}
				outDir = new File(channelDirStr);
				if (!outDir.isDirectory())
					if (!outDir.mkdirs()) {
						System.out.println("Error: Couldn't create directory '"+channelDirStr+"'");
						System.out.println("Skipping "+module[moduleIndex]);
						continue;
					}
				
				int tbl_length = 0;
				Enumeration trillIDset = trXmlTbl.keys();
				Vector trIDs = new Vector();
				while (trillIDset.hasMoreElements()) {
					tbl_length++;
					trIDs.add(trillIDset.nextElement());
				}
				Collections.sort(trIDs);
				for (int x = 0 ;x < tbl_length;x++)
				{
					numSess=0;
					duplicates = 0;
					timeFix = 0;
					int keptBadDate = 0;
					String trID = (String)trIDs.elementAt(x);
					Vector sessList = (Vector)trXmlTbl.get(trID);
					for (int i = 0;i<sessList.size();i++)
					{
						Log session = (Log)sessList.get(i);
						session.init();
						// for -1 date bug fix (overwritten later)
						session.sessDate = new Date(i - sessList.size() - 1000);
	
						if (!session.readSession()) {
							sessList.remove(i--);
						}
					}
					// sort by session date
					Collections.sort(sessList);
					if (sessList.size() > 0) {trID = ((Log)sessList.get(0)).trillID;}
					// IRC channels and MSN group conversations
					boolean conference = (moduleIndex == 2 && trID.indexOf("#")!=-1) ||
										(moduleIndex == 3 && trID.startsWith("Group Conversation"));
					File f = new File(((conference) ? outDirChannel:outDirLog) + File.separator + trID + ".xml");
					if (!f.exists())
						f.createNewFile();
					try {
						// FileWriter uses the platform default charset and writes no BOM, unlike
						// the .log output.
						FileWriter logFileOut = new FileWriter(f);
						mergedFiles = sessList.size();
						while (sessList.size()>0)
						{
							numSess++;
							Log current = (Log)sessList.get(0);
							logFileOut.write(current.getSession());
							
							// A written session with the -1 date is counted; followers with the
							// same date are still dropped as duplicates, and the warning reports
							// them through timeFix.
							if (current.sessDate.equals(timeFixDate)) {
							   keptBadDate++;
							}
							// sessions with the same date are duplicates and are skipped
							for (int k=1;k<sessList.size();k++)
							{
								Log followup = (Log)sessList.get(k);
								if (current.sessDate.equals(followup.sessDate))
								{
									if (current.sessDate.equals(timeFixDate))						
										timeFix++;
									duplicates++;
									
									if (!followup.readSession()) {
										sessList.remove(k--);
									}
								} else {
									break;
								}
							}
							if (!current.readSession())
							{
								sessList.remove(0);
							}
							Collections.sort(sessList);
						}
						logFileOut.close();
						System.out.println(trID+": merged "+mergedFiles+" XML files, "+numSess+" sessions, "+duplicates+" duplicates");
						if (keptBadDate > 0) {
	    					System.out.println(" * Warning: kept "+keptBadDate+" sessions with a -1 date, an additional "+timeFix+" may have been incorrectly dropped as duplicates");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				System.out.println(tbl_length+" XML files written.\n");
			} else {
				// Printed whenever there are no XML readers, which includes a module whose only
				// input is .log files.
				System.out.println("No files, skipping...\n");
			}
		}
		// The INI file is saved only after every module has been written, so names and addresses
		// entered during this run reach disk only if the run gets this far.
		in.close();
		System.out.println("Saving settings to "+settingsINI.getFileName());
		settingsINI.save();
		System.out.println("Finished.");

	}
}
