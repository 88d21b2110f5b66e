/*
 * Helpers for pull parsing that check the parser is on an expected start or end tag, read an
 * element's text, convert that text to numbers with 0 as the fallback, and skip whole subtrees.
 * readText expects the parser on the start tag and leaves it on the matching end tag. Checked
 * parser exceptions escape readText and the numeric readers without being declared, through
 * sneakyThrow.
 */
package app.marshalling;

import java.io.IOException;

import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlReaderKt {
    /**
     * Consumes the current element and all its children, leaving the parser on its matching end
     * tag.
     */
    public static final void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("A Start tag is expected (Row " + parser.getLineNumber() + ", Column " + parser.getColumnNumber() + ")");
        }
        // depth counts open elements and starts at 1 for the current one. For example, with
        // <a><b/></a> the events are START b (2), END b (1), END a (0), and the loop stops on
        // </a>. Text events are ignored.
        int depth = 1;

        while(depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    ++depth;
                    break;
                case XmlPullParser.END_TAG:
                    --depth;
            }
        }
    }

    public static final void requireStart(XmlPullParser parser, String tag) throws XmlPullParserException {
        // A null tag accepts any element name.
        if (XmlPullParser.START_TAG != parser.getEventType() || tag != null && !tag.equals(parser.getName())) {
            throw new XmlPullParserException("A Start tag '" + tag + "' is expected (Row " + parser.getLineNumber() + ", Column " + parser.getColumnNumber() + ")");
        }
    }

    public static final void requireEnd(XmlPullParser parser, String tag) throws XmlPullParserException {
        if (XmlPullParser.END_TAG != parser.getEventType() || tag != null && !tag.equals(parser.getName())) {
            throw new XmlPullParserException("An End tag '" + tag + "' is expected (Row " + parser.getLineNumber() + ", Column " + parser.getColumnNumber() + ")");
        }
    }

    public static final String readText(XmlPullParser parser, String tag) {
        try {
            String text;

            requireStart(parser, tag);
            // For <n>42</n>, next yields TEXT "42" and nextTag moves onto </n>. For <n/>, next
            // lands straight on the end tag and the text is "". A child element inside makes
            // requireEnd throw.
            if (parser.next() == XmlPullParser.TEXT) {
                text = parser.getText();
                parser.nextTag();
            } else {
                text = "";
            }
            requireEnd(parser, tag);
            return text;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final int readInt(XmlPullParser parser, String tag) {
        String s = readText(parser, tag);
        // Empty or non-numeric text, such as "12a", gives 0, the same as a real 0.
        Integer result = StringsKt.toIntOrNull(s);
        return result != null ? result : 0;
    }

    public static final long readLong(XmlPullParser parser, String tag) {
        String s = readText(parser, tag);
        Long result = StringsKt.toLongOrNull(s);
        return result != null ? result : 0;
    }

    public static final double readDouble(XmlPullParser parser, String tag) {
        String s = readText(parser, tag);
        Double result = StringsKt.toDoubleOrNull(s);
        // 0f widens to 0.0.
        return result != null ? result : 0f;
    }

    // Rethrows checked parser exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception be thrown without a throws clause. The
        // method never returns normally.
        throw (T) thrown;
    }
}
