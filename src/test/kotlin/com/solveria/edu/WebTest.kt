package com.solveria.edu

import android.content.Intent
import android.webkit.WebView
import com.solveria.edu.stubs.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WebTest : AppTestBase() {
    private fun open() = Robolectric.buildActivity(WebActivity::class.java).also { signIn() }.setup().get()
    private fun web(a: WebActivity) = shadowOf(views(a.window.decorView).filterIsInstance<WebView>().first())

    @Test
    fun handOffLoadsTheOneTimePageSchoolLinksStayOthersGoOutAndOnlyHttpDownloads() {
        val a = open()
        waitUntil { web(a).lastLoadedUrl != null }
        assertTrue(web(a).lastLoadedUrl.startsWith(ApiClient.getWebBase() + "/web/open?code="))
        val view = views(a.window.decorView).filterIsInstance<WebView>().first()
        @Suppress("DEPRECATION")
        assertFalse(web(a).webViewClient.shouldOverrideUrlLoading(view, ApiClient.getWebBase() + "/web/open?code=x"))
        @Suppress("DEPRECATION")
        assertTrue(web(a).webViewClient.shouldOverrideUrlLoading(view, "https://www.example.org/"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        web(a).downloadListener.onDownloadStart("ftp://files.example/a.pdf", "", "", "application/pdf", 0)
        assertEquals("This file can't be downloaded in the app.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedHandOffShowsWhyAndReloadRetries() {
        signIn()
        server.stop()
        val a = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        waitUntil { texts(a).any { it.startsWith("Could not open the modules. Could not reach the server.") } }
        server.start()
        click(a, "Reload")
        waitUntil { web(a).lastLoadedUrl != null }
    }
}
