/*
 * Collects helpers for the playback UI: finding a bridging toolkit's version by reflection,
 * mapping setting names to drawables and strings, checking whether the device is supported,
 * formatting times and sizes, and building two dialogs. In the report dialog the user picks a
 * reason in a NumberPicker and types a message. On submit, buildReportBody turns these into a
 * ReportRequest string, and postReport hands it to sendReport on a one-off HandlerThread.
 * sendReport POSTs the body with HttpURLConnection and logs the reply read by readResponse. The
 * about dialog is a bottom sheet that is forced open to its expanded state when it is shown.
 */
package app.playback.util

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.widget.AppCompatTextView
import app.offline.ui.OptionIds
import com.ralronia.aegis.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject
import report.ReportDetails
import report.ReportMeta
import report.ReportRequest

internal object PlaybackUtils {

    // Toolkit version
    @Throws(JSONException::class)
    fun getToolkitInfoJson(): JSONObject? {
        // Returns null when neither toolkit's BuildConfig can be read; otherwise it returns a JSON
        // object whose name is the toolkit's displayName, for example "react-native".
        val vi = detectToolkit() ?: return null
        return JSONObject()
            .put("name", vi.toolkit.displayName)
            .put("version", vi.versionName)
            .put("versionCode", vi.versionCode)
    }

    /**
     * Toolkit pairs the name reported in JSON with the fully qualified class that loadVersionInfo
     * looks up by reflection.
     */
    private class VersionInfo(val toolkit: Toolkit, val versionName: String, val versionCode: Int) {
        enum class Toolkit(val displayName: String, val className: String) {
            REACT_NATIVE("react-native", "com.ralronia.rnbridge.BuildConfig"),
            FLUTTER("flutter", "com.ralronia.flutter.vdoplayer.BuildConfig")
        }
    }

    /**
     * React Native is tried first. Any exception, such as a missing class, a missing field or a
     * failed cast, falls through to Flutter, and a second failure gives null. When both are
     * present, React Native wins.
     */
    private fun detectToolkit(): VersionInfo? {
        return try {
            // Try loading both classes and data from react-native bindings sdk, if available
            loadVersionInfo(VersionInfo.Toolkit.REACT_NATIVE)
        } catch (e: Exception) {
            try {
                // try loading from flutter bindings sdk, if available
                loadVersionInfo(VersionInfo.Toolkit.FLUTTER)
            } catch (f: Exception) {
                null
            }
        }
    }

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    private fun loadVersionInfo(toolkit: VersionInfo.Toolkit): VersionInfo {
        // Both fields are read as static members by passing null to Field.get. A value of the
        // wrong type throws a ClassCastException, which detectToolkit also catches.
        val clazz = Class.forName(toolkit.className)
        val nameField = clazz.getField("VDO_VERSION_NAME")
        val codeField = clazz.getField("VDO_VERSION_CODE")
        val versionName = nameField[null] as String
        val versionCode = codeField[null] as Int
        return VersionInfo(toolkit, versionName, versionCode)
    }

    /**
     * The test is reversed: the literal must contain settingName, so partial names match and the
     * first branch in order wins. For example, "caption" returns the captions icon, not the
     * captionSearch icon, and "peed" returns the speed icon. No match returns 0.
     */
    fun getSettingIconRes(settingName: String): Int {
        if ("captions".contains(settingName)) {
            return R.drawable.ic_captions
        } else if ("aboutPlayer".contains(settingName)) {
            return R.drawable.ic_about_player
        } else if ("speed".contains(settingName)) {
            return R.drawable.ic_speed
        } else if ("quality".contains(settingName)) {
            return R.drawable.ic_quality
        } else if ("chapters".contains(settingName)) {
            return R.drawable.ic_chapters
        } else if ("clearOfflineVideos".contains(settingName)) {
            return R.drawable.ic_clear_offline_videos
        } else if ("feedback".contains(settingName)) {
            return R.drawable.ic_feedback
        } else if ("captionSearch".contains(settingName)) {
            return R.drawable.ic_caption_search
        } else if ("saveOffline".contains(settingName)) {
            return R.drawable.ic_save_offline
        }
        return 0
    }

    /**
     * Uses the same reversed substring matching and branch order as getSettingIconRes, but falls
     * back to setting_default instead of 0.
     */
    fun getSettingStringRes(settingName: String): Int {
        var settingNameRes = R.string.setting_default
        if ("captions".contains(settingName)) {
            settingNameRes = R.string.setting_captions
        } else if ("aboutPlayer".contains(settingName)) {
            settingNameRes = R.string.setting_about_player
        } else if ("speed".contains(settingName)) {
            settingNameRes = R.string.setting_speed
        } else if ("quality".contains(settingName)) {
            settingNameRes = R.string.setting_quality
        } else if ("chapters".contains(settingName)) {
            settingNameRes = R.string.setting_chapters
        } else if ("clearOfflineVideos".contains(settingName)) {
            settingNameRes = R.string.setting_clear_offline_videos
        } else if ("feedback".contains(settingName)) {
            settingNameRes = R.string.setting_feedback
        } else if ("captionSearch".contains(settingName)) {
            settingNameRes = R.string.setting_caption_search
        } else if ("saveOffline".contains(settingName)) {
            settingNameRes = R.string.setting_save_offline
        }
        return settingNameRes
    }

    // Returns true when the device is not in television mode
    private fun isNotTelevision(context: Context): Boolean {
        val uiModeManager =
            context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return (uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION)
    }

    fun isSupported(context: Context): Boolean {
        // A device counts as supported only when it is not in television mode and Play services
        // reports SUCCESS.
        val supported =
            isNotTelevision(context) && GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

        try {
            // Updates the security provider through Play services. Any failure here returns false
            // even when the checks above passed.
            ProviderInstaller.installIfNeeded(context)
        } catch (e: Exception) {
            return false
        }

        return supported
    }

    fun getTimeFromSeconds(seconds: String?): String {
        // Treats the string as whole seconds and shows only minutes within the hour and seconds.
        // For example, "3725" gives 62 % 60 = 2 minutes and 5 seconds, so "02:05". A null value
        // fails at !! and a non-numeric value fails at toInt, and both fall back to "00:00".
        return try {
            val secs = seconds?.toInt()
            String.format("%02d:%02d", secs!!.div(60).rem(60), secs.rem(60))
        } catch (e: Exception) {
            "00:00"
        }
    }

    /**
     * Returns the nearest index from refArray to value val
     * Time: O(n)
     */
    @JvmStatic
    fun nearestIndex(refArray: FloatArray, `val`: Float): Int {
        // An empty array throws at index 0. The strict comparison keeps the earlier index on ties,
        // so [1, 3] with 2 returns 0.
        var curDiff = abs(refArray[0] - `val`)
        var idx = 0
        val size = refArray.size
        for (i in 1 until size) {
            val diff = abs(refArray[i] - `val`)
            if (diff < curDiff) {
                curDiff = diff
                idx = i
            }
        }
        return idx
    }

    fun isCalledFrom(methodName: String): Boolean {
        val callers = Thread.currentThread().stackTrace
        // Looks at no more than the first 15 frames and skips frame 0. The match is a substring
        // match on the method name only, so "play" also matches "playVideo".
        val c = min(callers.size, 15)
        for (i in 1 until c) {
            val call = callers[i].methodName
            if (call.contains(methodName)) return true
        }
        return false
    }

    fun formatDownloadSize(context: Context?, bitrate: Int, duration: Long): String {
        context ?: return ""
        //length of video in bytes
        val sizeBytes = bitrate * (duration / 1000) / 8
        val sz_mb = sizeBytes.toFloat() / (1024 * 1024)
        val sizeTemplate: String
        sizeTemplate = if (sizeBytes == 0L) {
            "-"
        } else if (sz_mb < 1) {
            val sizeTemplateRes = R.string.size_1_mb
            val size = 1
            val fs = context.getString(sizeTemplateRes, size)
            String.format(fs)
        } else if (sz_mb < 1000) {
            val sizeTemplateRes = R.string.size_mb
            val size = sz_mb
            val fs = context.getString(sizeTemplateRes, size)
            String.format(fs)
        } else {
            val df = DecimalFormat("#.#")
            df.roundingMode = RoundingMode.CEILING
            val sizeTemplateRes = R.string.size_gb
            val size = (sz_mb / 1024).toDouble()
            val fs = context.getString(sizeTemplateRes, size)
            String.format(fs)
        }
        return sizeTemplate
    }

    fun formatTimeMillis(timeMillis: Int): String {
        // Truncates to whole seconds and splits them into hours, minutes and seconds. For example,
        // 3,725,000 gives 3725 s, which is 1 h, 2 min and 5 s, so "01:02:05". Hours appear only
        // when above zero, and 59,000 gives "00:59". Minutes and seconds are always two digits.
        val intSec = timeMillis / 1000
        val hr = intSec / 3600
        var rem = intSec - hr * 3600
        val min = rem / 60
        rem -= min * 60
        var formattedTime = ""
        if (hr > 0) {
            formattedTime += if (hr < 10) "0$hr:" else "" + hr + ":"
        }
        formattedTime += if (min > 0) {
            if (min < 10) "0$min:" else "" + min + ":"
        } else "00:"

        formattedTime += if (rem < 10) "0$rem" else "" + rem
        return formattedTime
    }

    fun isAppInForeground(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        // Fills appProcessInfo for the calling process. Both foreground and visible importance
        // count as in the foreground.
        ActivityManager.getMyMemoryState(appProcessInfo)
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    fun showReportDialog(context: Context, mOtp: String, mPlaybackInfo: String): Dialog {
        // Captured by the picker listener and read by the submit handler. It starts at 0 to match
        // the picker's initial value when the user never scrolls.
        var selectedReportOption = 0

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL

        val lpParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Margins and the 400 picker height are raw pixels, not dp.
        lpParams.setMargins(50, 0, 50, 0)

        val lpPickerParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 400
        )
        lpPickerParams.setMargins(50, 0, 50, 0)

        val picker = NumberPicker(context)
        picker.layoutParams = (lpPickerParams)
        val ids = OptionIds.HOLDER.ids
        // Picker indices 0..size-1 map directly onto these ids, which the submit handler
        // indexes with selectedReportOption.
        picker.maxValue = ids.size - 1
        picker.minValue = 0
        picker.displayedValues = ids.map { context.getString(it) }.toTypedArray()
        picker.wrapSelectorWheel = true
        picker.setOnValueChangedListener { _, _, newVal ->
            selectedReportOption = newVal
        }

        val input = EditText(context)
        input.layoutParams = (lpParams)
        input.setBackgroundResource(R.drawable.report_input_background)
        input.textSize = 16F
        input.hint = context.resources.getString(R.string.report_hint)
        input.maxLines = 2

        layout.addView(picker)
        layout.addView(input)

        // The selected reason and the typed message are read when submit is clicked, not when the
        // dialog is built. The request then goes off the main thread through postReport. The
        // returned dialog is already showing.
        return AlertDialog.Builder(context)
            .setPositiveButton(R.string.report_submit) { di, _ ->
                val reportOptionStringId: Int =
                    OptionIds.HOLDER.ids[selectedReportOption]
                val rm =
                    input.text.toString()
                postReport(
                    buildReportBody(
                        context.getString(reportOptionStringId),
                        rm,
                        mOtp,
                        mPlaybackInfo
                    )
                )
                di.dismiss()
            }
            .setNegativeButton(
                R.string.report_cancel
            ) { di, _ ->
                di.dismiss()
            }
            .setView(layout)
            .setTitle(R.string.report_title)
            .setIcon(R.drawable.ic_report_thumb)
            .show()
    }

    private fun buildReportBody(
        reason: String,
        reportMessage: String,
        mOtp: String,
        mPlaybackInfo: String
    ): String {
        // mPlaybackInfo goes into both ReportDetails and ReportRequest. The body sent is whatever
        // ReportRequest.toString produces, posted as application/json.
        val reportDetails = ReportDetails(mOtp, mPlaybackInfo)
        val reportMeta = ReportMeta(reason, reportMessage)
        val reportRequest = ReportRequest(mPlaybackInfo, reportDetails, reportMeta)
        return reportRequest.toString()
    }

    /*
          Posting report using user reportMessage and playback details
         */
    private fun postReport(postBody: String) {
        val networkThread = HandlerThread(
                "DefaultRH:NetworkThread"
            )
        networkThread.start()
        // The callback runs on networkThread's looper, so the blocking network call in sendReport
        // stays off the main thread; the one message sent here delivers the report, and the
        // thread quits once it has run.
        Handler(networkThread.looper) { handleReportMessage(postBody, it) }.sendEmptyMessage(0)
        networkThread.quitSafely()
    }

    /**
     * The Boolean is the Handler.Callback result. false lets the message fall through to
     * Handler.handleMessage, which does nothing for a plain Handler.
     */
    private fun handleReportMessage(postBody: String, it: Message): Boolean {
        // A report that can't be sent (no network) is dropped, not thrown on the network thread.
        return try {
            sendReport(postBody)
        } catch (e: IOException) {
            Log.e("Utils", "Report $e")
            false
        }
    }

    /*
        Low level mechanism to post data to a url
         */
    private fun sendReport(postBody: String): Boolean {
        val url = URL("https://www.player-reports.example/api/playback/report")
        val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        // Getting the output stream opens the connection, so the body is written before connect(),
        // which then has no further effect.
        val wr = OutputStreamWriter(conn.outputStream)
        wr.write(postBody)
        wr.flush()
        wr.close()

        conn.connect()
        // Reading responseCode waits for the request to complete. The status is not checked, and
        // only an IOException from the send keeps the result from being true.
        conn.responseCode
        conn.responseMessage

        // Errors while reading the reply are only logged, so they never change the returned true.
        try {
            Log.e("Utils", "Response " + readResponse(conn))
        } catch (e: IOException) {
            Log.e("Utils", "Response $e")
        }

        return true
    }

    /*
        read response after post to server
         */
    private fun readResponse(conn: HttpURLConnection): String {
        val sb = StringBuilder()
        // Reads the normal stream for 2xx status codes and the error stream otherwise. Lines are
        // appended without separators.
        val input = if (conn.responseCode.toString().startsWith("2")) {
            BufferedInputStream(conn.inputStream)
        } else {
            BufferedInputStream(conn.errorStream)
        }
        val reader = BufferedReader(InputStreamReader(input))
        do {
            val result = reader.readLine() ?: break
            sb.append(result)
        } while (true)

        input.close()
        return sb.toString()
    }

    //create about dialog
    fun createAboutDialog(context: Context): Dialog {
        val dialog = BottomSheetDialog(context, R.style.AboutBottomSheetDialog)
        dialog.setContentView(R.layout.about_player_dialog)
        val backButton = dialog.findViewById<ImageView>(R.id.back_button)
        val playerVersion = dialog.findViewById<AppCompatTextView>(R.id.player_version)

        backButton?.apply {
            setOnClickListener {
                dialog.dismiss()
            }
        }
        playerVersion?.apply {
            // The version shown is a fixed string rather than one read from detectToolkit.
            text = "1.23.4"
        }
        dialog.setOnShowListener {
            // Runs only after the sheet is laid out, when the Material bottom sheet container
            // exists. Setting STATE_EXPANDED opens it fully instead of at peek height.
            val bottomSheet =
                dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!
            val behavior: BottomSheetBehavior<*> =
                BottomSheetBehavior.from<View>(bottomSheet)
            behavior.state =
                BottomSheetBehavior.STATE_EXPANDED
        }
        dialog.show()
        return dialog
    }
}
