package com.seldetor.core.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CAMNameObjectTest {

    @Test
    public void nameEqualsTheStringAndTheNameObjectOfTheSameName() {
        CAMNameObject widget = new CAMNameObject("Widget");

        // Page matches widgets and Document flags FreeText by comparing with a plain String.
        assertTrue(widget.equals("Widget"));
        assertFalse(widget.equals("Link"));
        assertTrue(widget.equals(new CAMNameObject("Widget")));
        assertFalse(widget.equals(new CAMNameObject("FreeText")));
        assertEquals(new CAMNameObject("Widget").hashCode(), widget.hashCode());
    }

    @Test
    public void utf16StreamTextHasNoByteOrderMark() {
        // XFA datasets and script streams are read this way; a kept mark breaks the XML prolog.
        CAMStreamObject stream = new CAMStreamObject();
        stream.setData(new byte[] { (byte) 0xFE, (byte) 0xFF, 0, '<', 0, 'a', 0, '>' });
        assertEquals("<a>", stream.getDataAsString());
    }
}
