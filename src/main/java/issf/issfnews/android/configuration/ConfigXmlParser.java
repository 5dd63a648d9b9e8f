package issf.issfnews.android.configuration;

import com.google.common.base.Strings;

import issf.issfnews.android.configuration.exceptions.ConfigParserException;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.utils.BaseXmlParser;
import issf.issfnews.android.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses responses from the Config Service.
 */
@Singleton
class ConfigXmlParser extends BaseXmlParser {

	/** The maximum API version supported by this version of the Android mobile application. */
	private int _maximumSupportedApiVersion = 2;

	/** The minimum API version supported by this version of the Android mobile application. */
	private int _minimumSupportedApiVersion = 1;

	@Inject
	public ConfigXmlParser() {}

	/**
	 * Parses the viewer roles response.
	 * @param inputStream the incoming stream containing XML data
	 * @return a map with key values representing the names and values for the various endpoints
	 * @throws ConfigParserException if the response cannot be read or parsed
	 */
	public Map<String, String> parseViewerRoles(final InputStream inputStream) throws ConfigParserException {

		Map<String, String> result = new HashMap<String, String>();
		try {
			final XmlPullParser parser = createParser(inputStream);
			// nextTag skips the prolog and whitespace. require throws if the root element is not
			// "result", and that error surfaces as ConfigParserException.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "result");

			// Each child handler consumes its element through its own end tag, so the first
			// END_TAG seen here belongs to "result". Text events between children are ignored.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					final String elementName = parser.getName();
					if (elementName.equals("apis")) {
						// Both blocks merge into one map. If a key appears in both, the block that
						// comes later in the document wins.
						result.putAll(parseApis(parser));
					} else if (elementName.equals("endpoints")) {
						result.putAll(parseEndpoints(parser));
					} else {
						DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", elementName);
						skipTag(parser);
					}
				}
			}
		} catch (IOException e) {
			throw new ConfigParserException(e);
		} catch (XmlPullParserException e) {
			throw new ConfigParserException(e);
		} finally {
			// The stream is closed here on every outcome, so callers hand over ownership of it.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) { /* swallow */ }
			}
		}
		return result;
	}

	/**
	 * Parses the main endpoints block from the response xml.
	 * @param parser the xml parser
	 * @return the parsed endpoints
	 */
	private Map<String, String> parseEndpoints(final XmlPullParser parser) throws XmlPullParserException, IOException {

		final Map<String, String> result = new HashMap<String, String>();
		
		parser.require(XmlPullParser.START_TAG, null, "endpoints");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				final String elementName = parser.getName();
				// Each child's element name becomes a key. A repeated name keeps only its last
				// value.
				result.put(elementName, readXmlTextNoFail(parser));
			}
		}
		return result;
	}

	/**
	 * Parses the main apis block from the response xml.
	 * @param parser the xml parser
	 * @return the parsed endpoints
	 */
	private Map<String, String> parseApis(final XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException {

		final Map<String, String> result = new HashMap<String, String>();
		int bestVersion = 0;
		String serviceAuthUrlString = null;

		parser.require(XmlPullParser.START_TAG, null, "apis");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				final String elementName = parser.getName();
				if (elementName.equals("api")) {
					final String versionString = parser.getAttributeValue(null, "version");
					// parseInt also throws on a missing attribute (null). Such an api stays at -1,
					// falls below the minimum and is skipped.
					int apiVersion = -1;
					try {
						apiVersion = Integer.parseInt(versionString);
					} catch (NumberFormatException ex) {
						DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", versionString);
					}
					// An api is kept only if its version is at least 1, at most 2 and higher than
					// any kept so far. For versions 1, 3, 2 in that order, 1 is taken, 3 is
					// skipped, and 2 replaces 1.
					if (this._minimumSupportedApiVersion > apiVersion) {
						DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", versionString);
						skipTag(parser);
					} else if ((apiVersion > bestVersion) && (apiVersion <= this._maximumSupportedApiVersion)) {
						bestVersion = apiVersion;
						serviceAuthUrlString = parseApi(parser);
					} else {
						skipTag(parser);
					}
				} else {
					DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", elementName);
					skipTag(parser);
				}
			}
		}

		// Both sign-in keys are emitted only when a URL was found. The version is emitted as a
		// decimal string, for example "2".
		if (!Strings.isNullOrEmpty(serviceAuthUrlString)) {
			result.put("external_signin", serviceAuthUrlString);
			result.put("external_signin_version", Integer.toString(bestVersion));
		} else {
			DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
		}
		return result;
	}

	/**
	 * Parses an api block from the response xml.
	 * @param parser the xml parser
	 * @return the serviceAuthUrlString given in this api, or null if one is not found
	 */
	private static String parseApi(final XmlPullParser parser) throws XmlPullParserException, IOException {
		String serviceHostString = null;
		String servicePathString = null;
		String serviceAuthUrlString = null;

		parser.require(XmlPullParser.START_TAG, null, "api");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				final String elementName = parser.getName();
				if (elementName.equals("serviceHost")) {
					serviceHostString = readXmlTextNoFail(parser);
				} else if (elementName.equals("servicePath")) {
					servicePathString = readXmlTextNoFail(parser);
				} else if (elementName.equals("serviceAuthURL")) {
					serviceAuthUrlString = readXmlTextNoFail(parser);
				} else {
					DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", elementName);
					skipTag(parser);
				}
			}
		}

		// An explicit serviceAuthURL takes precedence. Otherwise host and path are combined, which
		// needs a non-empty host; a missing path is treated as empty.
		if (Strings.isNullOrEmpty(serviceAuthUrlString) && !Strings.isNullOrEmpty(serviceHostString)) {
			serviceAuthUrlString = UriUtils.combinePathParts(serviceHostString, Strings.nullToEmpty(servicePathString));
		}
		return serviceAuthUrlString;
	}
}
