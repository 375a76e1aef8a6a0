package com.daldedor.lib;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A response body together with the connection it is read from, so that both can be closed.
 */
public class InputStreamWithConnection {

    public InputStream objInputStream;
    public HttpURLConnection objConnection;

    public InputStreamWithConnection(InputStream objInputStream, HttpURLConnection objConnection) {
        this.objInputStream = objInputStream;
        this.objConnection = objConnection;
    }

    public void closeAndDisconnect() throws IOException {
        try {
            if (objInputStream != null) {
                objInputStream.close();
            }
        } finally {
            objConnection.disconnect();
        }
    }
}
