package com.solderel.companion

import android.content.Intent
import android.service.notification.NotificationListenerService
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start. Robolectric is this app's host, and this does the host's part: it opens the launcher
 * screen and prints what it shows, then binds the notification listener as the system does.
 * Named so that surefire's default run leaves it out; run it with `mvn -B test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== MainActivity")
        printTexts(activity.window.decorView)

        Robolectric.buildService(
            MapsListenerService::class.java,
            Intent(NotificationListenerService.SERVICE_INTERFACE),
        ).create().bind()
        println("== MapsListenerService created and bound")
    }

    private fun printTexts(view: View) {
        when (view) {
            is Button -> println("[${view.text}]")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
