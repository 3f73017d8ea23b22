package com.garsavex.helpers;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsavex.AppState;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Contains basic utilities for manipulating strings.
 */
public class StringUtils {

    public static final String ELLIPSIS = "\u2026";

    public static final String DECIMAL_FORMAT_SINGLE_DECIMAL = "#,##0.#";
    public static final String DECIMAL_FORMAT_INTEGER = "#";

    /**
     * Transform the first character of a string into upper case.
     * @param text  the string to transform
     * @return the transformed string
     */
    public static String capitalize(final String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        StringBuilder builder = new StringBuilder(text);
        builder.setCharAt(0, Character.toTitleCase(builder.charAt(0)));

        return builder.toString();
    }

    public static String toTitleCase(final String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        String[] words = text.split(" ");
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String word : words) {
            if (!first) {
                builder.append(" ");
            }

            // consecutive spaces produce empty words
            if (!word.isEmpty()) {
                builder.append(Character.toTitleCase(word.charAt(0)));
                builder.append(word.substring(1, word.length()));
            }

            first = false;
        }

        return builder.toString();
    }

    /**
     * Determine if a {@link String} is an empty string (null or blank after trimming)
     * @return {@code true} if the string is empty, {@code false} otherwise
     */
    public static boolean isEmptyString(final String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Digest the provided string with the specified algorithm.
     *
     * @param input the string to digest / hash
     * @param algorithm the hashing algorithm to use. See {@link MessageDigest} for available algorithms.
     * @return the digested string
     *
     * @throws NoSuchAlgorithmException if the specified algorithm is invalid / unsupported.
     */
    public static String digest(final String input, final String algorithm) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        byte[] digest = messageDigest.digest(input.getBytes());

        BigInteger bigInt = new BigInteger(1,digest);
        // The hex form of an unsigned BigInteger drops leading zero bytes, so the result is padded
        // back to two characters per digest byte.
        StringBuilder digestedInput = new StringBuilder(bigInt.toString(16));

        // zero-fill our string of digested content
        while( digestedInput.length() < digest.length * 2) {
            digestedInput.insert(0, "0");
        }

        return digestedInput.toString();
    }

    public static String sha256_base64(final String unencryptedText) throws NoSuchAlgorithmException {
        final MessageDigest digest;
        digest = MessageDigest.getInstance("SHA256");
        final byte[] hashbytes = digest.digest(unencryptedText.getBytes());
        String stringHash = Base64.encode(hashbytes);

        return stringHash;
    }

    public static String join(Iterable<?> iterable, String separator) {
        if (separator.length() == 1)
            return join(iterable, separator.charAt(0));

        Iterator<?> iterator = iterable.iterator();
        StringBuilder result = new StringBuilder();

        if (iterator.hasNext()) {
            if (separator.isEmpty())
                while (iterator.hasNext())
                    result.append(iterator.next());
            else {
                result.append(iterator.next());
                while (iterator.hasNext())
                    result.append(separator).append(iterator.next());
            }
        }

        return result.toString();
    }

    public static String join(Iterable<?> iterable, char separator) {
        Iterator<?> iterator = iterable.iterator();
        StringBuilder result = new StringBuilder();

        if (iterator.hasNext()) {
            result.append(iterator.next());
            while (iterator.hasNext())
                result.append(separator).append(iterator.next());
        }

        return result.toString();
    }

    public static String join(Object[] array, String separator) {
        if (separator.length() == 1)
            return join(array, separator.charAt(0));

        StringBuilder result = new StringBuilder();

        if (array.length > 0) {
            if (separator.isEmpty())
                for (Object element : array)
                    result.append(element);
            else {
                result.append(array[0]);
                int count = array.length;
                for (int i = 1; i < count; ++i)
                    result.append(separator).append(array[i]);
            }
        }

        return result.toString();
    }

    public static String join(Object[] array, char separator) {
        StringBuilder result = new StringBuilder();

        if (array.length > 0) {
            result.append(array[0]);
            int count = array.length;
            for (int i = 1; i < count; ++i)
                result.append(separator).append(array[i]);
        }

        return result.toString();
    }

    public static String join(int[] array, char separator) {
        StringBuilder result = new StringBuilder();

        if (array.length > 0) {
            result.append(array[0]);
            int count = array.length;
            for (int i = 1; i < count; ++i)
                result.append(separator).append(array[i]);
        }

        return result.toString();
    }

    public static String[] split(String string, char delimiter) {
        int stringLength = string.length();

        // count delimiters
        int delimiterCount = 0;
        for (int i = 0; i < stringLength; ++i)
            if (string.charAt(i) == delimiter)
                ++delimiterCount;

        if (delimiterCount == 0)
            return new String[] { string };

        // A single delimiter at index 0 yields the empty head and the rest; any other single
        // delimiter goes through the general loop below.
        if (delimiterCount == 1 && string.charAt(0) == delimiter)
            return new String[] { "", string.substring(1, stringLength) };

        // There are always delimiterCount + 1 entries, including empty ones, so "a,,b" gives ["a",
        // "", "b"] and "a," gives ["a", ""].
        String[] result = new String[delimiterCount + 1];

        int entryIndex = 0;
        int lastDelimiterIndex = -1;
        for (int i = 0; i < stringLength; ++i) {
            if (string.charAt(i) == delimiter) {
                result[entryIndex++] = string.substring(lastDelimiterIndex + 1, i);

                // A delimiter in the last position closes the final entry as an empty string,
                // since the else branch below never runs for it.
                if (i == stringLength - 1)
                    result[entryIndex++] = "";

                lastDelimiterIndex = i;
            }
            else if (i == stringLength - 1)
                result[entryIndex] = string.substring(lastDelimiterIndex + 1, i + 1);
        }

        return result;
    }

    /**
     * Parse a integer from a <code>String</code>
     *
     * @param value         the <code>String</code> from which should be parsed the integer
     * @param defaultValue  the default value
     * @return              the parsed integer value, or the provided default value, if the provided <code>String</code>
     *                      couldn't be parsed
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        }
        catch(NumberFormatException exception) {
            return defaultValue;
        }
    }

    public static String getUrlParameterByName(String url, String parameterName) {
        if (TextUtils.isEmpty(url)) {
            TwLog.v(StringUtils.class, "Empty Url passed!");
            return "";
        }

        if (TextUtils.isEmpty(parameterName)) {
            TwLog.v(StringUtils.class, "Empty parameter name passed!");
            return "";
        }

        Uri uri = Uri.parse(url);

        return uri.getQueryParameter(parameterName);
    }

    public static String replaceTourLaunchedFromPlaceholder(String originalUrl, String value) {
        return replaceUrlPlaceholder(originalUrl, "TWTOURSOURCE", value);
    }

    public static String replaceUrlPlaceholder(String originalUrl, String placeholder, String value) {

        if (value == null) {
            value = "";
        }

        try {
            // Only the value is URL-encoded as UTF-8; every occurrence of the placeholder is
            // replaced and the URL itself is left as given.
            return originalUrl.replace(placeholder, URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException uEx) {
            TwLog.e(ActivityHelper.class, "Unable to url encode parameter: " + value, uEx);
        }

        return originalUrl;
    }

    /**
     *
     * @param dateTimeString  A string representing a date/timme.
     * @param format          The SimpleDateFormat that can parse the supplied date string
     * @param targetTimeUnit  TimeUnit to convert the time milliseconds to ex. TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.SECONDS, etc
     * @return a time in target unit representing the dateTimeString
     * @throws ParseException If the supplied dateTimeString cannot be parsed with the given format
     */
    public static long getTimeFromDateString(final String dateTimeString, final String format, TimeUnit targetTimeUnit) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        // Parsing uses the default time zone of SimpleDateFormat unless the format contains a zone
        // field.
        Date date = sdf.parse(dateTimeString); //throws parse exception
        long timeDiff = date.getTime();
        // convert truncates, so a result in days is the whole number of days since the epoch.
        return targetTimeUnit.convert(timeDiff, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns human readable string of the file size in the format specified.
     *
     * @param size size expressed in byte
     * @param decimalPattern pattern to format the unit
     * @return Human readable string describing the size.
     */
    public static String getReadableFileSize(long size, String decimalPattern) {

        // Zero and negative sizes return "0" without a unit, which also keeps log10 away from
        // non-positive input.
        if (size <= 0) {
            return "0";
        }

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The unit index is floor(log base 1024 of size); 1536 bytes gives index 1 and 1536 / 1024
        // = 1.5, shown as "1.5 KB". Sizes of 1024^5 and above produce index 5 and run past the
        // units array.
        int unitNumber = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat decimalFormat = new DecimalFormat(decimalPattern);
        return decimalFormat.format(size / Math.pow(1024, unitNumber)) + " " + units[unitNumber];
    }

    /**
     * Returns human readable string of the file size, the decimal part of the unit is formatted with a single decimal
     * (eg: 1.2 MB).
     *
     * @param size size to be format
     * @return Human readable string describing the size.
     */
    public static String getReadableFileSize(long size) {
        return getReadableFileSize(size, DECIMAL_FORMAT_SINGLE_DECIMAL);
    }

    public static String ellipsizeText(String text, int LengthLimit, boolean wordBreak) {
        if (text.length() > LengthLimit) {
            if (wordBreak) {
                StringBuilder builder = new StringBuilder();
                String[] splits = split(text, ' ');
                int splitsLenth = splits.length;
                for (int i = 0; i < splitsLenth; ++i) {
                    // The separating space is added only while there is room for it, so the check
                    // below compares against the length including that space.
                    if (i > 0 && builder.length() + 1 < LengthLimit)
                        builder.append(' ');

                    String split = splits[i];
                    // Words are taken whole; the first word that would reach the limit stops the
                    // loop, so the result before the ellipsis is always shorter than LengthLimit.
                    if (builder.length() + split.length() < LengthLimit)
                        builder.append(split);
                    else
                        break;
                }

                // Trimming removes a trailing space left by a word that did not fit.
                return builder.toString().trim().concat(ELLIPSIS);
            } else {
                // Text that already ends with the ellipsis is returned unchanged even when it is
                // over the limit.
                return text.endsWith(ELLIPSIS)
                        ? text
                        : text.subSequence(0, LengthLimit).toString().concat(ELLIPSIS);
            }
        }

        return text;
    }

    /**
     * Returns an logcat friendly formatted string of the provided bundle (key=value)
     *
     * @param bundle the bundle to make stringify-able
     *
     * @return logcat friendly formatted string (key=value)
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder bundleAsString = new StringBuilder();
        for (String key : bundle.keySet()) {
            bundleAsString.append('[')
                          .append(key)
                          .append('=')
                          .append(bundle.get(key))
                          .append(']')
                          .append('\n');
        }

        return bundleAsString.toString();
    }

    /**
     * Returns the time the provided milliseconds describe as string in the following format: HH:mm:ss
     *
     * @param millisTotal the duration in milliseconds
     * @return the time for the provided milliseconds formatted as HH:mm:ss
     */
    public static String getTimeString(long millisTotal) {
        // Minutes and seconds are the remainders after whole hours and minutes; the hour field is
        // not capped, so 90,061,000 ms gives "25:01:01".
        return String.format(Locale.ENGLISH,
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millisTotal),
                TimeUnit.MILLISECONDS.toMinutes(millisTotal) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisTotal)),
                TimeUnit.MILLISECONDS.toSeconds(millisTotal) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisTotal)));
    }

    /**
     * Repeat a string for the given number of times.
     */
    public static String repeat(String str, int times)
    {
        // A string of `times` NUL characters is built and each NUL replaced by str, so
        // repeat("ab", 3) gives "ababab". This also replaces any NUL inside str, and a negative
        // count throws.
        String ret = new String(new char[times]);
        return ret.replace("\0", str);
    }

    /**
     * A very simple, non-expansive, html stripper.
     * Removes everything that has the following pattern: &lt;[^>]*&gt;
     */
    public static String stripSimpleHtml(String htmlStr) {
        final int sourceLength = htmlStr.length();
        if (sourceLength == 0) return "";
        // The output can never be longer than the input, so one buffer of the source length is
        // enough.
        char[] output = new char[sourceLength];
        int t = 0;
        boolean stuff = false;

        for (int i = 0; i < sourceLength; i++) {
            char cur = htmlStr.charAt(i);
            // Tags do not nest: the first '>' ends stripping, and a stray '>' outside a tag is
            // dropped as well. An unclosed '<' removes the rest of the text.
            if (cur == '<') {
                stuff = true;
            } else if (cur == '>') {
                stuff = false;
            } else if (!stuff) {
                output[t++] = cur;
            }
        }

        return new String(output, 0, t);
    }

    /**
     * Converts an enum's value into a sentence-case string.
     * For example: THIS_IS_AN_ENUM -> This is an enum
     *
     * @param value the enum to convert
     * @return the String value of the enum in sentence case
     */
    public static String enumToSentenceCase(Enum value) {
        String enumName = value.name().toLowerCase(Locale.US);
        // Lower-casing first means only the first letter of the whole name becomes upper case, not
        // every word.
        return capitalize(enumName).replace("_", " ");
    }

    /**
     * Converts a k-v parameter string like "value=10&maxValue=50" into a map.
     *
     * @param parameters parameters in k=v& string format.
     * @return the mapped result of the params.
     */
    public static Map<String, String> queryToParameters(String parameters) {
        Map<String, String> parameterMap = new HashMap<String, String>();

        if (parameters != null) {
            String[] kvPairs = StringUtils.split(parameters, '&');
            for (String pair : kvPairs) {
                String[] kv = StringUtils.split(pair, '=');
                // Pairs without exactly one '=' are skipped, so "a=1=2" and "flag" do not appear
                // in the map. Values are not URL-decoded, and a repeated key keeps the last value.
                if (kv.length == 2) {
                    parameterMap.put(kv[0], kv[1]);
                }
            }
        }

        return parameterMap;
    }

    public static Bundle stringMaptoStringBundle(Map<String, String> parameterMap) {
        Bundle parametersBundle = new Bundle();

        if (parameterMap != null) {
            for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                parametersBundle.putString(entry.getKey(), entry.getValue());
            }
        }

        return parametersBundle;
    }

    public static String toHtmlList(Iterable<?> iterable, boolean ordered) {
        StringBuilder htmlList = new StringBuilder(ordered ? "<ol>" : "<ul>");

        for (Object o : iterable) {
            htmlList.append("<li>");
            htmlList.append(o);
            htmlList.append("</li>");
        }

        return htmlList.append(ordered ? "</ol>" : "</ul>").toString();
    }

    public static String toHtmlList(Object[] array, boolean ordered) {
        StringBuilder htmlList = new StringBuilder(ordered ? "<ol>" : "<ul>");

        for (Object o : array) {
            htmlList.append("<li>");
            htmlList.append(o);
            htmlList.append("</li>");
        }

        return htmlList.append(ordered ? "</ol>" : "</ul>").toString();
    }

    public static String transliterate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return text;
        }
        // Lower-casing uses the default locale, so the keys of the transliteration map must match
        // lower-cased text in that locale.
        text = text.toLowerCase();
        Map<String, String> transliterations = AppState.getInstance().getServerConfig().getStringTransliterations();
        for (Map.Entry<String, String> entry : transliterations.entrySet()) {
            // Keys from the server config are used as regular expressions, and replacements run in
            // the map's iteration order, so one replacement can change the result of another.
            text = text.replaceAll(entry.getKey(), entry.getValue());
        }
        return text;
    }

    public static boolean isInteger(String s) {
        int length = s.length();
        if (length == 0) {
            return false;
        }

        int start = 0;
        char c = s.charAt(start);
        if (c == '+' || c == '-') {
            start++;
        }

        for (int i = start; i < length; i++) {
            c = s.charAt(i);
            // a leading zero is only allowed for the number zero itself
            boolean leadingZero = i == start && length - start > 1 && c == '0';

            if (leadingZero || !Character.isDigit(c)) {
                return false;
            }
        }
        return start < length;
    }

    public static String prettifyXml(String xml) {
        // initialize XML Transformer
        Transformer transformer;
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException tcEx) {
            TwLog.e(StringUtils.class, "Error obtaining XML Transformer!", tcEx);
            return "";
        }

        // set stylesheet transformation parameters
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This indent amount is an extension property of the Apache/Xalan-based transformer;
        // without it indentation may be zero spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        // declare a variable to hold the transformation output
        StreamResult transformationOutput = new StreamResult(new StringWriter());

        // transform XML using the previously prepared transformer
        try {
            StreamSource prettified = new StreamSource(new StringReader(xml));
            transformer.transform(prettified, transformationOutput);
        } catch (TransformerException tEx) {
            TwLog.e(StringUtils.class, "Error transforming XML!", tEx);
            return "";
        }

        return transformationOutput.getWriter().toString();
    }

    public static String emptyIfNull(String str){
        if(str == null) return "";
        return str;
    }
}
