package com.galririo.common;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class TextUtils {

    /**
     * Splits on every occurrence of delim: "1.2.3" gives ["1","2","3"], "a..b" gives ["a","","b"],
     * and a trailing delimiter adds no empty last element, so "a." gives ["a"] and "" gives an
     * empty Vector.
     */
    public static Vector split(String source, String delim) {
        Vector tokens = new Vector();

        String remainders = source;
        int pos = 0;
        do {
            pos = remainders.indexOf(delim, pos);
            if (pos>-1) {
                String token = source.substring(0, pos);
                tokens.addElement(token);
                pos = 0;
                // Drops the token and the delimiter and searches again from the start of what is
                // left.
                source = source.substring(token.length()+delim.length());
                remainders = source;

            }
        } while(pos>-1);

        if (source.length()>0 && pos==-1) {
            tokens.addElement(source.substring(0, source.length()));
        }


        return tokens;
    }

    /**
     * Keeps only the nibbles of each byte that represent decimal digits
     * (low nibble first) and returns them as a string
     * @param input byte input data
     * @return string representing a number
     */
    public static String extractDigits(byte[] input) {
        return extractDigits(input, 0, input.length);
    }

    public static String extractDigits(byte[] input, int offset, int length) {
        // Each byte yields at most two characters, one per nibble.
        StringBuffer sb = new StringBuffer(length*2);
        for (int i=offset; i<offset+length; i++) {
            // Byte 0x21 gives "12" (low nibble first), and 0xF5 gives only "5" because nibbles 10
            // to 15 are skipped.
            int lowNibble = input[i]&0x0f;
            int highNibble = (input[i]&0xf0)>>4;

            if (lowNibble<10) {
                sb.append(lowNibble);
            }
            if (highNibble<10) {
                sb.append(highNibble);
            }
        }
        return sb.toString();
    }

    /**
     * Spaces become '+', letters, digits and -_.!~*'() pass through, and other ASCII characters
     * become %xx in lower-case hex, as do the UTF-8 bytes of any other character.
     */
    private static String urlEncode(String s) {
        if (s ==null) return s;
        StringBuffer sb = new StringBuffer(s.length()*3);
        try {
            for (int i =0;i<s.length();i++) {
            char c = s.charAt(i);

            if (c==' ') {
                sb.append('+');
            }
            else if ((c>='A' && c<='Z') || (c>='a' && c<='z') || (c>='0' && c<='9') ||
                    c=='-' || c=='_' || c=='.' ||
                    c=='!' || c=='~' || c=='*' || c=='\'' || c=='(' || c==')') {
                sb.append(c);
            }
            else if (c<=0x7F) {
                sb.append('%');
                int b = c&0xff;
                // Pads to two hex digits, so a tab (0x09) becomes "%09".
                if (b>0xf) {
                    sb.append(Integer.toHexString(b));
                }
                else {
                    sb.append("0"+Integer.toHexString(b));
                }
            }
            else {
                // A surrogate pair is one character, so both halves are encoded together.
                int end = (c>=0xD800 && c<=0xDBFF && i+1<s.length()) ? i+2 : i+1;
                byte[] utf8 = s.substring(i, end).getBytes("UTF-8");
                i = end-1;
                for (int k=0; k<utf8.length; k++) {
                    sb.append('%');
                    sb.append(Integer.toHexString((utf8[k]&0xff)|0x100).substring(1));
                }
            }
            }
        }
        catch (Exception e) {
            //mask the error by returning null
            return null;
        }
        return sb.toString();
    }

    public final String toHex(byte[] data) {
        return toHex(data, 0, data.length);
    }

    /**
     * Returns null for null data or a negative offset; the range is cut at the end of the array,
     * so {0x0A,(byte)0xFF} gives "0aff".
     */
    public static String toHex(byte[] data, int offset, int length) {
        if (data==null || offset<0) return null;

        StringBuffer sb = new StringBuffer();
        for (int i=offset; i<(offset+length) && i<data.length; i++) {
            int b = data[i]&0xff;
            if (b>0xf) {
                sb.append(Integer.toHexString(b));
            }
            else {
                sb.append("0");
                sb.append(Integer.toHexString(b));
            }
        }
        return sb.toString();
    }

    public static byte[] fromHex(String s) {
        // An odd length cannot pair into whole bytes, so it returns null like an empty string or
        // any non-hex character.
        if (s==null || s.length()==0 || s.length()%2!=0) return null;
        byte[] data = new byte[s.length()/2];

        byte prevByte = (byte)0;
        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            int b = 0;
            if (c>='0' && c<='9') {
                b = c-48;
            }
            else if (c>='a' && c<='f') {
                b = c-'a'+10;
            }
            else if (c>='A' && c<='F') {
                b = c-'A'+10;
            }
            else {
                return null;
            }

            b = b&0xff;
            if (i%2==0) {
                //first digit
                prevByte = (byte)(b<<4);
            }
            else {
                //second digit; about to set a full octet
                data[i/2] = (byte) (prevByte | (byte)b);
                prevByte = (byte)0;
            }
        }
        return data;
    }

    public static byte[] randomBytes() {
        // Seeded from the clock, so calls within the same millisecond return the same eight bytes.
        Random rand = new Random(System.currentTimeMillis());
        long value = rand.nextLong();
        byte[] result = new byte[8];
        for (int i=0; i<result.length;i++) {
            // Least significant byte of the long comes first.
            result[i] = (byte)((value>>(i*8))&(0xffL));
        }
        return result;
    }
    public static boolean hasPrefix(byte[] data, byte[] prefix) {
        // An empty prefix matches any non-null data.
        if (data==null || prefix==null || data.length<prefix.length) return false;

        for (int i=0; i<prefix.length; i++) {
            if (prefix[i]!=data[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the supplied character is a "URL-safe" character.
     */
    private static boolean isUrlSafe(char ch)
    {
        // This set is also the set of characters allowed in a template variable name; any other
        // character ends the name.
        if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == '_' || ch == '-' || ch == '.'){
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean needsEscape(char ch) {
        // Only these two lose the backslash in front of them; "\n" in a template stays as
        // backslash plus n.
        char[] forbidden = {'\\','$'};
        for (int i=0; i<forbidden.length; i++) {
            if (ch==forbidden[i]) return true;
        }
        return false;
    }

    /**
     * Expands the template in the following manner.
     * <ul>
     * <li>substitutes each variable $X with the value stored in {@code vars} under the
     * decorated name of X, where X consists of letters, digits, '_', '-' and '.'</li>
     * <li>$ and the back slash character are escaped using the back slash</li>
     * </ul>
     * @param usedVars receives the decorated names of the substituted variables, may be null
     * @param vars the variable values
     * @param deck the template text
     * @param prefix key of the value appended to the variable name
     * @param suffix key of the value prepended to the variable name
     * @return The expanded text
     */
    public final String expandTemplate(Vector usedVars, Hashtable vars, String deck, String prefix, String suffix) {
        // Same as the six-argument form with values inserted without URL encoding.
        return expandTemplate(usedVars, vars, deck, prefix, suffix, false);

    }
    /**
     * Expands the template in the following manner.
     * <ul>
     * <li>substitutes each variable $X with the value stored in {@code vars} under the
     * decorated name of X, where X consists of letters, digits, '_', '-' and '.'</li>
     * <li>$ and the back slash character are escaped using the back slash</li>
     * </ul>
     * @param usedVars receives the decorated names of the substituted variables, may be null
     * @param vars the variable values
     * @param deck the template text
     * @param prefix key of the value appended to the variable name
     * @param suffix key of the value prepended to the variable name
     * @param encodeVariables if set to true, the value of the variable will be url-escaped
     * @return The expanded text
     */
    public final String expandTemplate(Vector usedVars, Hashtable vars, String deck, String prefix, String suffix, boolean encodeVariables) {

        // Example: "Hi $name!" with name mapped to "Bob" gives "Hi Bob!"; a variable with no value
        // is replaced by nothing.
        StringBuffer expanded = new StringBuffer();

        /* this flag is true when escape character has been processed */
        boolean pendingSlash = false;

        /* start and end index of the variable name being collected, -1 when none */
        int varNameStart = -1;
        int varNameEnd = -1;

        if (usedVars == null) {
            // A local Vector lets the loop record names unconditionally when the caller passes
            // null.
            usedVars = new Vector();
        }
        // i is one-based, so i is the index just after the current character, and varNameStart set
        // from it points past the '$'.
        for (int i=1; i<=deck.length(); i++) {
            char c = deck.charAt(i-1);
            boolean disrupt = false;

            if (!isUrlSafe(c)) {
                // A character outside the name set ends any name being collected, and varNameEnd
                // is the index of that character.
                varNameEnd = i-1;
                disrupt= true;
            } else if (i==deck.length()) {
                // A name running to the end of the text ends there, so it includes the last
                // character.
                varNameEnd = deck.length();
            }

            //validate varName start
            if (varNameStart >0 && varNameEnd>=varNameStart) {

                if ((varNameEnd-varNameStart)<1) {
                    //variable name too short, only $ sign, no actual name
                    expanded.append('$');
                } else {
                    String varName = deck.substring(varNameStart, varNameEnd);
                    String decoratedName = decorate(varName, vars, prefix, suffix);
                    Object value = null;
                    if (vars.containsKey(decoratedName)) {
                        value = vars.get(decoratedName);
                    }
                    if (value !=null) {
                        String argumentValue = formatNumber(value);
                        if (encodeVariables) {
                            argumentValue = urlEncode(argumentValue);
                        }
                        expanded.append(argumentValue);
                        //record the used variable
                        usedVars.addElement(decoratedName);
                    }

                    if (i==deck.length()) {
                        if (!disrupt) {
                            //done processing the input
                            break;
                        } else {
                            // The loop ends here before the literal-copy code below runs, so the
                            // closing character is appended now.
                            expanded.append(c);
                            break;
                        }
                    }
                }
                varNameStart = -1;
                varNameEnd = -1;

            }
            /* check escaped slash sequence */
            if (!pendingSlash && c=='\\') {
                pendingSlash = true;
                continue;
            } else if (pendingSlash) {
                if (!needsEscape(c)) {
                    expanded.append('\\');
                }
                expanded.append(c);
                pendingSlash = false;
                continue;
            } else {

                /* check if a variable name starts here */
                if (c=='$' && i<deck.length()) {
                    varNameStart = i;
                }


                if (varNameStart>0) {
                    //Currently parsing variable name, postpone the generation of literal text
                    continue;
                } else {
                    //not inside a variable name, copy the character as is
                    expanded.append(c);
                    continue;
                }
            }
        }
        return expanded.toString();
    }

    /**
     * Decorates the variable name with the values stored under the prefix and suffix keys
     * @param varName the variable name
     * @param vars the variable values
     * @param prefix key of the value appended to the name
     * @param suffix key of the value prepended to the name
     * @return the decorated name
     */
    public static String decorate(String varName, Hashtable vars, String prefix, String suffix) {
        // Example: with vars prefix→"1" and suffix→"L", name "x" becomes "Lx1"; a null key or a
        // key not in vars leaves that side unchanged.
        String decoratedName = varName;
        if (prefix!=null && vars.containsKey(prefix)) {
            String prefixVal =  vars.get(prefix).toString();
            decoratedName = decoratedName+prefixVal;
        }
        if (suffix!=null && vars.containsKey(suffix)) {
            String suffixVal =  vars.get(suffix).toString();
            decoratedName = suffixVal+decoratedName ;
        }

        return decoratedName;
    }

    /**
     * Compares two dotted version strings
     * @param  a the first id
     * @param  b the second id
     * @param  defaultOnError value to return when one of the arguments is either wrongly or not formated
     * @return 0 if equal, 1 if a is newer than b, -1 if b is newer than a or default value otherwise
     */
    public static int compareVersions(String a, String b, int defaultOnError) {
        // Only the tokens both strings share are compared: "1.2" and "1.2.5" give 0, and "1.10"
        // against "1.9" gives 1.
        if (a==null || b==null) return defaultOnError;

        String left = a.trim();
        String right = b.trim();

        if (left.length() ==0 || right.length() == 0) {
            return defaultOnError;
        }

        Vector leftTokens = split(left, ".");
        Vector rightTokens = split(right, ".");

        for (int i=0; i<leftTokens.size() && i<rightTokens.size(); i++) {
            int valueA = -1;
            int valueB = -1;

            try {
                valueA = Integer.parseInt((String) leftTokens.elementAt(i));
                valueB = Integer.parseInt((String) rightTokens.elementAt(i));
                if (valueA>valueB) {
                    return 1;
                } else if (valueA<valueB) {
                    return -1 ;
                } else {
                    continue;
                }
            } catch (NumberFormatException nfe) {
                // Any non-numeric token, including the empty one from "1..2", gives the default.
                return defaultOnError;
            }
        }
        return 0;
    }

    /**
     * Shallow copy: the new table holds the same key and value objects.
     */
    public static Hashtable copyTable(Hashtable source) {
        Hashtable target = new Hashtable();
        Enumeration enumeration = source.keys();
        while(enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Object value = source.get(key);
            target.put(key, value);
        }
        return target;
    }

    public final byte[] toQueryBytes(Hashtable properties, String urlBase) {
        StringBuffer query = new StringBuffer();
        if (urlBase != null && urlBase.length() > 0) {
            query.append(urlBase);

            // Makes sure the first property is separated from the base text by an '&'.
            if (urlBase.charAt(urlBase.length()-1)!= '&') {
                query.append("&");
            }
        }

        // Pairs come out in Hashtable enumeration order, not insertion order.
        Enumeration enumeration = properties.keys();
        while(enumeration.hasMoreElements()) {
            String key = (String)enumeration.nextElement();
            Object value = properties.get(key);

            if (value==null) {
                query.append(urlEncode(key));
                query.append("=");
            }
            else if (value instanceof String) {
                query.append(urlEncode(key));
                query.append("=");
                query.append(urlEncode((String)value));
            }
            else if (value instanceof Date) {
                query.append(urlEncode(key));
                query.append("=");
                query.append(urlEncode(value.toString()));
            }
            else if (value instanceof Vector) {
                // A Vector value repeats the key once per element; the elements are written with
                // toString() and URL-encoded.
                Vector list = (Vector)value;
                for (int i=0; i<list.size(); i++) {
                    query.append(urlEncode(key));
                    query.append("=");
                    query.append(urlEncode(list.elementAt(i).toString()));
                    if (i<list.size()-1) {
                        query.append("&");
                    }
                }
            }
            else if (value != null) {
                query.append(urlEncode(key));
                query.append("=");
                query.append(urlEncode(value.toString()));
            }

            if (enumeration.hasMoreElements()) {
                query.append("&");
            }
        }
        String s = query.toString();
        try {
            return s.getBytes("UTF-8");
        }
        catch (Exception e) {
            // Falls back to the platform default encoding when UTF-8 is not available.
            return s.getBytes();
        }
    }

    /**
     * Takes a case-insensitive three-letter English month abbreviation; anything else gives -1.
     */
    private static int monthNumber(String month) {
        int m = -1;
        month = month.toLowerCase();
        if (month.equals("jan")) {
            m = 1;
        }
        else if (month.equals("feb")) {
            m = 2;
        }
        else if (month.equals("mar")) {
            m = 3;
        }
        else if (month.equals("apr")) {
            m = 4;
        }
        else if (month.equals("may")) {
            m = 5;
        }
        else if (month.equals("jun")) {
            m = 6;
        }
        else if (month.equals("jul")) {
            m = 7;
        }
        else if (month.equals("aug")) {
            m = 8;
        }
        else if (month.equals("sep")) {
            m = 9;
        }
        else if (month.equals("oct")) {
            m = 10;
        }
        else if (month.equals("nov")) {
            m = 11;
        }
        else if (month.equals("dec")) {
            m = 12;
        }
        return m;
    }

    /**
     * Parses a date string made of six space separated fields:
     * weekday, month name, day, HH:mm time, an ignored field and the year
     * @param source the date string
     * @return the date, or null if invalid
     */
    public final Date parseAscTime(String source) {
        if (source == null || source.trim().length() == 0) return null;
        // Fields must be separated by exactly one space; a doubled space adds an empty field and
        // the count check rejects the string.
        Vector ascDate = split(source, " ");
        if (ascDate.size()!=6) return null;

        try {

            // Example: "Sun Nov 6 08:49 GMT 1994" gives 6 November 1994, 08:49:00, and the weekday
            // and fifth field are not read.
            int day = Integer.parseInt((String)ascDate.elementAt(2));
            int month  = monthNumber((String)ascDate.elementAt(1));
            if (month == -1) return null;
            int year = Integer.parseInt((String)ascDate.elementAt(5));

            // Parse hour and minute. If it fails ignore failure and continue.
            int hour = 0;
            int min = 0;

            // A time without a minute, or with non-numeric parts, leaves the unparsed values at 0;
            // seconds after a second colon are ignored.
            try {
                Vector hourMin = split((String)ascDate.elementAt(3), ":");
                hour = Integer.parseInt((String)hourMin.elementAt(0));
                min = Integer.parseInt((String)hourMin.elementAt(1));
            }
            catch (Exception e) {
            }

            // Uses the default time zone, since the fifth field is not applied.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, day);
            /*
             * Calendar months are zero based:
             */
            cal.set(Calendar.MONTH, month -1);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Pretty formatter of numbers for the short value rendering.
     * Formats {@code double} numbers suppressing trailing zeroes
     * @param number number to convert to string
     * @return string representing the input parameter
     */
    private static String formatNumber(Object number) {
        if (number==null) return "";
        if (!(number instanceof Float) && !(number instanceof Double)) {
            return number.toString();
        }
        //it's a float or double
        String numeric = number.toString();
        int decimal = numeric.indexOf('.');
        if (decimal == -1) {
            //not decimal number, but an integer
            return numeric;
        }
        // Keeps exactly two decimals or none: 1.5 gives "1.50" and 2.0 gives "2".
        if (decimal == numeric.length()-2) {
            //one digit after decimal point
            //If the digit is zero, take it off to remove trailing zeroes
            if (numeric.charAt(numeric.length()-1)!='0') {
                numeric = numeric+"0";
            } else {
                //Trim off trailing zeroe
                numeric = numeric.substring(0, decimal);
            }
            return numeric;
        }
        //accuarcy is longer than one decimal digit, so process:

        int end = numeric.length()-1;
        // Trims trailing zeros but keeps at least two decimals, so "1.2500" gives "1.25"; a zero
        // ending an exponent, as in "1.0E10", stays.
        while(numeric.indexOf('E') == -1 && numeric.charAt(end)=='0' && end >decimal+2) {
            end--;
        }
        return numeric.substring(0, end+1);
    }
    /**
     * Replaces each two-character sequence backslash-n with a newline; a null input is returned as
     * null.
     */
    public static String unescapeNewlines(String s) {
        try {
        String escape = "\\n";
        String newline = "\n";
        StringBuffer sb = new StringBuffer();

        int pos = 0;
        int tmpPos = 0;
        while( (tmpPos = s.indexOf( escape, pos )) >= 0) {
              sb.append( s.substring( pos, tmpPos ) );
              sb.append( newline );
              tmpPos = tmpPos + escape.length();
              pos = tmpPos;
        }
        sb.append( s.substring( pos ) );
        return( sb.toString() );
        }
        catch (Exception e) {
            com.sun.lwuit.util.e.a("replaceEscapeSequence exception:"+e.getMessage());
        }
        return s;
    }

    /**
     * Removes only one leading '+'; an empty or null input is returned unchanged.
     */
    public static String removeLeadingPlus(String input) {
        try {
            String result = input;

            if (input.charAt(0) == '+') {
                result = input.substring(1);
            }

            return result;
        }
        catch (Exception e) {
            com.sun.lwuit.util.e.a("removePlus exception:"+e.getMessage());
        }
        return input;
    }


}
