/*
 * Stamp names read from a PDF map to Stamp values: a leading '#' is skipped, and any name without
 * an exact match gives Custom.
 */
package com.seldetor.model.annotation;

import static org.junit.Assert.assertEquals;

import com.seldetor.model.annotation.FactoryRubberStamp.Stamp;

import org.junit.Test;

public class FactoryRubberStampTest {

    @Test
    public void stampNameFromPdfMapsToItsStampAndUnknownNamesAreCustom() {
        assertEquals(Stamp.SBDraft, FactoryRubberStamp.getRubberStamp("SBDraft"));
        assertEquals(Stamp.DApproved, FactoryRubberStamp.getRubberStamp("#DApproved"));
        assertEquals(Stamp.Custom, FactoryRubberStamp.getRubberStamp("Approved"));
    }
}
