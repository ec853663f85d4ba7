package com.calteto.ma5590a131;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Reads the station's JSON API. Callers run it off the main thread.
 */
public class APIManager {

    /**
     * GETs the API address followed by name and parses the answer as one JSON object; any
     * failure gives null.
     */
    public static JSONObject getDataFromServer(String name) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            connection = (HttpURLConnection) url.openConnection();
            // Each timeout is five seconds, so an unreachable or silent server ends in null rather
            // than holding the polling thread.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped as lines are joined. JSON needs none between tokens.
                body.append(line);
            }
            reader.close();
            // A body that is not one JSON object throws here, so it also gives null.
            return new JSONObject(body.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
