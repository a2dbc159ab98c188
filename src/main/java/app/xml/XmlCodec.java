package app.xml;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * Pairs parsing an XmlPullParser into a T with serializing a value back to XML.
 */
public interface XmlCodec<T> {

    T parse(XmlPullParser parser);

    XmlStringBuilder serialize(Object value);
}
