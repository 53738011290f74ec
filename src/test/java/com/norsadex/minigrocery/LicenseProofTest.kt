/*
 * Pins LicenseProof's time rules to fixed millisecond values.
 */
package com.norsadex.minigrocery

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseProofTest {
    private val issued = 1_800_000_000_000L
    private val day = 86_400_000L

    @Test fun offlineWindowAndIssueTimeBoundTheLicence() {
        // The third argument may be at most seven days past issue and must exceed the first, and
        // the first may precede issue by 120_000 ms but no more.
        assertTrue(LicenseProof.allowed(issued + day, issued, issued + 7 * day, issued + 30 * day))
        assertFalse(LicenseProof.allowed(issued + day, issued, issued + 7 * day + 1, issued + 30 * day))
        assertFalse(LicenseProof.allowed(issued + 7 * day, issued, issued + 7 * day, issued + 30 * day))
        assertTrue(LicenseProof.allowed(issued - 120_000, issued, issued + day, issued + 30 * day))
        assertFalse(LicenseProof.allowed(issued - 120_001, issued, issued + day, issued + 30 * day))
    }

    @Test fun wallClockTurnedBackWithoutAnAnchorIsNotTrusted() {
        // With zero last arguments, a clock over 120_000 ms before issue gives Long.MAX_VALUE and
        // a nearer one gives issue time; otherwise the anchor plus the fourth argument is used,
        // and a negative fourth gives Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, LicenseProof.trustedNow(issued - 120_001, issued, 0, 0))
        assertEquals(issued, LicenseProof.trustedNow(issued - 60_000, issued, 0, 0))
        assertEquals(issued + 5_000, LicenseProof.trustedNow(issued - day, issued, issued, 5_000))
        assertEquals(Long.MAX_VALUE, LicenseProof.trustedNow(issued, issued, issued, -1))
    }
}
