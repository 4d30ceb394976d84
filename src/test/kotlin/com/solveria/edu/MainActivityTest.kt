package com.solveria.edu

import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertTrue
import org.junit.Test
import com.solveria.edu.stubs.views
import org.robolectric.Robolectric

class MainActivityTest : AppTestBase() {

    @Test
    fun homeShowsSchoolUserAndThemedButtons() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(activity).containsAll(listOf(server.schoolName, "Asha Rao  ·  Teacher", "Mark attendance", "All modules", "Sync now", "Sign out")))
        assertTrue(views(activity.window.decorView).any { it is MaterialButton })
    }
}
