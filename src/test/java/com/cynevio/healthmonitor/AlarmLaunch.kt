/*
 * Drives one alarm end to end from system properties. It may store a schedule record, sends the
 * alarm broadcast with whichever extras are set, and prints the posted notifications, the next
 * scheduled alarm and the texts visible on the alarm screen. If the press property is taken or
 * missed, it clicks that button and prints the recorded answers and whether the screen closed. The
 * screen is built from the intent the broadcast started, so without one the run stops after saying
 * so.
 */
package com.cynevio.healthmonitor

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The start: does the host's part of an alarm as Android does on a phone, with Robolectric as the
// host, and prints what a person would see. Run by the README's start command
// (mvn -B test -Dtest=AlarmLaunch -DmedicationId=...), not by the plain test command.
@RunWith(RobolectricTestRunner::class)
class AlarmLaunch {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()

        // The app's scheduler stores the record under the medication id.
        val medicationId = System.getProperty("medicationId")
        val record = System.getProperty("record")
        // A record is stored only when both properties are set; commit writes it before the
        // broadcast reads it.
        if (medicationId != null && record != null) {
            app.getSharedPreferences("MedicationAlarms", Context.MODE_PRIVATE).edit().putString(medicationId, record).commit()
        }

        val extras = listOf("medicationId", "medicationName", "dosage", "imageUrl", "alarmSound", "groupedMedsJson", "note")
        // Only properties that are set become extras, so unset ones take the defaults the receiver
        // and screen apply.
        sendAlarm(*extras.mapNotNull { key -> System.getProperty(key)?.let { key to it } }.toTypedArray())

        for (notification in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            val shown = notification.extras
            println("Notification: ${shown.getCharSequence(Notification.EXTRA_TITLE)} | ${shown.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        // peekNextScheduledAlarm reads without removing; the time is formatted in the default time
        // zone with an English weekday name.
        val next = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        println("Next alarm: " + (next?.let { SimpleDateFormat("EEEE yyyy-MM-dd HH:mm", Locale.US).format(Date(it.triggerAtTime)) } ?: "no next alarm"))

        // println returns Unit, so this prints and ends the run in one step.
        val started = shadowOf(app).nextStartedActivity ?: return println("Alarm screen: not opened")
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, started).setup().get()
        // Gives null for a hidden or non-text view, so a gone note or the hidden single-med fields
        // print nothing.
        fun shownText(view: View?) = (view as? TextView)?.takeIf { it.isShown }?.text
        println("Alarm screen:")
        for (id in listOf(R.id.alarm_time_value, R.id.alarm_medication_name, R.id.alarm_dosage, R.id.alarm_note)) {
            shownText(screen.findViewById(id))?.let { println("  $it") }
        }
        // Rows are added only for a grouped alarm, so in the single layout this loop prints
        // nothing.
        val rows = screen.findViewById<LinearLayout>(R.id.alarm_grouped_meds_list)!!
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            val checked = row.findViewById<CheckBox>(R.id.med_checkbox)!!.isChecked
            // Prints lines such as "  [x] Aspirin 100mg".
            println("  [${if (checked) "x" else " "}] ${shownText(row.findViewById(R.id.med_name))} ${shownText(row.findViewById(R.id.med_dosage))}")
        }

        // A missing or other press value ends the run without answering.
        val button = when (System.getProperty("press")) {
            "taken" -> R.id.alarm_taken_button
            "missed" -> R.id.alarm_missed_button
            else -> return
        }
        screen.findViewById<View>(button)!!.performClick()
        // Prints each stored answer with its millis suffix, one line per medication id.
        app.getSharedPreferences("MedicationAlarmResponses", Context.MODE_PRIVATE).all.forEach { (id, answer) -> println("Recorded: $id = $answer") }
        println("Alarm screen closed: ${screen.isFinishing}")
    }
}
