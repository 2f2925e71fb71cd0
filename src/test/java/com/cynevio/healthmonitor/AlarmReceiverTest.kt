/*
 * Robolectric tests of AlarmReceiver, together with the sendAlarm helper that the other test
 * classes and the launch runner share. Each test may store schedule records under medication ids
 * in the MedicationAlarms preferences, fires the broadcast, then inspects the shadows of the
 * started activity, the NotificationManager and the AlarmManager. They expect the receiver to
 * forward all seven extras to the alarm screen, post one notification keyed by the id's hash code,
 * and schedule the next alarm from the stored record only when that record is usable.
 */
package com.cynevio.healthmonitor

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Sends the alarm broadcast to the manifest-registered receiver, as AlarmManager does, and runs it.
fun sendAlarm(vararg extras: Pair<String, String>) {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(app, AlarmReceiver::class.java)
    // Only the given pairs become extras; callers leave a key out to exercise its default.
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    // sendBroadcast only queues delivery; idling the main looper runs the receiver before
    // returning, so callers can inspect results at once.
    app.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * commit writes synchronously, so the record is in place before the broadcast.
     */
    private fun store(id: String, record: String) =
        app.getSharedPreferences("MedicationAlarms", Context.MODE_PRIVATE).edit().putString(id, record).commit()

    /**
     * Millis for today at hour:minute:00.000 in the default time zone, shifted by plusDays; e.g.
     * (8, 0, 1) is tomorrow at 08:00.
     */
    private fun todayAt(hour: Int, minute: Int, plusDays: Int) = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.DAY_OF_YEAR, plusDays)
    }.timeInMillis

    @Test
    fun alarmOpensAlarmScreenWithAllExtras() {
        val extras = arrayOf(
            "medicationId" to "m1", "medicationName" to "Aspirin", "dosage" to "100mg", "imageUrl" to "/a.png",
            "alarmSound" to "Bell", "groupedMedsJson" to "[]", "note" to "with food"
        )
        sendAlarm(*extras)

        val started = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, started.component!!.className)
        // Every extra, including "[]" for the group, must reach the started intent unchanged.
        extras.forEach { (key, value) -> assertEquals(value, started.getStringExtra(key)) }
    }

    @Test
    fun alarmPostsFullScreenNotificationThatOpensAlarmScreen() {
        sendAlarm("medicationId" to "m1", "medicationName" to "Aspirin", "dosage" to "100mg")

        // One notification per broadcast, found by the id's hashCode, the key the activity
        // cancels.
        assertEquals(1, notifications.size())
        val notification = notifications.getNotification("m1".hashCode())
        assertEquals("medication-reminders-native", notification.channelId)
        assertEquals("Time for your medication", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The text joins name and dosage with " - ".
        assertEquals("Aspirin - 100mg", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Both the full-screen intent and the tap intent must open the alarm screen for the same
        // id.
        for (pendingIntent in listOf(notification.fullScreenIntent, notification.contentIntent)) {
            val intent = shadowOf(pendingIntent).savedIntent
            assertEquals(AlarmActivity::class.java.name, intent.component!!.className)
            assertEquals("m1", intent.getStringExtra("medicationId"))
        }
    }

    @Test
    fun nextAlarmIsSetFromStoredRecord() {
        val groups = """[{"id":"a","name":"A"}]"""
        // Fields are separated by |; here the third holds the time 08:00 and the eighth holds the
        // group JSON as Base64 without line breaks.
        store("daily", "Aspirin|100mg|08:00|||||" + Base64.encodeToString(groups.toByteArray(), Base64.NO_WRAP))
        // The stale groupedMedsJson "old" must be replaced by the record's decoded group, not
        // carried over.
        sendAlarm("medicationId" to "daily", "medicationName" to "Aspirin", "groupedMedsJson" to "old")
        var alarm = alarms.nextScheduledAlarm!!
        // Expected tomorrow at 08:00 whatever the time of day the test runs.
        assertEquals(todayAt(8, 0, 1), alarm.triggerAtTime)
        // The scheduled PendingIntent targets the receiver again, so each alarm sets the one after
        // it.
        var next = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, next.component!!.className)
        assertEquals("Aspirin", next.getStringExtra("medicationName"))
        assertEquals(groups, next.getStringExtra("groupedMedsJson"))

        // A record for today's weekday is set a week on; a group field that is not Base64 gives "".
        val today = SimpleDateFormat("EEEE", Locale.US).format(System.currentTimeMillis())
        store("weekly", "Vitamin D|1 tab|21:30|||$today||abcde")
        sendAlarm("medicationId" to "weekly", "groupedMedsJson" to "old")
        alarm = alarms.nextScheduledAlarm!!
        assertEquals(todayAt(21, 30, 7), alarm.triggerAtTime)
        next = shadowOf(alarm.operation).savedIntent
        assertEquals("", next.getStringExtra("groupedMedsJson"))
    }

    @Test
    fun noNextAlarmForPausedExcludedMissingShortOrUnparsableRecords() {
        // The seventh field set to yes marks the record paused.
        store("paused", "A|1|08:00||||yes")
        // These two ids are expected to get no next alarm even with a well-formed record.
        store("test-alarm-id", "A|1|08:00")
        store("my-custom-1", "A|1|08:00")
        // Too few fields, or a time not in HH:mm form, must also schedule nothing.
        store("short", "A|1")
        store("badtime", "A|1|8am")
        for (id in listOf("paused", "test-alarm-id", "my-custom-1", "missing", "short", "badtime")) {
            sendAlarm("medicationId" to id)
            // The id is the assertion message, naming the case that scheduled an alarm.
            assertNull(id, alarms.nextScheduledAlarm)
        }
        // All six broadcasts still post a notification; only the scheduling is skipped.
        assertEquals(6, notifications.size())
    }

    @Test
    fun broadcastWithoutMedicationIdShowsAndSchedulesNothing() {
        store("m1", "A|1|08:00")
        // Without medicationId nothing may be opened, posted or scheduled, even though a record
        // exists for m1.
        sendAlarm("medicationName" to "Aspirin")

        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, notifications.size())
        assertNull(alarms.nextScheduledAlarm)
    }
}
