package com.solveria.edu

import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.solveria.edu.stubs.views
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginTest : AppTestBase() {
    private fun submit(vararg fields: String) = Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
        listOf(R.id.inputSchool, R.id.inputEmail, R.id.inputPassword).forEachIndexed { i, id ->
            findViewById<EditText>(id)!!.setText(fields[i])
        }
        findViewById<TextView>(R.id.btnLogin)!!.performClick()
    }

    @Test
    fun signingInOpensThemedHomeAndSigningOutRevokesTheToken() {
        val login = submit(server.schoolCode, server.users[0].email, server.users[0].password)
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val token = session.token
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(home).containsAll(listOf(server.schoolName, "Asha Rao  ·  Teacher", "Mark attendance", "All modules", "Sync now")))
        assertTrue(views(home.window.decorView).any { it is MaterialButton })
        click(home, "Sign out")
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.button1)!!.performClick()
        waitUntil { home.isFinishing }
        assertEquals("", session.school)
        assertEquals("unauthorized", assertThrows(ApiClient.ApiException::class.java) { ApiClient.me(server.schoolCode, token) }.code)
    }

    @Test
    fun blankFieldAndWrongPasswordShowTheirMessages() {
        val blank = submit(server.schoolCode, " ", "x")
        assertEquals("Enter your school code, email and password.", blank.findViewById<TextView>(R.id.error)!!.text)
        val wrong = submit(server.schoolCode, server.users[0].email, "wrong")
        waitUntil { wrong.findViewById<TextView>(R.id.btnLogin)!!.isEnabled }
        assertEquals("Wrong email or password.", wrong.findViewById<TextView>(R.id.error)!!.text)
    }

    @Test
    fun sessionExpiresAMinuteEarlyAndClearTokenKeepsTheSchool() {
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val expiries = listOf(50_000, 90_000).map { iso.format(Date(System.currentTimeMillis() + it)) } + "tomorrow"
        assertEquals(listOf(false, true, true), expiries.map { session.save("demo", "t", "S", "U", "teacher", it); session.isSignedIn })
        session.clearToken()
        assertFalse(session.isSignedIn)
        assertEquals("demo", session.school)
    }
}
