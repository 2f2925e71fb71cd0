/*
 * Robolectric tests of the alarm screen. Each test but the last opens it through sendAlarm, so the
 * screen receives the very intent the receiver starts. They check what the single and grouped
 * layouts show, what Taken and Missed write to the responses preferences, that the notification is
 * cancelled and that the screen finishes; the last test builds the screen from a bare intent.
 */
package com.cynevio.healthmonitor

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's NotificationManager, used to confirm that answering removed the
     * notification posted under the id's hash code.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Same file name as RESPONSES_PREFS in the activity, read directly to check recorded answers.
     */
    private val responses = app.getSharedPreferences("MedicationAlarmResponses", Context.MODE_PRIVATE)
    /**
     * Neither med has an imageUrl, so both rows get the placeholder drawable.
     */
    private val groupJson = """[{"id":"g-a","name":"Aspirin","dosage":"100mg"},{"id":"g-b","name":"Zinc","dosage":"1 tab"}]"""

    // Opens the screen with the intent that AlarmReceiver starts for the alarm.
    private fun open(vararg extras: Pair<String, String>): AlarmActivity {
        sendAlarm(*extras)
        // nextStartedActivity takes the intent the receiver started; setup runs the lifecycle
        // through resume, so onCreate has filled the views.
        return Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * The !! makes a missing view id fail the test instead of silently passing a check.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun AlarmActivity.row(i: Int) = findViewById<LinearLayout>(R.id.alarm_grouped_meds_list)!!.getChildAt(i)
    private fun AlarmActivity.press(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun singleAlarmShowsNameDosageNoteAndPlaceholder() {
        val screen = open("medicationId" to "s1", "medicationName" to "Aspirin", "dosage" to "100mg", "note" to "with food").window.decorView

        // The time is the clock at opening, so only its HH:mm shape is checked.
        assertTrue(screen.text(R.id.alarm_time_value).matches(Regex("\\d\\d:\\d\\d")))
        assertEquals("Aspirin", screen.text(R.id.alarm_medication_name))
        assertEquals("100mg", screen.text(R.id.alarm_dosage))
        assertEquals("with food", screen.text(R.id.alarm_note))
        // No imageUrl extra, so the placeholder shows instead of the image.
        assertTrue(screen.shown(R.id.alarm_single_med_container) && screen.shown(R.id.alarm_placeholder_icon))
        assertTrue(!screen.shown(R.id.alarm_grouped_container) && !screen.shown(R.id.alarm_medication_image))
    }

    @Test
    fun groupedAlarmFillsOneCheckedRowPerMed() {
        val screen = open("medicationId" to "g1", "groupedMedsJson" to groupJson)
        val view = screen.window.decorView

        assertTrue(view.shown(R.id.alarm_grouped_container) && !view.shown(R.id.alarm_single_med_container))
        // No note extra, so the note line is hidden.
        assertTrue(!view.shown(R.id.alarm_note))
        assertEquals(2, screen.findViewById<LinearLayout>(R.id.alarm_grouped_meds_list)!!.childCount)
        // Row 1 is the second array item, which confirms that rows follow array order.
        assertEquals("Zinc", screen.row(1).text(R.id.med_name))
        assertEquals("1 tab", screen.row(1).text(R.id.med_dosage))
        assertTrue(screen.row(1).findViewById<CheckBox>(R.id.med_checkbox)!!.isChecked)
    }

    @Test
    fun takenAndMissedRecordAnswersCancelNotificationAndClose() {
        val before = System.currentTimeMillis()
        var screen = open("medicationId" to "s1")
        screen.press(R.id.alarm_taken_button)
        // The stored value is answer|millis, and the millis must fall between the test's start and
        // now.
        val (answer, time) = responses.getString("s1", "")!!.split("|")
        assertEquals("taken", answer)
        assertTrue(time.toLong() in before..System.currentTimeMillis())
        assertNull(notifications.getNotification("s1".hashCode()))
        assertTrue(screen.isFinishing)

        // Grouped: Taken records the unchecked med as missed, Missed records all as missed.
        screen = open("medicationId" to "g1", "groupedMedsJson" to groupJson)
        // Unchecking one row before Taken exercises the per-row choice.
        screen.row(1).findViewById<CheckBox>(R.id.med_checkbox)!!.isChecked = false
        screen.press(R.id.alarm_taken_button)
        // The launch id g1 gets no entry of its own in a group.
        assertEquals(listOf("taken", "missed", null), listOf("g-a", "g-b", "g1").map { responses.getString(it, null)?.substringBefore("|") })
        // A fresh screen with every row checked, answered Missed, overwrites g-a with missed.
        open("medicationId" to "g2", "groupedMedsJson" to groupJson).press(R.id.alarm_missed_button)
        assertTrue(responses.getString("g-a", "")!!.startsWith("missed|"))
        assertNull(notifications.getNotification("g2".hashCode()))
    }

    @Test
    fun screenWithoutExtrasShowsDefaultsAndClosesWithoutRecording() {
        // Built with no extras and without the receiver, as the alarm-clock indicator opens it.
        val screen = Robolectric.buildActivity(AlarmActivity::class.java, Intent(app, AlarmActivity::class.java)).setup().get()

        assertEquals("Medication", screen.window.decorView.text(R.id.alarm_medication_name))
        screen.press(R.id.alarm_missed_button)
        // Nothing is stored because the empty medicationId skips every write.
        assertTrue(responses.all.isEmpty())
        assertTrue(screen.isFinishing)
    }
}
