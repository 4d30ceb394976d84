package com.solveria.edu

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.solveria.edu.stubs.SchoolServer
import com.solveria.edu.stubs.views
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in server for each test and points ApiClient at it; no one is signed in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: SchoolServer
    val context: android.content.Context get() = RuntimeEnvironment.getApplication()
    val session: Session get() = Session.get(context)

    @Before
    fun startServer() {
        server = SchoolServer().start()
        ApiClient.baseUrl = server.baseUrl
        session.clear()
    }

    @After
    fun stopServer() = server.stop()

    fun signIn() {
        val r = ApiClient.login(server.schoolCode, server.users[0].email, server.users[0].password, "Test phone")
        session.save(server.schoolCode, r.token, r.schoolName, r.userName, r.role, r.expiresAt)
    }

    /** Runs the main looper until [done]. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun texts(a: Activity) = views(a.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    fun click(a: Activity, text: String) = views(a.window.decorView).first { it is TextView && it.text.toString() == text }.performClick()
}
