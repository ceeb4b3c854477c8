/*
 * Exercises the Resolution value type nested in AndroidCaptureManager under Robolectric. It writes
 * an array to XML with the platform serializer and reads it back with a pull parser, reads a
 * single element, and checks that a wrongly named start tag is refused. It also checks the gcd,
 * aspect ratio and compare helpers.
 */
package com.beldanix.onsight.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.beldanix.onsight.core.AndroidCaptureManager.Resolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class ResolutionTest {

    /**
     * The returned parser sits before its first event, so each caller decides how far to advance
     * before handing it to fromXml.
     */
    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    @Test
    public void oneAndAnArrayRoundTripThroughXml() throws Exception {
        StringWriter out = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out);
        serializer.startTag(null, "list");
        // The array holds a null between two real entries, and reading back yields only the two
        // real entries, in their original order.
        Resolution.toXml(serializer, new Resolution[] { new Resolution(1920, 1080), null, new Resolution(640, 480) });
        serializer.endTag(null, "list");
        serializer.flush();

        XmlPullParser parser = parser(out.toString());
        parser.next(); // <list>
        // The second argument is the number of entries to expect, here 2, which matches the
        // non-null entries written above.
        Resolution[] read = Resolution.fromXml(parser, 2);
        assertEquals(2, read.length);
        assertTrue(read[0].compare(new Resolution(1920, 1080)));
        assertTrue(read[1].compare(new Resolution(640, 480)));

        // The instance form reads the Width and Height attributes and tolerates a nested child
        // element; toString joins them with an x, so 1280 and 720 give "1280x720".
        Resolution one = new Resolution(0, 0).fromXml(parser("<resolution Width=\"1280\" Height=\"720\"><child/></resolution>"));
        assertEquals("1280x720", one.toString());
    }

    @Test(expected = IllegalStateException.class)
    public void aWrongStartTagIsRefused() throws Exception {
        // A first start tag other than resolution makes fromXml throw IllegalStateException
        // instead of reading its attributes.
        new Resolution(0, 0).fromXml(parser("<size Width=\"1\" Height=\"1\"/>"));
    }

    @Test
    public void gcdAspectAndCompare() {
        // 1920 = 16 × 120 and 1080 = 9 × 120, so the instance gcd is 120; the static form returns
        // the first argument when the second is zero.
        assertEquals(120, new Resolution(1920, 1080).gcd());
        assertEquals(7, Resolution.gcd(7, 0));
        // 1280 / 720 reduces to 16 / 9. A zero height gives float division an infinite result
        // rather than throwing.
        assertEquals(16f / 9f, new Resolution(1280, 720).aspectRatio(), 1e-6);
        assertTrue(Float.isInfinite(new Resolution(1, 0).aspectRatio()));
        // compare returns false for null and is order-sensitive, so 1x2 does not match 2x1.
        assertFalse(new Resolution(1, 2).compare(null));
        assertFalse(new Resolution(1, 2).compare(new Resolution(2, 1)));
    }
}
