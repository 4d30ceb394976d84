package com.solveria.edu

import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solveria.edu.stubs.SchoolServer
import com.solveria.edu.stubs.views
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AttendanceTest : AppTestBase() {
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private val store get() = AttendanceStore(context)

    /** Signs in and opens the register of class 5 A, whose roster takes two pages. */
    private fun register() = Robolectric.buildActivity(AttendanceActivity::class.java).also { signIn() }.setup().get().apply {
        fun pickFirst() = (ShadowDialog.getLatestDialog() as AlertDialog).listView.run { adapter.count > 0 && performItemClick(null, 0, 0) }
        waitUntil { click(this, "Choose class"); pickFirst() }
        pickFirst()
        waitUntil { groups(this).size == 16 }
    }

    private fun groups(a: AttendanceActivity) = views(a.window.decorView).filterIsInstance<RadioGroup>()

    private fun saveAndWaitFor(a: AttendanceActivity, message: String) = click(a, "Save").also { waitUntil { ShadowToast.getTextOfLatestToast() == message } }

    @Test
    fun savingOnlineStoresEveryPageAndPreselectsItOnReopen() {
        val a = register()
        groups(a)[15].check(2)
        saveAndWaitFor(a, "Attendance saved.")
        assertEquals(16, server.saved.size)
        assertEquals("absent", server.saved[today to 1016]!!.status)
        assertEquals(2, groups(register())[15].checkedRadioButtonId)
    }

    @Test
    fun offlineRegisterIsQueuedAndSyncUploadsIt() {
        val a = register()
        server.stop()
        saveAndWaitFor(a, "Saved on this phone. It will sync when you are online.")
        assertEquals(1, store.pendingCount("demo"))
        server.start()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(home).contains("1 register waiting to sync. They are safe on this phone."))
        click(home, "Sync now")
        waitUntil { store.pendingCount("demo") == 0 }
        assertEquals(16, server.saved.size)
    }

    @Test
    fun aMarkChangedOnTheServerSinceShowsTheConflictAndReloads() {
        val a = register()
        server.saved[today to 1001] = SchoolServer.Saved("late", "", System.currentTimeMillis() / 1000 + 5)
        click(a, "Save")
        waitUntil { groups(a)[0].checkedRadioButtonId == 3 }
        val shown = views(ShadowDialog.getLatestDialog().window!!.decorView).joinToString { (it as? TextView)?.text ?: "" }
        assertTrue("Attendance changed on the server" in shown && "Aarav Khan" in shown)
        assertEquals(null, server.saved[today to 1002])
    }

    @Test
    fun queueKeepsItsOrderAndAFailedRegister() {
        val mark = ApiClient.Mark(1001, "late", "bus", "2026-01-01T08:00:00Z")
        store.enqueue("demo", "b1", "2026-01-01", 5, 51, listOf(mark))
        store.enqueue("other", "b2", "2026-01-01", 5, 51, listOf(mark))
        store.enqueue("demo", "b3", "2026-01-02", 6, null, listOf(mark))
        store.markFailed("b1", "Server error")
        val pending = store.pending("demo")
        assertEquals(listOf("b1", "b3"), pending.map { it.batchId })
        assertEquals(listOf(mark), store.toMarks(pending[0].records))
        assertEquals(null, pending[1].sectionId)
        store.remove("b1")
        assertEquals(1, store.pendingCount("demo"))
    }
}
