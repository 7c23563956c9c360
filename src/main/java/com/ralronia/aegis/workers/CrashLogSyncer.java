/*
 * Worker that turns each stored crash log into a JSON object. Each object carries device, build,
 * signing, session and toolkit details, and the worker POSTs all of them as one array. The upload
 * timestamp and toolkit info are computed once per run and shared by every entry. Stored logs are
 * cleared only after an HTTP 200 reply, and doWork returns success on every path, so WorkManager
 * never retries it itself.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.playback.util.PlaybackUtils;
import session.SessionManager;
import app.download.KeyStore;
import usage.CrashLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashLogSyncer extends Worker {

    private static final String TAG = CrashLogSyncer.class.getName();

    public CrashLogSyncer(Context context, WorkerParameters params){
        super(context, params);

    }

    /**
     * It works like the usage upload but sends a JSON array. True means a 200 reply; other codes
     * return false, and network failures throw IOException.
     */
    private boolean uploadCrashLogs(JSONArray data) throws IOException {
        int responseCode;
        String reportURL = "https://telemetry.example/api/crash/log";
        URL obj = new URL(reportURL);
        String response = null;

        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");

        con.setRequestProperty("Content-Type", "application/json");
        OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
        wr.write(data.toString());
        wr.flush();
        wr.close();
        con.connect();
        responseCode = con.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream is = con.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuilder sb = new StringBuilder();
            while ( (line = rd.readLine()) != null)
            {
                sb.append(line);
            }
            rd.close();
            response = sb.toString();
            Log.i(TAG, "response: " + response);
            return true;
        } else {
            Log.e(TAG, "error response code = " + responseCode);
            return false;
        }
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        KeyStore keyStore = KeyStore.getInstance(context);
        List<CrashLog> crashLogList = keyStore.getCrashLogs();
        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String pkgId = getApplicationContext().getPackageName();
        JSONArray data = new JSONArray();
        JSONObject clj;

        // Stays null if getToolkitInfoJson throws, and then each entry omits the "toolkit" key.
        JSONObject toolkitJson = null;
        try {
            toolkitJson = PlaybackUtils.INSTANCE.getToolkitInfoJson();
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // current time in UTC, sent as the upload time
        String utcTime = null;
        TimeZone utcZone = TimeZone.getTimeZone("UTC");
        // Locale.US keeps the digits ASCII on any device locale. Setting the UTC zone is needed so
        // the literal Z suffix matches the formatted time.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(utcZone);
        Date currDate = new Date();
        utcTime = formatter.format(currDate);

        for (CrashLog crashLog : crashLogList) {
            // A fresh object per log keeps one log's fields from leaking into the next.
            clj = new JSONObject();

            try {
                clj.put("device_id", deviceId);
                clj.put("package_name", pkgId);
                clj.put("sdk_version", "1.23.4");
                clj.put("dev", DeviceInfo.DEVICE);
                clj.put("man", DeviceInfo.MANUFACTURER);
                clj.put("model", DeviceInfo.MODEL);
                clj.put("brand", DeviceInfo.BRAND);
                clj.put("prod", DeviceInfo.PRODUCT);
                clj.put("type",DeviceInfo.getDeviceType(context));
                clj.put("primary_abi", DeviceInfo.getPrimaryAbi());
                clj.put("secondary_abi", DeviceInfo.getSecondaryAbi());
                clj.put("is_debug", DeviceInfo.isDebuggable(context));
                clj.put("is_signed", DeviceInfo.isSigned(context));
                clj.put("vendor", DeviceInfo.getVendor(context));
                clj.put("api_level", Build.VERSION.SDK_INT);
                clj.put("stack_trace", crashLog.getStackTrace());
                clj.put("crash_time", crashLog.getCrashTime());
                clj.put("crash_data", crashLog.getCrashData());
                clj.put("upload_time", utcTime);
                clj.put("sdkSessionId", SessionManager.getInstance().getSessionId());


                if (toolkitJson != null) {
                    clj.put("toolkit", toolkitJson);
                }
                // An entry is added only after all its puts succeed; a JSONException drops that
                // log from this upload and logs the message.
                data.put(clj);
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
        // An empty store, or one where every entry failed, skips the upload and leaves the stored
        // logs in place.
        if (data.length() == 0) {
            return Result.success();
        }
        try {
            // Logs are cleared only when the server answered 200.
            if (uploadCrashLogs(data)) {
                keyStore.clearCrashLogs();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }


        return Result.success();
    }
}
