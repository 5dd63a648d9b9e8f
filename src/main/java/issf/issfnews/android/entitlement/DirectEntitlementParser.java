/*
 * Builds the XML credentials body sent to the direct entitlement sign-in endpoint and reads the
 * XML sign-in reply into a DirectEntitlementResponse. createCredentialsPayload escapes the user
 * name and password into a fixed credentials template. parseSignInResponse walks the reply with
 * createParser, readXmlTextNoFail and skipTag inherited from BaseXmlParser, taking the attributes
 * of result and the text of authToken. Number, I/O and pull-parser failures are rethrown as
 * DirectEntitlementParserException, and the stream is closed on every path once it is non-null.
 */
package issf.issfnews.android.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import issf.issfnews.android.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser
{
    @Inject
    DirectEntitlementParser()
    {
    }

    public String createCredentialsPayload(
        final String inUsername,
        final String inPassword
        ) throws DirectEntitlementParserException
    {
        // The content escaper turns &, < and > into entities, so a password such as "a<b" is sent
        // as "a&lt;b" and cannot open a tag. A null credential becomes an empty element.
        final Escaper htmlEscaper = XmlEscapers.xmlContentEscaper();
        // A null Locale tells String.format to apply no localization, so the template is filled
        // exactly as written.
        return String.format(
            (Locale) null,
            "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>",
            htmlEscaper.escape(inUsername == null ? "" : inUsername),
            htmlEscaper.escape(inPassword == null ? "" : inPassword)
            );
    }

    public DirectEntitlementResponse parseSignInResponse(
        final InputStream inStream
        ) throws DirectEntitlementParserException
    {
        // With a null stream nothing is read, and the caller gets the defaults: code -1, token and
        // errorCode null.
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        if ( inStream != null )
        {
            try
            {
                final XmlPullParser parser = createParser(inStream);
                // Events are read until the first END_TAG that neither skipTag nor
                // readXmlTextNoFail has consumed; text and other non-start events are passed over.
                while (parser.next() != XmlPullParser.END_TAG)
                {
                    if ( parser.getEventType() != XmlPullParser.START_TAG )
                    {
                        continue;
                    }
                    final String localName = parser.getName();
                    if ( localName.equals("result") )
                    {
                        // If httpResponseCode is missing, getAttributeValue returns null and
                        // parseInt throws NumberFormatException, so the whole parse fails instead
                        // of keeping -1.
                        response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                        response.errorCode = parser.getAttributeValue(null, "errorCode");
                    }
                    else if ( localName.equals("authToken") )
                    {
                        response.token = this.readXmlTextNoFail(parser);
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
            catch (NumberFormatException e)
            {
                throw new DirectEntitlementParserException(e);
            }
			catch (IOException e)
			{
                throw new DirectEntitlementParserException(e);
			}
			catch (XmlPullParserException e)
			{
                throw new DirectEntitlementParserException(e);
			}
			finally
			{
				if ( inStream != null )
				{
					try 
					{
						inStream.close();
					}
					catch (Exception inEx){/*suppress*/}
				}
			}
        }
        return response;
    }
}
