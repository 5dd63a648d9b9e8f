package issf.issfnews.android.entitlement;

import issf.issfnews.android.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the {@code <result>} documents of the entitlement service. The grammar is written down in
 * the class comment of {@link EntitlementService}.
 */
@Singleton
public class EntitlementParser extends BaseXmlParser
{
    /**
     * What one result element carries. Absent values stay null; the list stays empty.
     */
    public static class Result
    {
        public String errorCode = null;
        public String ticket = null;
        public String userName = null;
        public List<Entitlement> entitlements = new ArrayList<Entitlement>();
    }

    @Inject
    public EntitlementParser()
    {
    }

    /**
     * A null stream gives an empty result. The stream is closed on every outcome.
     */
    public Result parseResult(final InputStream inStream) throws EntitlementParserException
    {
        final Result result = new Result();
        if ( inStream != null )
        {
            try
            {
                final XmlPullParser parser = createParser(inStream);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "result");
                result.errorCode = parser.getAttributeValue(null, "errorCode");

                // Each child is consumed through its own end tag, so the first END_TAG seen here
                // closes result.
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if ( parser.getEventType() != XmlPullParser.START_TAG )
                    {
                        continue;
                    }
                    final String localName = parser.getName();
                    if ( localName.equals("ticket") )
                    {
                        result.ticket = readXmlText(parser);
                    }
                    else if ( localName.equals("userName") )
                    {
                        result.userName = readXmlText(parser);
                    }
                    else if ( localName.equals("entitlement") )
                    {
                        final Entitlement entitlement = new Entitlement();
                        entitlement.productId = parser.getAttributeValue(null, "productId");
                        entitlement.type = parser.getAttributeValue(null, "type");
                        entitlement.subscriberId = parser.getAttributeValue(null, "subscriberId");
                        entitlement.subscriberType = parser.getAttributeValue(null, "subscriberType");
                        result.entitlements.add(entitlement);
                        skipTag(parser);
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
            catch (IOException e)
            {
                throw new EntitlementParserException(e);
            }
            catch (XmlPullParserException e)
            {
                throw new EntitlementParserException(e);
            }
            finally
            {
                try
                {
                    inStream.close();
                }
                catch (Exception inEx) { /* suppress */ }
            }
        }
        return result;
    }
}
