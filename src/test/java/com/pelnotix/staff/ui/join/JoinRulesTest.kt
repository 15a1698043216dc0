package com.pelnotix.staff.ui.join

import org.junit.Assert.assertEquals
import org.junit.Test

/** How a pasted join link or code becomes the code that is looked up. */
class JoinRulesTest {
    @Test fun joinCodeComesFromALinkOrATypedCode() {
        assertEquals("AbCd12345678", joinBizCode("https://x.example/join/AbCd12345678?ref=a#top"))
        assertEquals("ABCDEFGH2345", joinBizCode("  ABCD-EFGH-2345 "))
        assertEquals("ABCDEFGH2345", joinBizCode("x.example/join/ABCDEFGH2345/more"))
        assertEquals(null, joinBizCode("ABCDEFGH234"))
        assertEquals(null, joinBizCode("ABCDEFGH23456"))
        assertEquals(null, joinBizCode(null))
    }
}
