/*
 * Static helpers that turn TrackEvent fields into analytics strings: a purchase products string, a
 * page name and a byte-limited event context, plus amounts and currency codes parsed from store
 * price text. getPriceFromFormattedPrice depends on getCurrencyCodeFromFormattedPrice, which
 * strips the price down to its symbol and matches it against every available locale, falling back
 * to the app's configured locale. The orientation helpers copy network status and orientation from
 * a newer event onto a cached one.
 */
package issf.issfnews.android.analytics;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.common.base.Strings;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.SupportedOrientations;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class AnalyticsEventHelper {

    public static String getProductsString(TrackEvent event) {
        String products = null;
        // Only purchase start and complete events get a products string; every other event yields
        // null.
        if ( (!event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START))
                && (!event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))) {
            return null;
        }
        // Gives "type;id", for example "type;p1"; String.format prints a null field as "null".
        products = String.format(Locale.US, "%s;%s", new Object[] { event.purchaseType,
                event.productId });
        if (event.marketplace != null) {
            String marketplace = event.marketplace.toString();
            // A non-empty marketplace is joined with a dot, as in "type;p1.store".
            if (!Strings.isNullOrEmpty(marketplace)) {
                products = String.format(Locale.US, "%s.%s",
                        new Object[] { products, marketplace });
            }
        }
        // A completed purchase also appends units and price, for example "type;p1;1;11.99"; a null
        // price leaves the last field empty.
        if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
            products = String.format(Locale.US, "%s;%d;%s", new Object[] { products, Integer.valueOf(event.units),
                    Strings.nullToEmpty(event.price)
            });
        }
        return products;
    }

    public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
        // Micros are divided by one million, so "11990000" gives "11.99" and "5000000" gives "5",
        // because the pattern drops trailing zeros. The decimal separator follows the default
        // locale, and non-numeric text throws NumberFormatException.
        double price = Double.parseDouble(priceAmountMicros) / 1000000.0;
        // Set the desired precision. In this case we keep six digits after the decimal point.
        DecimalFormat df = new DecimalFormat("#.######");
        String formattedPrice = df.format(price);
        return formattedPrice;
    }

    private static Locale getLocaleOfFormattedPrice(String price)
    {
        Resources resources = MainApplication.getAppContext().getResources();
        Configuration config = resources.getConfiguration();
        Locale defaultLocale = config.locale;

        if( price != null)
        {
            // Removing digits, dots, commas, whitespace and '+' leaves the symbol, so "$ 11.99"
            // gives "$".
            String currencySymbol = price.replaceAll("[0-9.,\\s+]", "");
            Locale[] locales = NumberFormat.getAvailableLocales();
            for( Locale locale : locales)
            {
                // A locale matches if its currency symbol, as shown in that locale or in the
                // default locale, equals the stripped text. The first match in getAvailableLocales
                // order wins, so a symbol shared by several currencies resolves to whichever
                // locale comes first.
                if( NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale).equals(currencySymbol) ||
                    NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol().equals(currencySymbol))
                {
                    return locale;
                }
            }

            DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", price, defaultLocale.toString());
        }

        return defaultLocale;
    }

    public static String getCurrencyCodeFromFormattedPrice(String price)
    {
        Locale locale = getLocaleOfFormattedPrice(price);
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        Currency currency = format.getCurrency();
        return currency.getCurrencyCode();
    }

    public static String getPriceFromFormattedPrice(String price)
    {
        if (price == null) {
            return null;
        }
        // approximation - price would be something like "$ 11.99"
        price = price.trim();
        // The currency's fraction digits decide below whether the last separator is a decimal
        // point; Currency reports -1 when a currency has no fixed count.
        int fractionDigits = Currency.getInstance(getCurrencyCodeFromFormattedPrice(price)).getDefaultFractionDigits();
        String currencySymbol = price.replaceAll("[0-9.,\\s+]", ""); // the local currency symbol may not always be accurate.
        int firstIndexOfSymbol = price.indexOf(currencySymbol);
        // The number is the text after a leading symbol or before a trailing one, so "11,99 €"
        // gives "11,99".
        price = (firstIndexOfSymbol == 0) ? price.substring(currencySymbol.length()).trim() : price.substring(0, firstIndexOfSymbol).trim();
        // For example, "$ 11.99" gives "11.99", and "11,99 €" gives "11.99".
        // Only the last separator can be the decimal one, and only when the currency's fraction
        // digits follow it; every other separator groups digits and is dropped.
        int lastSeparator = Math.max(price.lastIndexOf(','), price.lastIndexOf('.'));
        // Tracing "1.234,56" in a two-digit currency: the last comma has two digits after it, so
        // the result is "1234.56". "1,234" in the same currency has three digits after the comma,
        // so every separator is dropped and the result is "1234".
        boolean hasDecimal = lastSeparator >= 0 && (fractionDigits < 0 || price.length() - lastSeparator - 1 == fractionDigits);
        price = hasDecimal ? price.substring(0, lastSeparator).replaceAll("[.,]", "") + "." + price.substring(lastSeparator + 1) : price.replaceAll("[.,]", "");

        return price;
    }

    public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations folioOrientation, AnalyticsOrientation currentOrientation)
    {
        // A single-orientation folio forces that orientation but keeps the flipped state, so
        // PORTRAIT_FLIPPED with a landscape-only folio gives LANDSCAPE_FLIPPED. Any other folio
        // setting keeps the current orientation.
        if( folioOrientation == SupportedOrientations.LANDSCAPE_ONLY)
        {
            currentOrientation = currentOrientation.isFlipped() ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
        }
        else if( folioOrientation == SupportedOrientations.PORTRAIT_ONLY)
        {
            currentOrientation = currentOrientation.isFlipped() ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT;
        }

        return currentOrientation;
    }

    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedEvent, TrackEvent currentEvent)
    {
        // Take the network status and orientation from the current event.
        cachedEvent.networkStatus = currentEvent.networkStatus;

        // Only the first event type decides whether the folio's supported orientations apply.
        if(TrackEventType.isFolioRelatedEvent(cachedEvent.eventTypes.get(0))) {
            cachedEvent.orientation = AnalyticsEventHelper.getOrientationForFolio(cachedEvent.folioSupportedOrientations, currentEvent.orientation);
        }
        else {
            cachedEvent.orientation = currentEvent.orientation;
        }
    }

    public static String getOmniturePageName(TrackEvent event)
    {
        // Builds "name | folio | stack", preferring the stack title over the stack ID; stack
        // details are added only when there is a folio name.
        String pageName = event.getName();
        if (!Strings.isNullOrEmpty(event.folioName)) {
            pageName += " | " + event.folioName;
            if(!Strings.isNullOrEmpty(event.stackTitle)) {
                pageName += " | " + event.stackTitle;
            }
            else if(!Strings.isNullOrEmpty(event.stackId)) {
                pageName += " | " + event.stackId;
            }
        }
        return pageName;
    }

    public static String getEventContext(TrackEvent event)
    {
        String pageContext = null;
        // Same shape as the page name, but it uses the short event name and cuts each part to a
        // UTF-8 byte budget (10, 27, 25, 3 and 25). The result is null when the short name is
        // empty.
        String name = event.eventTypes.get(0).getShortEventName();
        if( name != null && name.length() > 0)
        {
            pageContext = trim(name, 10);
            if (!Strings.isNullOrEmpty(event.folioName))
            {
                pageContext += " | " + trim(event.folioName, 27);
                boolean allSet = true;
                if(!Strings.isNullOrEmpty(event.stackTitle)) {
                    pageContext += " | " + trim(event.stackTitle, 25);
                }
                else if(!Strings.isNullOrEmpty(event.stackId)) {
                    pageContext += " | " + trim(event.stackId, 25);
                }
                else
                {
                    allSet = false;
                }
                // Screen and overlay parts are added only after a stack part, so a screen ID never
                // appears without its stack.
                if( allSet)
                {
                    if (!Strings.isNullOrEmpty(event.screenId)) {
                        pageContext +=  " | " + trim(event.screenId, 3);
                    }
                    if(!Strings.isNullOrEmpty(event.overlayName)) {
                        pageContext += " | " + trim(event.overlayName, 25);
                    }
                }
            }
        }

        return pageContext;
    }

    // Trims the string to the characters that fit in maxLength UTF-8 bytes.
    private static String trim(String original, int maxLength) {
        String result = "";


        try {
            // Reads UTF-8 lead bytes: a clear high bit means one byte, 110xxxxx two, 1110xxxx
            // three, anything else four. charCount counts the characters whose last byte fits
            // within maxLength. For "ééééé" (10 bytes) with maxLength 5, i goes 2, 4, 6, so "éé"
            // is kept.
            byte b[] = original.getBytes("UTF-8");
            int i = 0;
            int charCount = 0;
            if (b.length > maxLength) {
                do {
                    if ((b[i] & 0x80) == 0) {
                        i++;
                    } else if ((b[i] & 0xE0) == 0xC0) {
                        i += 2;
                    } else if ((b[i] & 0xF0) == 0xE0) {
                        i += 3;
                    } else {
                        i += 4;
                    }
                    if (i <= maxLength) {
                        charCount++;
                    }
                } while (i <= maxLength);
                result = original.substring(0, original.offsetByCodePoints(0, charCount));
            } else {
                result = original;
            }
        } catch (UnsupportedEncodingException e) {
        }

        return result;
    }

    public static boolean isPersistedData(int eventType) {
        // True only for a fixed set of seven type codes.
        return eventType == 2
            || eventType == 30
            || eventType == 18
            || eventType == 3
            || eventType == 33
            || eventType == 42
            || eventType == 25;
    }
}
