/*
 * Checks the now-playing service through bound Messenger clients, in Robolectric, against the
 * local StationServer's HTTP documents on 8642 and its socket feed on 8643. Each test gets a
 * freshly started server and a newly created service, and tearDown destroys the service before it
 * stops the server. A Client keeps a copy of every reply that reaches its handler, and it sends
 * requests whose replyTo points back at that handler. Some tests read the service's private
 * arrThreads map by reflection, to check that one worker thread serves each distinct now-playing
 * source and that it ends when its clients leave.
 */
package com.daldedor.radioapp;

import static com.daldedor.radioapp.UKRDRadioNowPlayingService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.daldedor.radioapp.station.transmitter.NowPlaying;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.StationServer;

@RunWith(RobolectricTestRunner.class)
public class UKRDRadioNowPlayingServiceTest {

    private StationServer objServer;
    private ServiceController<UKRDRadioNowPlayingService> objController;
    private Messenger objService;

    /** A bound client: the messages it receives, in order. */
    private class Client {
        /**
         * A copy-on-write list, so the stream predicates passed to waitFor can iterate over it
         * while the handler keeps appending replies.
         */
        final List<Message> arrReceived = new CopyOnWriteArrayList<>();
        final Messenger objMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message objMessage) {
                // The Looper recycles a Message once handleMessage returns, so only a copy keeps
                // its what and data for later assertions.
                arrReceived.add(Message.obtain(objMessage));
            }
        });

        /**
         * Both bundle keys are always written, even when the value is null, as with unregister.
         * replyTo is how the service learns where to send its answers to this client.
         */
        void send(int intWhat, NowPlaying objNowPlaying, String strCommand) throws RemoteException {
            Message objMessage = Message.obtain(null, intWhat);
            objMessage.replyTo = objMessenger;
            objMessage.getData().putParcelable("com.daldedor.radioapp.currentNowPlayingItem", objNowPlaying);
            objMessage.getData().putString("com.daldedor.radioapp.socketServerSubscriptionCommand", strCommand);
            objService.send(objMessage);
        }

        /**
         * Blocks through TestUtil.waitFor until any reply with that what has arrived. It then
         * returns the earliest such reply, not the newest.
         */
        Message waitFor(int intWhat) throws InterruptedException {
            TestUtil.waitFor(() -> arrReceived.stream().anyMatch(m -> m.what == intWhat));
            return arrReceived.stream().filter(m -> m.what == intWhat).findFirst().get();
        }

        /**
         * Scans from the end, so the newest NOWPLAYING_CHANGED decides the title. It gives null
         * when none has arrived, so callers wait for one first.
         */
        String lastTitle() {
            for (int i = arrReceived.size() - 1; i >= 0; i--) {
                if (arrReceived.get(i).what == MESSAGE_OUT_NOWPLAYING_CHANGED) {
                    NowPlayingItem objItem = arrReceived.get(i).getData().getParcelable("com.daldedor.radioapp.currentNowPlayingItem");
                    return objItem.objTrack.strTitle;
                }
            }
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server is started before the service is created, so the service's first connection
        // finds the ports open.
        objServer = StationServer.start();
        objController = Robolectric.buildService(UKRDRadioNowPlayingService.class).create();
        // The binder returned by onBind is wrapped in a Messenger. Every Client sends through it.
        objService = new Messenger(objController.get().onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed first, so its workers stop before the server closes their
        // sockets.
        objController.destroy();
        objServer.stop();
    }

    private static NowPlaying source(String strType, String strURL, String strHost, int intPort) throws Exception {
        return new NowPlaying(new JSONObject().put("type", strType).put("url", strURL).put("host", strHost).put("port", intPort)
            .put("socket_server_feed_name", "radioapp"));
    }

    @Test
    public void clientsGetTheSocketFeedAsItChanges() throws Exception {
        // The station is taken from the intent that the launcher builds for the settings button,
        // and its first transmitter supplies the source.
        Station objStation = TestUtil.intentFromLauncher(R.id.cmdHomeSettings).getParcelableExtra("com.daldedor.radioapp.currentStation");
        NowPlaying objNowPlaying = objStation.arrTransmitters.get(0).objNowPlaying;
        Client objFirst = new Client();
        objFirst.send(MESSAGE_IN_NOW_PLAYING_OBJECT, objNowPlaying, null);
        objFirst.waitFor(MESSAGE_OUT_SOCKET_SERVER_CONNECTED);
        objFirst.waitFor(MESSAGE_OUT_NOWPLAYING_CHANGED);
        String strFirstTitle = objFirst.lastTitle();
        // Passes only once the feed has moved on to another item, which proves the worker keeps
        // forwarding changes and does not stop after the first one.
        TestUtil.waitFor(() -> !objFirst.lastTitle().equals(strFirstTitle));

        objFirst.send(MESSAGE_IN_SUBSCRIBE, objNowPlaying, "subscribe traffic");
        // Exactly two updates are expected, since the socket server answers each command with a
        // confirmation line and then a line listing the client's subscriptions.
        TestUtil.waitFor(() -> objFirst.arrReceived.stream().filter(m -> m.what == MESSAGE_OUT_SUBSCRIPTION_UPDATE).count() == 2);
        assertTrue(objFirst.arrReceived.stream().anyMatch(m -> m.what == MESSAGE_OUT_SUBSCRIPTION_UPDATE
            && m.getData().getString("com.daldedor.radioapp.socketServerSubscriptionUpdate").contains("[\"traffic\"]")));

        objServer.stop();
        objServer = StationServer.start();
        // A second CONNECTED after the restart shows that the worker reconnected by itself, with
        // no new request from the client.
        TestUtil.waitFor(() -> objFirst.arrReceived.stream().filter(m -> m.what == MESSAGE_OUT_SOCKET_SERVER_CONNECTED).count() == 2);

        // A copy of the source, as another screen would send it, joins the same worker.
        Station objCopy = TestUtil.intentFromLauncher(R.id.cmdHomeSettings).getParcelableExtra("com.daldedor.radioapp.currentStation");
        Client objSecond = new Client();
        objSecond.send(MESSAGE_IN_NOW_PLAYING_OBJECT, objCopy.arrTransmitters.get(0).objNowPlaying, null);
        objSecond.waitFor(MESSAGE_OUT_NOWPLAYING_CHANGED);

        // A single entry means the copied source was matched to the existing worker, so the map's
        // keys must compare NowPlaying objects by value.
        Map<NowPlaying, Thread> arrThreads = ReflectionHelpers.getField(objController.get(), "arrThreads");
        assertEquals(1, arrThreads.size());
        Thread objWorker = arrThreads.get(objNowPlaying);
        objFirst.send(MESSAGE_IN_UNREGISTER_CLIENT, null, null);
        objSecond.send(MESSAGE_IN_UNREGISTER_CLIENT, null, null);
        // The worker may only finish after both clients have unregistered. Its map entry must be
        // gone by then too.
        TestUtil.waitFor(() -> !objWorker.isAlive());
        assertTrue(arrThreads.isEmpty());
    }

    @Test
    public void aSocketThatConnectsAfterTheLastClientLeftIsClosed() throws Exception {
        // The listener's backlog is full, so the worker's connect waits until the queue is accepted.
        try (ServerSocket objListener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket objQueued = new Socket(InetAddress.getLoopbackAddress(), objListener.getLocalPort());
             Socket objAlsoQueued = new Socket(InetAddress.getLoopbackAddress(), objListener.getLocalPort())) {
            // Bounds each accept below, so a worker that never connects fails the test instead of
            // hanging it.
            objListener.setSoTimeout(15000);
            NowPlaying objNowPlaying = source("socketserver", "", "127.0.0.1", objListener.getLocalPort());
            Client objClient = new Client();
            objClient.send(MESSAGE_IN_NOW_PLAYING_OBJECT, objNowPlaying, null);
            // Runs the service's handler, so the worker is started and recorded in arrThreads
            // before it is read on the next line.
            shadowOf(Looper.getMainLooper()).idle();
            Thread objWorker = ReflectionHelpers.<Map<NowPlaying, Thread>>getField(objController.get(), "arrThreads").get(objNowPlaying);
            // Gives the worker time to reach its blocked connect before the only client leaves.
            Thread.sleep(300);
            objClient.send(MESSAGE_IN_UNREGISTER_CLIENT, null, null);
            shadowOf(Looper.getMainLooper()).idle();

            // Accepting and closing the two filler sockets frees the queue, so the worker's
            // pending connect can complete now.
            objListener.accept().close();
            objListener.accept().close();
            try (Socket objWorkerSide = objListener.accept()) {
                objWorkerSide.setSoTimeout(15000);
                // -1 on the first read means the worker closed the socket without writing
                // anything, not even the feed name.
                assertEquals(-1, objWorkerSide.getInputStream().read());
            }
            TestUtil.waitFor(() -> !objWorker.isAlive());
        }
    }

    @Test
    public void pollsUniqueManxAndAudioMatchDocuments() throws Exception {
        Map<String, Client> mapClients = new HashMap<>();
        // One source for each polled document type, all for feed radioapp2. Each type maps to the
        // matching file the server renders from the same playlist item.
        for (String[] arrSource : new String[][]{{"unique", "unique.xml"}, {"manx_xml", "nowplaying.xml"}, {"ubc_audiomatch", "audiomatch.json"}}) {
            Client objClient = new Client();
            objClient.send(MESSAGE_IN_NOW_PLAYING_OBJECT, source(arrSource[0], "http://127.0.0.1:8642/nowplaying/radioapp2/" + arrSource[1], "", 0), null);
            mapClients.put(arrSource[0], objClient);
        }
        for (Client objClient : mapClients.values()) {
            objClient.waitFor(MESSAGE_OUT_NOWPLAYING_CHANGED);
            // All three parsers must pull the same title out of their differently shaped
            // documents.
            assertEquals("Quiet Hours", objClient.lastTitle());
        }
    }

    @Test
    public void reportsErrorsByCode() throws Exception {
        Client objUnknownHost = new Client();
        // "[::1" lacks its closing bracket, so the host cannot be resolved. The error message
        // carries that host string as obj.
        objUnknownHost.send(MESSAGE_IN_NOW_PLAYING_OBJECT, source("socketserver", "", "[::1", 8643), null);
        assertEquals("[::1", objUnknownHost.waitFor(MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_NOWPLAYING_HOST_ADDRESS).obj);

        Client objMalformedURL = new Client();
        // A URL without a scheme should fail before any request is made, with the URL error.
        objMalformedURL.send(MESSAGE_IN_NOW_PLAYING_OBJECT, source("unique", "nowplaying/unique.xml", "", 0), null);
        objMalformedURL.waitFor(MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);

        Client objNotXML = new Client();
        // A JSON document fetched where XML is expected should give the fetch error, not the URL
        // error.
        objNotXML.send(MESSAGE_IN_NOW_PLAYING_OBJECT, source("unique", "http://127.0.0.1:8642/nowplaying/radioapp2/audiomatch.json", "", 0), null);
        objNotXML.waitFor(MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);
    }
}
