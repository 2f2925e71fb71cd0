/*
 * Shows the full-screen medication alarm. onCreate reads the alarm's string extras, fills either
 * the single-med panel or one checkbox row per med of a grouped alarm, and starts a looping alarm
 * sound. The Taken and Missed buttons both go through respond, which writes an answer per
 * medication id to the MedicationAlarmResponses preferences, cancels the notification posted under
 * the id's hash code, stops the sound and finishes. groupedChecks, filled while the rows are
 * built, is what lets respond tell a grouped alarm from a single one. mediaPlayer is held from a
 * successful start until stopAlarmSound releases it.
 */
package com.cynevio.healthmonitor

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlarmActivity : Activity() {

    companion object {
        private const val TAG = "AlarmActivity"
        /**
         * Preferences file that respond writes; the tests and the launch runner read the same name
         * to see recorded answers.
         */
        private const val RESPONSES_PREFS = "MedicationAlarmResponses"
    }

    /**
     * Stays empty when the launch intent has no id, and respond then records nothing and cancels
     * no notification.
     */
    private var medicationId = ""
    /**
     * Non-null only while a sound has started; stopAlarmSound releases it and resets it to null,
     * so a second stop does nothing.
     */
    private var mediaPlayer: MediaPlayer? = null

    // Each grouped med's id with the checkbox of its row; empty for a single alarm.
    private val groupedChecks = mutableListOf<Pair<String, CheckBox>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)

        // The same extras and defaults as AlarmReceiver. The alarm-clock indicator opens this
        // screen with no extras, so every one may be missing.
        medicationId = intent.getStringExtra("medicationId") ?: ""
        val medicationName = intent.getStringExtra("medicationName") ?: "Medication"
        val dosage = intent.getStringExtra("dosage") ?: ""
        val imageUrl = intent.getStringExtra("imageUrl") ?: ""
        val alarmSound = intent.getStringExtra("alarmSound") ?: "Default Alarm"
        val groupedMedsJson = intent.getStringExtra("groupedMedsJson") ?: ""
        val note = intent.getStringExtra("note") ?: ""

        // Shows the clock at the moment the screen opens, in 24-hour form such as 08:05, not a
        // time carried by the intent.
        findViewById<TextView>(R.id.alarm_time_value)?.text =
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        findViewById<TextView>(R.id.alarm_note)?.apply {
            text = note
            // An empty note hides the line instead of leaving a blank row.
            visibility = if (note.isEmpty()) View.GONE else View.VISIBLE
        }

        // medicationName, dosage and imageUrl are used only on the single path; a group takes
        // every shown field from its JSON items.
        val groupedMeds = parseGroupedMeds(groupedMedsJson)
        if (groupedMeds == null) {
            showSingleMed(medicationName, dosage, imageUrl)
        } else {
            showGroupedMeds(groupedMeds)
        }

        // A missing button is skipped by the safe call, leaving only the other way to answer.
        findViewById<Button>(R.id.alarm_taken_button)?.setOnClickListener { respond(true) }
        findViewById<Button>(R.id.alarm_missed_button)?.setOnClickListener { respond(false) }

        // Started after the layout is filled; a failure is caught inside and leaves the screen
        // usable.
        startAlarmSound(alarmSound)
    }

    override fun onDestroy() {
        // Releases the player when the screen closes without an answer; after respond it is
        // already null, so this does nothing.
        stopAlarmSound()
        super.onDestroy()
    }

    // A grouped alarm is a JSON array with at least one item; anything else is a single alarm.
    private fun parseGroupedMeds(json: String): JSONArray? {
        if (json.isEmpty()) return null
        return try {
            // takeIf turns an empty array into null, so "[]" gives the single layout; text that is
            // not a JSON array throws and is caught.
            JSONArray(json).takeIf { it.length() > 0 }
        } catch (_: Exception) {
            null
        }
    }

    private fun showSingleMed(name: String, dosage: String, imageUrl: String) {
        // Both containers are set together so exactly one layout shows.
        findViewById<View>(R.id.alarm_single_med_container)?.visibility = View.VISIBLE
        findViewById<View>(R.id.alarm_grouped_container)?.visibility = View.GONE
        findViewById<TextView>(R.id.alarm_medication_name)?.text = name
        findViewById<TextView>(R.id.alarm_dosage)?.text = dosage

        val image = findViewById<ImageView>(R.id.alarm_medication_image)
        val placeholder = findViewById<ImageView>(R.id.alarm_placeholder_icon)
        // Any non-empty string is parsed as a URI and shown; the placeholder appears only when the
        // extra is empty or missing.
        if (imageUrl.isNotEmpty()) {
            image?.setImageURI(Uri.parse(imageUrl))
            image?.visibility = View.VISIBLE
            placeholder?.visibility = View.GONE
        } else {
            image?.visibility = View.GONE
            placeholder?.visibility = View.VISIBLE
        }
    }

    private fun showGroupedMeds(meds: JSONArray) {
        findViewById<View>(R.id.alarm_single_med_container)?.visibility = View.GONE
        findViewById<View>(R.id.alarm_grouped_container)?.visibility = View.VISIBLE
        // Without the list view no rows are built, groupedChecks stays empty, and respond then
        // treats the alarm as single.
        val list = findViewById<LinearLayout>(R.id.alarm_grouped_meds_list) ?: return

        for (i in 0 until meds.length()) {
            // Each item must be a JSON object, since getJSONObject throws otherwise.
            val med = meds.getJSONObject(i)
            // attachToRoot is false so the row gets the list's layout params but is added
            // explicitly below.
            val row = layoutInflater.inflate(R.layout.item_grouped_med, list, false)
            // optString gives an empty string for a missing field, so such a row shows blank text.
            row.findViewById<TextView>(R.id.med_name)?.text = med.optString("name")
            row.findViewById<TextView>(R.id.med_dosage)?.text = med.optString("dosage")
            val image = row.findViewById<ImageView>(R.id.med_image)
            val medImageUrl = med.optString("imageUrl")
            if (medImageUrl.isNotEmpty()) {
                image?.setImageURI(Uri.parse(medImageUrl))
            } else {
                image?.setImageResource(R.drawable.ic_pill_placeholder)
            }
            // Every row starts checked, so pressing Taken without changes records each med as
            // taken.
            row.findViewById<CheckBox>(R.id.med_checkbox)?.let { check ->
                check.isChecked = true
                // Items sharing an id write the same preference key in respond, so the later row's
                // answer wins.
                groupedChecks.add(med.optString("id") to check)
            }
            list.addView(row)
        }
    }

    private fun startAlarmSound(alarmSound: String) {
        val player = MediaPlayer()
        try {
            // USAGE_ALARM plays through the alarm stream, so alarm volume applies.
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            // Only the exact string "Default Alarm", which is also the fallback for a missing
            // extra, plays the bundled raw sound; any other name plays the system's default alarm
            // ringtone, not a sound of that name.
            if (alarmSound == "Default Alarm") {
                // use closes the asset descriptor once setDataSource has read from it.
                resources.openRawResourceFd(R.raw.assets_default_alarm).use {
                    player.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
            } else {
                player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            }
            // Looping keeps it ringing until respond or onDestroy stops it.
            player.isLooping = true
            // prepare is synchronous, so its errors land in the catch below.
            player.prepare()
            player.start()
            // Kept only after start succeeds; a failed player is released in the catch and never
            // stored.
            mediaPlayer = player
        } catch (e: Exception) {
            // Without sound the screen still shows and records the answer.
            Log.e(TAG, "Failed to play alarm sound $alarmSound: ${e.message}")
            player.release()
        }
    }

    private fun stopAlarmSound() {
        mediaPlayer?.apply {
            stop()
            release()
        }
        mediaPlayer = null
    }

    // Records "taken|EPOCH_MILLIS" or "missed|EPOCH_MILLIS" under each medication id. In a group,
    // Taken records only the checked meds as taken.
    private fun respond(taken: Boolean) {
        // With no id, as when the screen opens without extras, nothing is stored or cancelled, but
        // the sound still stops and the screen closes.
        if (medicationId.isNotEmpty()) {
            // Grouped entries all share this one millis value.
            val now = System.currentTimeMillis()
            val editor = getSharedPreferences(RESPONSES_PREFS, Context.MODE_PRIVATE).edit()
            // Empty groupedChecks means the single layout was shown, so the answer goes under the
            // launch id.
            if (groupedChecks.isEmpty()) {
                editor.putString(medicationId, "${if (taken) "taken" else "missed"}|$now")
            } else {
                // In a group the launch id gets no entry. Missed ignores the checkboxes; Taken
                // marks an unchecked row missed, e.g. g-a checked and g-b unchecked give g-a=taken
                // and g-b=missed.
                for ((id, check) in groupedChecks) {
                    editor.putString(id, "${if (taken && check.isChecked) "taken" else "missed"}|$now")
                }
            }
            // apply writes to disk in the background, but getString sees the new values at once,
            // which the tests rely on.
            editor.apply()

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The notification is keyed by the id's hashCode, the same key the receiver tests look
            // it up by.
            notificationManager.cancel(medicationId.hashCode())
        }
        stopAlarmSound()
        // The sound is stopped first, so onDestroy's later stop finds mediaPlayer null.
        finish()
    }
}
