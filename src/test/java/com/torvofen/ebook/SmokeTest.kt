package com.torvofen.ebook

import com.torvofen.ebook.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun launches() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(a.findViewById<android.view.View>(R.id.container) != null)
    }
}
