/*
 * Handles a fired medication alarm broadcast: it reads the medication details from the intent
 * extras and holds a short wake lock. It opens AlarmActivity directly and also posts a
 * high-priority, full-screen notification that leads to the same activity. For repeating
 * medications it then reads the stored schedule from the "MedicationAlarms" preferences and books
 * the next occurrence, a day or a week later, as an alarm clock that targets this receiver again.
 * Each firing therefore schedules the next one, and the chain stops once the stored entry is
 * missing, paused or unreadable.
 */
package com.cynevio.healthmonitor

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Calendar

class AlarmReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "AlarmReceiver"
        /**
         * The notification channel and the notification builder both use this ID, so they must
         * stay equal or the notification will not use this channel's settings on Android O and
         * later.
         */
        private const val CHANNEL_ID = "medication-reminders-native"
        private const val CHANNEL_NAME = "Medication Native Reminders"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Without a medicationId nothing happens: no wake lock, activity, notification or
        // reschedule.
        val medicationId = intent.getStringExtra("medicationId") ?: return
        val medicationName = intent.getStringExtra("medicationName") ?: "Medication"
        val dosage = intent.getStringExtra("dosage") ?: ""
        val imageUrl = intent.getStringExtra("imageUrl") ?: ""
        val alarmSound = intent.getStringExtra("alarmSound") ?: "Default Alarm"
        val groupedMedsJson = intent.getStringExtra("groupedMedsJson") ?: ""
        val note = intent.getStringExtra("note") ?: ""

        Log.d(TAG, "Received alarm trigger for $medicationName ($medicationId)")

        // Acquire a wake lock to make sure the device doesn't immediately sleep after receiving broadcast
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "HealthMonitor:AlarmReceiverWakeLock"
        )
        // The timeout releases the lock after 10 seconds even if the finally block is never
        // reached; the finally block usually releases it sooner.
        wakeLock.acquire(10 * 1000L) // 10 seconds

        // The steps run in a fixed order: popup first, then the notification, then the reschedule.
        // The try/finally releases the wake lock even if one of them throws.
        try {
            // Start the AlarmActivity popup
            launchAlarmActivity(
                context,
                medicationId,
                medicationName,
                dosage,
                imageUrl,
                alarmSound,
                groupedMedsJson,
                note
            )

            // Show native notification
            showNotification(context, medicationId, medicationName, dosage, imageUrl, alarmSound, groupedMedsJson, note)

            // Reschedule the next occurrence for repeating medications
            if (medicationId != "test-alarm-id" && !medicationId.contains("custom")) {
                // The test ID and any ID containing "custom" fire once and are not rescheduled.
                rescheduleNextAlarm(context, medicationId, medicationName, dosage, imageUrl, alarmSound, groupedMedsJson, note)
            }
        } finally {
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }

    /**
     * Starts AlarmActivity from the receiver's context. It passes the same extras the
     * notification's tap intent carries.
     */
    private fun launchAlarmActivity(
        context: Context,
        medicationId: String,
        medicationName: String,
        dosage: String,
        imageUrl: String,
        alarmSound: String,
        groupedMedsJson: String,
        note: String
    ) {
        val activityIntent = Intent(context, AlarmActivity::class.java).apply {
            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context has no task of its own.
            // CLEAR_TOP reuses a running AlarmActivity instead of stacking a second one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("medicationId", medicationId)
            putExtra("medicationName", medicationName)
            putExtra("dosage", dosage)
            putExtra("imageUrl", imageUrl)
            putExtra("alarmSound", alarmSound)
            putExtra("groupedMedsJson", groupedMedsJson)
            putExtra("note", note)
        }

        // A failed launch is only logged, so onReceive still goes on to post the notification,
        // which has its own full-screen path.
        try {
            context.startActivity(activityIntent)
            Log.d(TAG, "AlarmActivity launched successfully for $medicationName")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch AlarmActivity: ${e.message}")
        }
    }

    private fun showNotification(
        context: Context,
        medicationId: String,
        medicationName: String,
        dosage: String,
        imageUrl: String,
        alarmSound: String,
        groupedMedsJson: String,
        note: String
    ) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only on Android O and later. Recreating an existing ID is allowed, but
        // Android keeps its first sound and vibration settings, so changes here reach only new
        // installs or a renamed channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Urgent medication reminder alarms"
                enableLights(true)
                lightColor = Color.RED
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 500, 250, 500)
                // Uses the device's default alarm tone, or the notification tone if no alarm tone
                // is set. The alarmSound extra does not choose the sound here.
                val alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                setSound(
                    alarmSoundUri,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(context, AlarmActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("medicationId", medicationId)
            putExtra("medicationName", medicationName)
            putExtra("dosage", dosage)
            putExtra("imageUrl", imageUrl)
            putExtra("alarmSound", alarmSound)
            putExtra("groupedMedsJson", groupedMedsJson)
            putExtra("note", note)
        }

        // The request code is medicationId.hashCode(), and FLAG_UPDATE_CURRENT is set. A second
        // alarm for the same medication therefore updates this PendingIntent's extras instead of
        // creating a new one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            medicationId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // getIdentifier returns 0 when the app has no "notification_icon" drawable, and 0 falls
        // back to the system alarm icon.
        val iconResId = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
            .takeIf { it != 0 } ?: android.R.drawable.ic_lock_idle_alarm

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconResId)
            .setContentTitle("Time for your medication")
            .setContentText("$medicationName - $dosage")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setSound(alarmSoundUri)
            .setVibrate(longArrayOf(0, 500, 250, 500))
            .setFullScreenIntent(pendingIntent, true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOngoing(true)

        // The notification ID is the same hash as the PendingIntent, so a repeat for one
        // medication replaces its earlier notification instead of adding another.
        notificationManager.notify(medicationId.hashCode(), builder.build())
    }

    /**
     * Rebuilds the next trigger from the stored entry for this ID, a "|"-separated string. Index 2
     * holds "HH:mm", 5 an optional weekday name, 6 an optional pause marker and 7 optional Base64
     * group JSON. Any exception is logged and the chain of alarms ends.
     */
    private fun rescheduleNextAlarm(
        context: Context,
        id: String,
        name: String,
        dosage: String,
        imageUrl: String,
        alarmSound: String,
        groupedMedsJson: String,
        note: String
    ) {
        try {
            val prefs = context.getSharedPreferences("MedicationAlarms", Context.MODE_PRIVATE)
            val dataStr = prefs.getString(id, null) ?: return
            val parts = dataStr.split("|")
            // An entry with fewer than three fields has no time, so nothing is rescheduled.
            if (parts.size < 3) return

            val timeStr = parts[2]
            val weeklyDay = if (parts.size > 5) parts[5] else ""
            val pauseMarker = if (parts.size > 6) parts[6] else ""
            // The decoded stored group JSON replaces the incoming groupedMedsJson extra for the
            // next firing. Bad Base64 gives an empty string instead of aborting.
            val decodedGroupsJson = if (parts.size > 7) {
                try {
                    String(Base64.decode(parts[7], Base64.DEFAULT))
                } catch (_: Exception) {
                    ""
                }
            } else ""

            // Any non-empty pause marker counts as paused, whatever its text.
            if (pauseMarker.isNotEmpty()) return // If paused, skip rescheduling

            val intent = Intent(context, AlarmReceiver::class.java).apply {
                putExtra("medicationId", id)
                putExtra("medicationName", name)
                putExtra("dosage", dosage)
                putExtra("imageUrl", imageUrl)
                putExtra("alarmSound", alarmSound)
                putExtra("groupedMedsJson", decodedGroupsJson)
                putExtra("note", note)
            }

            // The target is this receiver and the request code is the ID's hash. AlarmManager
            // treats an equal PendingIntent as the same alarm, so scheduling it replaces any
            // pending alarm for this ID.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )

            // Calculate next time
            val timeParts = timeStr.split(":")
            // A time without ":" or with non-numeric parts throws here. The outer catch logs it,
            // and no next alarm is set.
            val targetHour = timeParts[0].toInt()
            val targetMinute = timeParts[1].toInt()

            val calendar = Calendar.getInstance()
            if (weeklyDay.isNotEmpty()) {
                val daysMap = mapOf(
                    "Sunday" to Calendar.SUNDAY,
                    "Monday" to Calendar.MONDAY,
                    "Tuesday" to Calendar.TUESDAY,
                    "Wednesday" to Calendar.WEDNESDAY,
                    "Thursday" to Calendar.THURSDAY,
                    "Friday" to Calendar.FRIDAY,
                    "Saturday" to Calendar.SATURDAY
                )
                // The lookup is exact, so only capitalised English day names match.
                val targetDay = daysMap[weeklyDay]
                if (targetDay != null) {
                    calendar.set(Calendar.HOUR_OF_DAY, targetHour)
                    calendar.set(Calendar.MINUTE, targetMinute)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)

                    // Example: "Monday" and "08:00" give 08:00 on the Monday of the current
                    // calendar week, and adding a week gives the following Monday at 08:00.
                    calendar.set(Calendar.DAY_OF_WEEK, targetDay)
                    calendar.add(Calendar.WEEK_OF_YEAR, 1)
                }
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, targetHour)
                calendar.set(Calendar.MINUTE, targetMinute)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                // Example: with "08:00", a firing at 08:00, or one delivered late at 08:03, gives
                // today at 08:00 plus one day, which is tomorrow at 08:00.
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }

            val nextTriggerTimeMs = calendar.timeInMillis
            scheduleAlarmClock(context, nextTriggerTimeMs, pendingIntent)

            Log.d(TAG, "Rescheduled next alarm for $name at $timeStr, weeklyDay=$weeklyDay")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to reschedule next alarm for $name: ${e.message}")
        }
    }

    /**
     * Books the trigger with setAlarmClock, which fires exactly even in Doze and shows in the
     * system's upcoming-alarm indicator.
     */
    private fun scheduleAlarmClock(
        context: Context,
        triggerTimeMs: Long,
        pendingIntent: PendingIntent
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Intent opened when the user taps the system alarm clock indicator
        val showIntent = Intent(context, AlarmActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The request code comes from the broadcast PendingIntent's hashCode, not from the
        // medication ID.
        val showPendingIntent = PendingIntent.getActivity(
            context,
            pendingIntent.hashCode(),
            showIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerTimeMs, showPendingIntent)

        try {
            // setAlarmClock can throw a SecurityException when the app may not schedule exact
            // alarms. The fallback is then tried, and if it also fails, the error is only logged
            // and no alarm is set.
            alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
        } catch (e: Exception) {
            Log.e(TAG, "setAlarmClock failed, trying fallback: ${e.message}")
            try {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTimeMs,
                    pendingIntent
                )
            } catch (fallback: Exception) {
                Log.e(TAG, "Exact alarm fallback failed: ${fallback.message}")
            }
        }
    }
}
