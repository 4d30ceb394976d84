package com.solveria.edu

import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTestBase() {

    @Test
    fun homeShowsSchoolUserAndThemedButtons() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = texts(activity.window.decorView)
        assertTrue(texts.contains(server.schoolName))
        assertTrue(texts.contains("Asha Rao  ·  Teacher"))
        assertTrue(texts.containsAll(listOf("Mark attendance", "All modules", "Sync now", "Sign out")))
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue((0 until root.childCount).any { root.getChildAt(it) is MaterialButton })
    }

    @Test
    fun withoutSessionOpensSignIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ComponentName(activity, LoginActivity::class.java), shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }

    companion object {
        fun texts(v: View): List<String> = when (v) {
            is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
