package com.daldedor.lib;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFunctions {

    /**
     * Opens a GET request. The stream is null when the server answers other than 200; a server
     * that cannot be reached throws.
     */
    public static InputStreamWithConnection getInputStreamForUrl(String strURL) throws IOException {
        HttpURLConnection objConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(strURL).openConnection());
        objConnection.setConnectTimeout(5000);
        objConnection.setReadTimeout(10000);
        InputStream objInputStream = null;
        if (objConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            objInputStream = objConnection.getInputStream();
        }
        return new InputStreamWithConnection(objInputStream, objConnection);
    }

    /**
     * Writes the whole stream to strFilename in the app's files folder, replacing it.
     */
    public static void writeInputStreamToFile(InputStream objInputStream, String strFilename, Context objContext) throws IOException {
        try (OutputStream objOutputStream = objContext.openFileOutput(strFilename, Context.MODE_PRIVATE)) {
            byte[] arrBuffer = new byte[8192];
            int intRead;
            while ((intRead = objInputStream.read(arrBuffer)) != -1) {
                objOutputStream.write(arrBuffer, 0, intRead);
            }
        }
    }
}
