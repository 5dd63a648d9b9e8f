package issf.issfnews.android.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import issf.issfnews.android.R;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.TargetDimension;
import issf.issfnews.android.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The local settings reader is responsible for parsing the application-settings.xml file 
 * from the application's raw resources. 
 */
@Singleton
class LocalSettingsReader {

	private Context _context = null;
	
	/**
	 * Constructs a new {@link LocalSettingsReader} instance.
	 */
	@Inject
	public LocalSettingsReader(final Context androidContext) {
		this._context = androidContext;
	}
	
	/**
	 * Retrieves the data from the local settings file.
	 * 
	 * @return
	 * 		a map containing the data from the application settings file 
	 */
	public Map<String, Object> getSettings() {
		
		// Failures are logged, not thrown. The caller gets whatever was put before the failure,
		// possibly an empty map.
		Map<String, Object> retVal = new HashMap<String, Object>();
		try {
			// raw resource holding application-settings.xml
			AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), retVal);
		} catch (Resources.NotFoundException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
		} catch (XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		}
		 catch (IOException e) {
			 DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		}
		
		return retVal;
	}

    /**
     * Xml Parser for application settings.
     */
	private static class AppSettingsXmlParser extends BaseXmlParser {

		/**
		 * Parses the given input stream into a map of settings.
		 * @param inputStream the xml settings
		 * @param settings output of the parsed settings
		 */
		public static void parseAppSettingsXml(final InputStream inputStream, final Map<String, Object> settings) throws XmlPullParserException, IOException {
			final XmlPullParser parser = createParser(inputStream);
			// This moves to the root start tag. Its "Settings" case does nothing, so the following
			// next() steps into its children.
			parser.nextTag();

			try {
				int eventType = parser.getEventType();
				// The loop stops at the first END_TAG at this level. Since handled children are
				// consumed in full, that is the root's closing tag.
				while (eventType != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						final String elementName = parser.getName();

						if ("Settings".equals(elementName)) {
							//Settings root tag.  Nothing to do
						} else if ("Android".equals(elementName)) {
							//Android tag.  Process sub-elements
							processAndroidTag(parser, settings);
						} else {
							//skip root sub-elements
							skipTag(parser);
						}
					}
					
					eventType = parser.next();
				}
				
			} finally {
				// This method owns the stream that getSettings opened and closes it whatever the
				// outcome.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) { /* swallow */ }
				}
			}
		}

		private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {
			// This steps past the Android start tag, so processSubTag begins inside it and stops
			// at its end tag.
			parser.next();
			processSubTag(parser, settings, "");
		}

		/**
		 * currentSetting is a "/"-terminated path prefix. For example, Android > Foo > Bar with
		 * text "x" yields key "Foo/Bar" with value "x".
		 */
		private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String currentSetting) throws XmlPullParserException, IOException {

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					final String elementName = parser.getName();

					// special case for renditions: collect the supported dimensions into a list
					if (currentSetting.startsWith("SupportedRenditions") && elementName.equals("Rendition")) {
						processRenditionTag(parser, settings);
					}

					String value = readXmlTextNoFail(parser).trim();

					// special case for marketplace: add a generic key with the marketplace identifier as the value
					if (currentSetting.startsWith("Marketplace") && (elementName.equals("GooglePlay") || elementName.equals("Amazon") || elementName.equals("Samsung"))) {
						// For children of Marketplace, this adds a plain "Marketplace" key holding
						// the store name, for example "Amazon", alongside the path-based keys.
						settings.put("Marketplace", elementName);
					}

					if (!Strings.isNullOrEmpty(value)) {
						// Leaf values are stored as Strings. The same map also holds the rendition
						// collection, so readers must cast per key.
						settings.put(currentSetting.concat(elementName), value);
					} else {
						// An element with no text is treated as a container and parsed recursively
						// under an extended path.
						String newCurrentSetting = currentSetting.concat(elementName + "/");
						processSubTag(parser, settings, newCurrentSetting);
					}
				}
				eventType = parser.next();
			}
		}

		private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
			String shortEdgeString = parser.getAttributeValue(null, "ShortEdge");
			String longEdgeString = parser.getAttributeValue(null, "LongEdge");

			// A rendition with a missing attribute, or one that is not an integer, is dropped
			// without a log entry.
			if (shortEdgeString == null || longEdgeString == null) { return; }

			Integer shortEdge = Ints.tryParse(shortEdgeString);
			Integer longEdge = Ints.tryParse(longEdgeString);

			if (shortEdge == null || longEdge == null) { return; }

			@SuppressWarnings("unchecked")
			Collection<TargetDimension> supportedRenditions = (Collection<TargetDimension>) settings.get("SupportedRenditions");
			// The list is created on the first valid rendition. No key means no rendition was
			// parsed.
			if (supportedRenditions == null) {
				supportedRenditions = new ArrayList<TargetDimension>();
				settings.put("SupportedRenditions", supportedRenditions);
			}

			try {
				// The constructor takes the long edge first, the reverse of the order the
				// attributes are read. A rejected dimension is logged and left out.
				TargetDimension dimension = new TargetDimension(longEdge, shortEdge);
				supportedRenditions.add(dimension);
			} catch (IllegalArgumentException ex) {
				DpsLog.e(DpsLogCategory.SETTINGS, ex);
			}
		}
	}
}
