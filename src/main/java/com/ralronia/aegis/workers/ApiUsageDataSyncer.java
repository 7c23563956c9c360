/*
 * Background worker that reads per-function usage counts from KeyStore and builds one JSON object
 * keyed as "module.function". It adds device, package, OS and API-level fields and POSTs the
 * result. Stored counts are cleared only after an HTTP 200 reply, so a failed upload leaves them
 * for the next run. doWork reports success on every path, so WorkManager never retries it on its
 * own.
 */
package com.ralronia.aegis.workers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.download.KeyStore;
import usage.ApiUsage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUsageDataSyncer extends Worker {

    private static final String TAG = ApiUsageDataSyncer.class.getName();

    public ApiUsageDataSyncer(Context context, WorkerParameters params){
        super(context, params);
    }

    /**
     * The body is written before connect, and getOutputStream already opens the connection. Only a
     * 200 returns true; any other code returns false, and network errors propagate as IOException.
     * The reply body is read only to be logged.
     */
    private boolean uploadUsage(JSONObject data) throws IOException {
        int responseCode;
        String reportURL = "https://telemetry.example/api/usage/log/";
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
        KeyStore keyStore = KeyStore.getInstance(getApplicationContext());


        List<ApiUsage> data = keyStore.getUsageEntries();
        JSONObject jData = new JSONObject();
        JSONObject fns = new JSONObject();
        // If two entries share a module and function, put overwrites the key and the later count
        // is sent.
        for (ApiUsage entry : data) {
            String fn = String.format("%s.%s", entry.getModule(), entry.getFunction());
            try {
                fns.put(fn, entry.count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The empty check runs after the loop; no entries means no network request.
        if (data.size() == 0) {
            return Result.success();
        }

        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String pkgId = getApplicationContext().getPackageName();

        try {
            jData.put("device_id", deviceId);
            jData.put("package_name", pkgId);
            jData.put("sdk_version", "1.23.4");
            jData.put("os", "android");
            jData.put("device_type", DeviceInfo.getDeviceType(context));
            jData.put("api_level", Build.VERSION.SDK_INT);
            jData.put("fns", fns);

        } catch (JSONException e) {
            // A failed put is only logged, and the partly filled object is still uploaded.
            Log.d(TAG, Log.getStackTraceString(e));
        }

        try {
            // Counts are cleared only when uploadUsage returns true; an IOException leaves them
            // stored.
            if (uploadUsage(jData)) {
                keyStore.clearUsage();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        return Result.success();
    }
}
