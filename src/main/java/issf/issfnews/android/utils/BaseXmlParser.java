package issf.issfnews.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class to host methods common to XML parsers.
 */
public class BaseXmlParser {
    
    /**
     * A date parser for the ISO8601 date format.
     */
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
    {
        // DateFormat.parse(String) calls this overload, so both offset rewrites apply to
        // parseDateString. Locale.US keeps parsing independent of the device locale.
        @Override
        public Date parse(String string, ParsePosition position) {
            // Pattern Z accepts offsets like +0100 but not the letter Z, so a trailing Z is
            // rewritten as GMT.
            if(string.endsWith("Z")) { //the string contains "Z" instead of "+00:00" which is supported by java
                return super.parse(string.substring(0, string.length() - 1) + "GMT", position);
            }
            else {
                // Drops the colon from a trailing offset, so +01:00 becomes +0100. Offsets without
                // a colon are left as they are.
                return super.parse(string.replaceFirst(":(?=[0-9]{2}$)",""), position);
            }
        }
    };
    
    /**
     * Creates an XML pull parser for a stream.
     * @param stream {@link InputStream}
     * @return {@link XmlPullParser}
     * @throws XmlPullParserException
     */
    protected static XmlPullParser createParser(final InputStream stream) throws XmlPullParserException
    {
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        // With namespace processing off, tag names keep their prefixes.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the stream.
        parser.setInput(stream, null);
        return parser;
    }

    /**
     * Reads the XML text.
     * @param parser {@link XmlPullParser}
     * @return String
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static String readXmlText(final XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = null;
        // Expects the parser on a start tag. An empty element gives null and leaves the parser on
        // its end tag. When text is present, nextTag moves on to the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
    
    /**
     * Reads the XML text, never fails and always returns empty string if field not defined.
     * @param parser {@link XmlPullParser}
     * @return String
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static String readXmlTextNoFail(final XmlPullParser parser) throws XmlPullParserException, IOException {
        String value = readXmlText(parser);
        if(value == null){
            value = "";
        }
        return value;
    }
    
    /**
     * Reads the XML text as int.
     * @param parser {@link XmlPullParser}
     * @return int
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static int readTextAsInt(final XmlPullParser parser) throws XmlPullParserException, IOException {
        // Missing text gives 0. Text that is not a number throws NumberFormatException.
        String textValue = readXmlText(parser);
        return convertToInt(textValue);
    }
    
    /**
     * Reads the XML text as boolean.
     * @param parser {@link XmlPullParser}
     * @return boolean
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static boolean readTextAsBoolean(final XmlPullParser parser) throws XmlPullParserException, IOException {
        // Only the exact text true gives true. Missing text gives false.
        String textValue = readXmlText(parser);
        return convertToBoolean(textValue);
    }
    
    /**
     * Reads the XML text as boolean.
     * @param parser {@link XmlPullParser}
     * @return boolean
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static boolean readTextAsBoolean(final XmlPullParser parser, final boolean defaultValue) throws XmlPullParserException, IOException {
        String textValue = readXmlText(parser);
        return convertToBoolean(textValue, defaultValue);
    }
    
    /**
     * Skips a tag in an XML stream.
     * @param parser {@link XmlPullParser}
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected static void skipTag(final XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a start tag and returns on its matching end tag. For <a><b/></a> the
        // depth goes 1, 2, 1, 0.
        int tagDepth = 1;

        while (tagDepth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    tagDepth--;
                    break;
                case XmlPullParser.START_TAG:
                    tagDepth++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Converts a text into a long.
     * @param text String
     * @param defaultValue
     * @return long
     */
    public static long convertToLong(final String text, final long defaultValue)
    {
        // Only null falls back to the default. Any other unparsable text throws
        // NumberFormatException.
        return text != null? Long.parseLong(text) : defaultValue;
    }
    
    /**
     * Converts a text into an integer.
     * @param text String
     * @param defaultValue
     * @return int
     */
    public static int convertToInt(final String text, final int defaultValue)
    {
        // Only null falls back to the default. Any other unparsable text throws
        // NumberFormatException.
        return text != null? Integer.parseInt(text) : defaultValue;
    }
    
    /**
     * Converts a text into an integer.
     * @param text String
     * @return int
     */
    public static int convertToInt(final String text)
    {
        return convertToInt(text, 0);
    }
    
    /**
     * Convert a text into a boolean.
     * @param text String
     * @return boolean
     */
    public static boolean convertToBoolean(final String text)
    {
        return convertToBoolean(text, false);
    }
    
    /**
     * Convert a text into a boolean.
     * @param text String
     * @return boolean
     */
    public static boolean convertToBoolean(final String text, final boolean defaultValue)
    {
        // Case-sensitive, so TRUE or 1 give false rather than the default.
        return text != null? text.equals("true") : defaultValue;
    }
    
    /**
     * Parse an ISO8601 date string to a {@link Date} object.
     * @param dateString String
     * @return {@link Date}
     * @throws ParseException
     */
    public static synchronized Date parseDateString(String dateString) throws ParseException
    {
        // Null or empty input gives null. Any other text that does not match the pattern throws
        // ParseException.
        // Synchronized: the shared date format is not thread-safe, and parsers run on several
        // threads at once (a download reads its verification and metadata answers in parallel).
        return dateString != null && !dateString.isEmpty() ? _dateParser.parse(dateString) : null;
    }
}
