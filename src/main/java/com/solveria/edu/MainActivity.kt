/*
 * Home screen that sends the user to LoginActivity and finishes when Session reports no valid
 * sign-in; otherwise it builds its whole view tree in code. The layout shows the school and user
 * from Session, a warning banner whose text and visibility follow AttendanceStore's pending count
 * for the session's school, and buttons for attendance, web modules, sync and sign-out. Sync
 * uploads the queued registers in order on a background thread through ApiClient, then posts the
 * result to the main thread, where the banner is refreshed. Sign-out calls ApiClient.logout off
 * the main thread, then clears Session and returns to login.
 */
package com.solveria.edu

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton

/**
 * Home screen: school, user, the pending-sync notice and the main actions.
 * Sends the user to sign in first when there is no valid session.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Background threads in syncAll and confirmSignOut post their view and toast work through this
     * main-looper handler, because UI must be touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var store: AttendanceStore
    /**
     * Assigned only inside buildLayout, so refreshPending must not run before the layout is built.
     */
    private lateinit var syncBanner: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store is created before the sign-in check, so it exists even when the activity
        // finishes straight away.
        store = AttendanceStore(this)

        val session = Session.get(this)
        // Without a valid session the activity starts login and finishes; the return skips
        // building views, so syncBanner stays unassigned.
        if (!session.isSignedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        val layout = buildLayout(session)
        setContentView(layout)

        // Keeps the 20dp side and 24dp top and bottom padding set in buildLayout clear of the bars.
        padClearOfSystemBars(layout, dp(20), dp(24))

        refreshPending()
    }

    override fun onResume() {
        super.onResume()
        // The guard keeps refreshPending from touching syncBanner when onCreate returned before
        // buildLayout; it also re-reads the count after returning from other screens.
        if (Session.get(this).isSignedIn) refreshPending()
    }

    /**
     * Truncates toward zero: at density 1.5, dp(3) is 4.5, which becomes 4.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun buildLayout(session: Session): LinearLayout {
        val ctx = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(getColor(R.color.bg))
            setPadding(dp(20), dp(24), dp(20), dp(24))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        root.addView(TextView(ctx).apply {
            // Falls back to the school code when no display name is stored.
            text = session.schoolName.ifBlank { session.school }
            textSize = 21f
            setTextColor(getColor(R.color.ink))
            setTypeface(typeface, Typeface.BOLD)
        })
        root.addView(TextView(ctx).apply {
            // Only the first character of the role is uppercased, so "teacher" becomes "Teacher";
            // an empty role stays empty.
            text = "${session.userName}  ·  ${session.role.replaceFirstChar { it.uppercase() }}"
            textSize = 13.5f
            setTextColor(getColor(R.color.muted))
            setPadding(0, dp(4), 0, dp(18))
        })

        // Pending-sync notice. Hidden until there is something to sync.
        syncBanner = TextView(ctx).apply {
            textSize = 13.5f
            setTextColor(getColor(R.color.warn))
            setPadding(dp(12), dp(12), dp(12), dp(12))
            visibility = View.GONE
        }
        root.addView(syncBanner)

        root.addView(MaterialButton(ctx).apply {
            text = getString(R.string.mark_attendance)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) }
            setOnClickListener { startActivity(Intent(this@MainActivity, AttendanceActivity::class.java)) }
        })

        root.addView(Button(ctx).apply {
            text = getString(R.string.all_modules)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) }
            setOnClickListener { startActivity(Intent(this@MainActivity, WebActivity::class.java)) }
        })

        root.addView(Button(ctx).apply {
            text = getString(R.string.sync)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) }
            setOnClickListener { syncAll() }
        })

        // Pushes "Sign out" to the bottom.
        root.addView(View(ctx), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
        ))
        root.addView(Button(ctx).apply {
            text = getString(R.string.sign_out)
            setOnClickListener { confirmSignOut() }
        })

        return root
    }

    private fun refreshPending() {
        val session = Session.get(this)
        val count = store.pendingCount(session.school)
        // A count of 1 gives "1 register waiting…" and 3 gives "3 registers…"; with 0 the text is
        // still set but the banner is hidden.
        syncBanner.text = "$count register${if (count == 1) "" else "s"} waiting to sync. They are safe on this phone."
        syncBanner.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /** Upload every queued register. Stops on the first failure. */
    private fun syncAll() {
        val session = Session.get(this)
        // The list is read on the main thread before the worker starts, so registers queued later
        // wait for the next sync.
        val pending = store.pending(session.school)
        if (pending.isEmpty()) {
            Toast.makeText(this, "Nothing to sync.", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "Syncing ${pending.size} register(s)…", Toast.LENGTH_SHORT).show()

        // done counts the successful uploads; error holds the message of the failure that stopped
        // the loop.
        Thread {
            var done = 0
            var error: String? = null
            for (batch in pending) {
                try {
                    ApiClient.submitAttendance(
                        session.school, session.token, batch.batchId,
                        batch.date, batch.classId, batch.sectionId,
                        store.toMarks(batch.records),
                    )
                    // A batch is removed only after the submit returns without throwing, so a
                    // failed batch stays queued.
                    store.remove(batch.batchId)
                    done++
                } catch (e: Exception) {
                    // The failing batch is marked with its message and the loop breaks, so later
                    // batches are not tried and stay pending.
                    store.markFailed(batch.batchId, e.message ?: "failed")
                    error = e.message
                    break
                }
            }
            // With 3 pending and the second failing, done is 1 and the toast reads "Synced 1, then
            // stopped: …"; if the first fails, only the error text shows; with no failure it reads
            // "Synced 3 register(s)."
            main.post {
                refreshPending()
                val msg = when {
                    error == null -> "Synced $done register(s)."
                    done == 0     -> error
                    else          -> "Synced $done, then stopped: $error"
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    private fun confirmSignOut() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.sign_out))
            .setMessage("You will need to sign in again on this phone.")
            .setPositiveButton("Sign out") { _, _ ->
                val session = Session.get(this)
                Thread {
                    // Logout errors are swallowed, so local sign-out goes ahead even offline.
                    try { ApiClient.logout(session.school, session.token) } catch (_: Exception) { }
                    main.post {
                        // clear removes every stored key, the school included, so the login screen
                        // starts empty.
                        session.clear()
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                }.start()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}

/**
 * Adds the system-bar insets on top of the given side and top and bottom padding, so content stays
 * clear of the status and navigation bars; the insets are returned unchanged.
 */
internal fun padClearOfSystemBars(view: View, side: Int, topBottom: Int) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(side + bars.left, topBottom + bars.top, side + bars.right, topBottom + bars.bottom)
        insets
    }
    // Asks for an insets pass so the listener runs without waiting for another layout change.
    ViewCompat.requestApplyInsets(view)
}
