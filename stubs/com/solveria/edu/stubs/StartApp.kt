/* STAND-IN for the phone: runs SchoolServer and the launcher activity under Robolectric; see README. */
package com.solveria.edu.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.solveria.edu.ApiClient
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val stack = mutableListOf<ActivityController<Activity>>()
    private var toast: Any? = null

    @Test
    fun run() {
        val server = SchoolServer().start()
        ApiClient.baseUrl = server.baseUrl
        val app = RuntimeEnvironment.getApplication()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (stack.isNotEmpty()) {
            settle()
            val top = stack.last().get()
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val root = dialog?.window?.decorView ?: top.window.decorView
            show(top, root)
            val words = (readLine() ?: "quit").trim().split(" ")
            val arg = words.drop(1).joinToString(" ")
            val web = views(root).filterIsInstance<WebView>().firstOrNull()
            try {
                // For the print command, the print method is called by reflection on the current
                // thread, whether or not it carries @JavascriptInterface. A real WebView, from API
                // 17, exposes only annotated methods and runs them on a background thread, not the
                // main one.
                when (words[0]) {
                    "type" -> views(root).filterIsInstance<EditText>()[words[1].toInt() - 1].setText(words.drop(2).joinToString(" "))
                    "click" -> click(root, arg.substringBefore(" #"), arg.substringAfter(" #", "1").toInt())
                    "back" -> if (dialog != null) dialog.dismiss() else top.onBackPressed()
                    "link" -> follow(web!!, arg)
                    "print" -> shadowOf(web).getJavascriptInterface("SolveriaApp").let { it.javaClass.getMethod("print").invoke(it) }
                    "server" -> if (arg == "stop") server.stop() else server.start()
                    "change" -> server.saved[SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) to
                        server.students.first { it.name == arg.substringBeforeLast(" ") }.id] =
                        SchoolServer.Saved(words.last(), "", System.currentTimeMillis() / 1000)
                    "quit" -> stack.clear()
                }
            } catch (e: Exception) {
                println("Could not do that: $e")
            }
        }
        server.stop()
    }

    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack.lastOrNull()?.pause()?.stop()
        stack.add(Robolectric.buildActivity(type, intent).setup())
    }

    /** Opens what the top activity started and resumes what it left to. */
    private fun settle() = repeat(15) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
        val started = stack.lastOrNull()?.let { shadowOf(it.get()).nextStartedActivity }
        while (stack.lastOrNull()?.get()?.isFinishing == true) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            if (started == null) stack.lastOrNull()?.restart()?.resume()
        }
        if (started?.component != null) open(started)
        else if (started != null) println("-> handed to another app: ${started.action} ${started.data}")
    }

    private fun click(root: View, text: String, nth: Int) {
        val list = views(root).filterIsInstance<ListView>().firstOrNull()
        val item = list?.let { l -> (0 until l.adapter.count).firstOrNull { l.adapter.getItem(it).toString() == text } }
        if (item != null) list.performItemClick(null, item, 0)
        else views(root).filter { it is TextView && it.isClickable && it.text.toString() == text }[nth - 1].performClick()
    }

    /** A browser engine's part: asks the app, then loads or downloads. */
    private fun follow(web: WebView, href: String) {
        val shadow = shadowOf(web)
        val url = URL(URL(shadow.lastLoadedUrl), href).toString()
        @Suppress("DEPRECATION")
        if (shadow.webViewClient.shouldOverrideUrlLoading(web, url)) return
        val conn = URL(url).openConnection() as HttpURLConnection
        val disposition = conn.getHeaderField("Content-Disposition")
        if (disposition == null) web.loadUrl(url)
        else shadow.downloadListener.onDownloadStart(url, web.settings.userAgentString, disposition, conn.contentType, 0)
        conn.disconnect()
    }

    private fun show(top: Activity, root: View) {
        print("\n=== ${top.javaClass.simpleName}")
        var field = 0
        val decor = top.window.decorView
        for (v in views(decor) + if (root === decor) emptyList() else views(root)) {
            if (!v.isShown) continue
            when (v) {
                is EditText -> print("\n[${++field}] ${v.text.ifEmpty { v.hint }}")
                is CompoundButton -> print(if (v.isChecked) "  (x) ${v.text}" else "  ( ) ${v.text}")
                is TextView -> if (v.text.isNotEmpty()) print("\n" + v.text)
                is WebView -> print("\nweb page ${shadowOf(v).lastLoadedUrl}")
            }
        }
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; print("\nToast: ${ShadowToast.getTextOfLatestToast()}") }
        println()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            JUnitCore.runClasses(StartApp::class.java).failures.forEach { println(it.trace) }
            System.exit(0)
        }
    }
}
