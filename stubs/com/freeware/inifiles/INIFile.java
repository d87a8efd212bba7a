/*
 * Stand-in for the INIFile class of the com.freeware.inifiles INI library, which no package
 * registry reachable here serves. It holds only the members immerge calls, and does the real
 * work: [section] lines and key = value lines, read when the file exists, written by save().
 */
package com.freeware.inifiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class INIFile
{
	private String fileName;
	/** section name to a map of key to value, in the order they were met */
	private LinkedHashMap sections = new LinkedHashMap();

	public INIFile(String fileName) {
		this.fileName = fileName;
		if (!new File(fileName).isFile()) return;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "utf-8"));
			String section = null, line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length()-1).trim();
				} else if (section != null && eq > 0) {
					setStringProperty(section, line.substring(0, eq).trim(), line.substring(eq+1).trim(), null);
				}
			}
			in.close();
		} catch (IOException e) {
			System.out.println("Error: could not read " + fileName + ": " + e.getMessage());
		}
	}

	public String getFileName() {
		return fileName;
	}

	/** The value, or null when the section or key is missing */
	public String getStringProperty(String section, String key) {
		Map keys = (Map)sections.get(section);
		return keys == null ? null : (String)keys.get(key);
	}

	/** Sets the value; comments are not kept */
	public void setStringProperty(String section, String key, String value, String comments) {
		Map keys = (Map)sections.get(section);
		if (keys == null) {
			keys = new LinkedHashMap();
			sections.put(section, keys);
		}
		keys.put(key, value);
	}

	/** Writes every section back to the file */
	public void save() {
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(fileName), "utf-8");
			for (Iterator s = sections.entrySet().iterator(); s.hasNext();) {
				Map.Entry section = (Map.Entry)s.next();
				out.write("[" + section.getKey() + "]\n");
				for (Iterator k = ((Map)section.getValue()).entrySet().iterator(); k.hasNext();) {
					Map.Entry key = (Map.Entry)k.next();
					out.write(key.getKey() + " = " + key.getValue() + "\n");
				}
				out.write("\n");
			}
			out.close();
		} catch (IOException e) {
			System.out.println("Error: could not write " + fileName + ": " + e.getMessage());
		}
	}
}
