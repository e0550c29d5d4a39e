package com.torvofen.ebook

import android.os.Looper
import com.torvofen.ebook.api.Api
import com.torvofen.ebook.api.downloadBook
import com.torvofen.ebook.api.fetchCaptcha
import com.torvofen.ebook.api.login
import com.torvofen.ebook.lib.Library
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** Starts the stand-in server for each test; App has already been created by Robolectric. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StubServer

    @Before fun startServer() {
        server = StubServer.start()
        Library.clear()
    }

    @After fun stopServer() = server.stop()

    /** Runs what is due on the main looper, as the device's main thread would. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [cond] holds. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return
            Thread.sleep(20)
        }
        assertTrue("timed out: $what", cond())
    }

    fun login() = runBlocking {
        Api.fetchCaptcha()
        assertNull(Api.login(StubServer.USER, StubServer.PASSWORD, server.lastCaptcha()))
    }

    fun download(id: Int, fmt: String, title: String) = runBlocking {
        val dest = Library.fileOf(id, fmt)
        Api.downloadBook(id, fmt, dest) { _, _ -> }
        Library.put(Library.LocalBook(id, title, "", "", fmt, dest.length(), System.currentTimeMillis()))
    }
}
