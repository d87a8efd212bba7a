import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/** BufferedReader that can also read up to the next delimiter */
public class MyReader extends BufferedReader
{
	public MyReader(Reader in) {
		super(in);
	}

	/** Reads up to and including the next delim; null when nothing was left */
	public String readToNext(String delim) throws IOException {
		return readToNext(delim, true);
	}

	/**
	 * Reads up to the next delim, which is consumed and kept in the result only when keepDelim
	 * is set. At the end of the input, what was read is returned, or null when nothing was left.
	 */
	public String readToNext(String delim, boolean keepDelim) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = read()) != -1) {
			sb.append((char)c);
			int end = sb.length() - delim.length();
			if (end >= 0 && sb.indexOf(delim, end) == end) {
				if (!keepDelim) sb.setLength(end);
				return sb.toString();
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
