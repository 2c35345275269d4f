/*
 * Serves message texts by number from a table that the first getMessage call fills from the
 * /message.properties resource. Each line, read up to '\n', gives a short key before '=' and text
 * after it. Lookup turns literal \n sequences into newlines and returns the number itself as text
 * when no entry exists.
 */
package com.galririo.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * <p>Loads numbered messages from the resource /message.properties.</p>
 * <p>Each line has the form id=text, where id is a short number.</p>
 */
public final class MessageBundle {

	private static MessageBundle instance = null;

	Hashtable messages = null;

	private static MessageBundle getInstance() {
		if (instance==null) {
			instance = new MessageBundle("/message.properties");
		}
		return instance;
	}

	public static String getMessage(int key) {
		return getInstance().lookup(key);
	}
	private MessageBundle(String resourcePath) {
		messages = new Hashtable();

		InputStream is = null;
		try {
			is =  this.getClass().getResourceAsStream(resourcePath);

			if (is != null) {
			 	InputStreamReader isr = new InputStreamReader(is);
				Object[] pair = null;
				// A null entry ends loading, so a blank or malformed line hides every line after
				// it.
				while ((pair = readEntry(isr)) != null){
					messages.put(pair[0], pair[1]);
				}
			}
		}
		catch (Exception e) {
			// On a read error, the entries read so far stay and the error text is stored under key
			// 0.
			messages.put(new Short((short)0),e.toString());
		}
		finally {
			if (is !=null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
		}
	}

	private static Object[] readEntry(InputStreamReader isr) throws IOException {
		StringBuffer idBuff = new StringBuffer();
		StringBuffer textBuff = new StringBuffer();

		boolean textStart = false;
		int currChar = 0;
		while ((currChar = isr.read()) !=-1 && (char) currChar != '\n') {

			// Each '=' is dropped, not only the first, so "5=a=b" gives the text "ab".
			if ((char)currChar == '=') {
				textStart = true;
				continue;
			}

			if (!textStart) {
				idBuff.append((char)currChar);
			}
			else {
				textBuff.append((char)currChar);
			}
		}
		if (idBuff.length() == 0 || textBuff.length() == 0) {
			return null;
		}

		try {
			short id  = Short.parseShort(idBuff.toString().trim());
			String text = textBuff.toString().trim();

			return new Object[] {new Short(id), text};
		}
		catch (Exception e) {
			return null;
		}
	}

    private String lookup(int key) {
		// The cast wraps, so 65541 looks up key 5.
		Short k = new Short((short)key);
		if (messages.containsKey(k)) {
			String m = (String) messages.get(k);
			m = TextUtils.unescapeNewlines(m);
			return m;
		}
		else {
			return ""+key ;
		}
	}
}
