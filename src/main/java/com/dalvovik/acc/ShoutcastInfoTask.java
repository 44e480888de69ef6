/*
 * Runs as an AsyncTask. doInBackground fetches the /7.html page on the stream's host and port,
 * joins its lines and parses the body into an AudioSource. onPostExecute then calls the listener
 * on the main thread with either the source or the stream URL and an error code. streamUrl and
 * errorCode are written on the worker thread and read only after it has finished, an order that
 * AsyncTask guarantees.
 */
package com.dalvovik.acc;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets a live stream's stats from its SHOUTcast v1 server's /7.html page, whose body is one line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, AudioSource> {
    /**
     * Negative codes passed to PlaylistListener.onError. A non-200 answer is counted as a bad URL,
     * the same as a malformed one.
     */
    public static final int ERROR_BAD_URL = -1;
    public static final int ERROR_IO = -2;
    public static final int ERROR_BAD_HTML = -3;

    private static final Pattern BODY =
            Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final AudioSourceResolver.PlaylistListener listener;
    private String streamUrl;
    private int errorCode;

    public ShoutcastInfoTask(AudioSourceResolver.PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioSource doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // SHOUTcast v1 serves the page, not the stream, only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_BAD_URL;
                return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            AudioSource source = parse(page.toString());
            if (source == null) {
                errorCode = ERROR_BAD_HTML;
            }
            return source;
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_URL;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static AudioSource parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps any commas in the song title within the last value, e.g.
        // 5,1,9,100,7,128,A, B gives the title A, B. A body with fewer than seven fields counts as
        // bad HTML.
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // The first six fields must parse as integers, surrounding spaces allowed. The title
            // is HTML-decoded, so an entity such as &amp; becomes a plain character.
            return new AudioSource(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), Html.fromHtml(values[6]).toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioSource source) {
        if (source != null) {
            listener.onSourceResolved(source);
        } else {
            listener.onError(streamUrl, errorCode);
        }
    }
}
