package issf.issfnews.android.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Singleton
 */
public class PullParserFactory {

	/**
	 * Created on first getInstance call. The lock on getInstance ensures it is created only once.
	 */
	private static PullParserFactory _instance = null;
	private XmlPullParserFactory _factory = null;

	// Private constructor to enforce singleton. Needs to be private.
	private PullParserFactory() {
		try {
			_factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e) {
			// Failure surfaces as an unchecked exception from getInstance.
			throw new RuntimeException(e);
		}
	}

	// Lazily created synchronized singleton
	public static synchronized PullParserFactory getInstance() {
		if (_instance == null) {
			_instance = new PullParserFactory();
		}
		return _instance;
	}

	/**
	 * Returns a new parser on each call, preferring the platform one. If that throws
	 * AssertionError, it falls back to the factory.
	 */
	public XmlPullParser buildParser() {
		XmlPullParser parser = null;

		try {
			try {
				parser = Xml.newPullParser();
			} catch (java.lang.AssertionError assertionError) {
				// Do nothing; fall back to the factory below.
			}

			if (parser == null) {
				parser = _factory.newPullParser();
			}
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}

		return parser;
	}
}
