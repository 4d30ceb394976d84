/* Sign-in screen from R.layout.activity_login. */
package com.solveria.edu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val session = Session.get(this)
        val school = findViewById<EditText>(R.id.inputSchool)!!
        val email = findViewById<EditText>(R.id.inputEmail)!!
        val password = findViewById<EditText>(R.id.inputPassword)!!
        val button = findViewById<Button>(R.id.btnLogin)!!
        val progress = findViewById<ProgressBar>(R.id.progress)!!
        val error = findViewById<TextView>(R.id.error)!!
        school.setText(session.school)

        button.setOnClickListener {
            val s = school.text.toString().trim()
            val e = email.text.toString().trim()
            val p = password.text.toString()
            if (s.isBlank() || e.isBlank() || p.isBlank()) {
                error.text = "Enter your school code, email and password."
                error.visibility = View.VISIBLE
                return@setOnClickListener
            }
            error.visibility = View.GONE
            progress.visibility = View.VISIBLE
            button.isEnabled = false
            button.text = getString(R.string.signing_in)
            Thread {
                try {
                    val r = ApiClient.login(s, e, p, session.deviceLabel)
                    main.post {
                        session.save(s, r.token, r.schoolName, r.userName, r.role, r.expiresAt)
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                } catch (ex: ApiClient.ApiException) {
                    main.post {
                        progress.visibility = View.GONE
                        button.isEnabled = true
                        button.text = getString(R.string.sign_in)
                        error.text = ex.message
                        error.visibility = View.VISIBLE
                    }
                }
            }.start()
        }
    }

    companion object {
        /** The rule for an API call that answers "unauthorized": drop the token and sign in again. */
        fun signInAgain(activity: Activity) {
            Session.get(activity).clearToken()
            activity.startActivity(Intent(activity, LoginActivity::class.java))
            activity.finish()
        }
    }
}
