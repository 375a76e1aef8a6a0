package com.daldedor.radioapp;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.station.transmitter.NowPlaying;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Bound service that runs one worker thread per now playing source. The thread starts when the
 * first client asks for that source and is stopped when its last client leaves. Clients talk to
 * the service only through Messenger messages.
 */
public class UKRDRadioNowPlayingService extends Service {

	/* Constants */
	public static final int MESSAGE_IN_REGISTER_CLIENT = 1001;
	public static final int MESSAGE_IN_UNREGISTER_CLIENT = 1002;
	public static final int MESSAGE_IN_NOW_PLAYING_OBJECT = 1003;
	public static final int MESSAGE_IN_SUBSCRIBE = 1004;

	/**
	 * Incoming codes are 10xx, outgoing ones 11xx and errors 12xx. Error codes go to every client
	 * of the affected source.
	 */
	public static final int MESSAGE_OUT_CLIENT_REGISTERED = 1101;
	public static final int MESSAGE_OUT_NOWPLAYING_CHANGED = 1102;
	public static final int MESSAGE_OUT_SUBSCRIPTION_UPDATE = 1103;
	public static final int MESSAGE_OUT_SOCKET_SERVER_CONNECTED = 1104;

	/**
	 * For socket errors the host name, or "Reading" or "Connecting", travels in Message.obj. The
	 * other error codes carry no payload.
	 */
	public static final int MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_NOWPLAYING_HOST_ADDRESS = 1200;
	public static final int MESSAGE_OUT_ERROR_SOCKET_IO_ERROR = 1201;
	public static final int MESSAGE_OUT_ERROR_UNABLE_TO_DECODE_INPUT = 1202;
	public static final int MESSAGE_OUT_ERROR_RESPONSE_REQUIRED_PROPERTY_MISSING = 1203;
	public static final int MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL = 1204;
	public static final int MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML = 1205;
	public static final int MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML = 1206;
	public static final int MESSAGE_OUT_ERROR_UNABLE_TO_SUBSCRIBE = 1207;

	public static final int SLEEP_AFTER_XML_ERROR = 10000;



	/* Members */
	private static final String TAG_NAME = "NowPlayingService";
	/**
	 * Every map is keyed by the NowPlaying parcelled in with each client message. An entry added
	 * by one message is found by later ones only if NowPlaying equality treats the separate copies
	 * as the same key.
	 */
	private ConcurrentHashMap<NowPlaying, CopyOnWriteArrayList<Messenger>> arrClientMessengersPerNowPlaying = new ConcurrentHashMap<>();
	private ConcurrentHashMap<NowPlaying, NowPlayingItem> arrLastNowPlayingItemPerNowPlaying = new ConcurrentHashMap<>();
	private ConcurrentHashMap<NowPlaying, Socket> arrSockets = new ConcurrentHashMap<>();
	private HashMap<NowPlaying, Thread> arrThreads = new HashMap<>();
	/**
	 * The handler is created with the service on the main thread, so all incoming messages, and
	 * the map changes they make, run there. The worker threads read the client lists and write the
	 * socket and last-item maps, so those maps and lists are concurrent ones.
	 */
	private Messenger objServiceMessenger = new Messenger(new IncomingHandler(this));

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG_NAME, "onDestroy()");

		// Deregister previous callers
		unregisterClients();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG_NAME, "onBind()");
		// Every client binds to the same Messenger. Replies go to the replyTo that each message
		// carries.
		return (objServiceMessenger.getBinder());
	}

	/**
	 * Types are matched case-insensitively and must match those in stop(). Any other type starts
	 * no worker, though its clients stay registered. Both XML types share the Manx poller.
	 */
	private void setup(NowPlaying objNowPlaying) {
		if (objNowPlaying.strType.equalsIgnoreCase("socketserver")) {
			setupSocketServer(objNowPlaying);
		} else if (objNowPlaying.strType.equalsIgnoreCase("unique")) {
			setupUnique(objNowPlaying);
		} else if (objNowPlaying.strType.equalsIgnoreCase("manx_xml") || objNowPlaying.strType.equalsIgnoreCase("rhema_xml")) {
			setupManx(objNowPlaying);
		} else if (objNowPlaying.strType.equalsIgnoreCase("ubc_audiomatch")) {
			setupUBCAudioMatch(objNowPlaying);
		}
	}

	private void stop(NowPlaying objNowPlaying) {

		if (objNowPlaying.strType.equalsIgnoreCase("socketserver")) {
			stopSocketServer(objNowPlaying);
		} else if (objNowPlaying.strType.equalsIgnoreCase("unique")) {
			stopUnique(objNowPlaying);
		} else if (objNowPlaying.strType.equalsIgnoreCase("manx_xml") || objNowPlaying.strType.equalsIgnoreCase("rhema_xml")) {
			stopManx(objNowPlaying);
		} else if (objNowPlaying.strType.equalsIgnoreCase("ubc_audiomatch")) {
			stopUBCAudioMatch(objNowPlaying);
		}
	}

	private void setupSocketServer(NowPlaying objNowPlaying) {
		Log.d(TAG_NAME, "setupSocketServer()");
		// The thread is stored before starting so that stop() can find and interrupt it straight
		// away.
		arrThreads.put(objNowPlaying, new Thread(new SocketThread(objNowPlaying)));
		arrThreads.get(objNowPlaying).start();

	}

	private void stopSocketServer(NowPlaying objNowPlaying) {
		// Interrupting only cuts the back-off sleep short. A thread blocked in readLine stays
		// blocked until the socket below is closed, so both steps are needed.
		stopNowPlayingThread(objNowPlaying); // First interrupt whatever this is doing...

		//stop the socket
		if (arrSockets.containsKey(objNowPlaying)) {
			// isConnected remains true after close, so an already closed socket may be closed
			// again here, which Socket ignores.
			if (arrSockets.get(objNowPlaying) != null && arrSockets.get(objNowPlaying).isConnected()) {
				try {
					arrSockets.get(objNowPlaying).close();
				} catch (Exception e) {
					Log.e(TAG_NAME, "Error closing socket");
					e.printStackTrace();
				}
			}

			arrSockets.remove(objNowPlaying);
		}


	}

	/**
	 * An interrupt only cuts a sleep short. The thread ends when its loop condition next finds no
	 * clients for the source, so the client list must be emptied or removed for the thread to
	 * finish.
	 */
	private void stopNowPlayingThread(NowPlaying objNowPlaying) {
		try {
			if (arrThreads.containsKey(objNowPlaying)) {
				if (arrThreads.get(objNowPlaying) != null) {
					arrThreads.get(objNowPlaying).interrupt();
				}
				arrThreads.remove(objNowPlaying);
			}
		} catch (Exception e) {
			Log.e(TAG_NAME, "Exception interrupting socket thread");
			e.printStackTrace();
		}

	}


	/* Now Playing integration: Manx's XMLs */
	private void setupManx(NowPlaying objNowPlaying) {
		Log.d(TAG_NAME, "setupManx()");
		arrThreads.put(objNowPlaying, new Thread(new ManxThread(objNowPlaying)));
		arrThreads.get(objNowPlaying).start();

	}

	private void stopManx(NowPlaying objNowPlaying) {
		stopNowPlayingThread(objNowPlaying); // First interrupt whatever this is doing...
	}

	/* Now Playing integration: Unique XMLs */
	private void setupUnique(NowPlaying objNowPlaying) {
		Log.d(TAG_NAME, "setupUnique()");

		arrThreads.put(objNowPlaying, new Thread(new UniqueThread(objNowPlaying)));
		arrThreads.get(objNowPlaying).start();
	}

	private void stopUnique(NowPlaying objNowPlaying) {
		stopNowPlayingThread(objNowPlaying); // First interrupt whatever this is doing...
	}

	/* Now Playing integration: UBC Audio Match */
	private void setupUBCAudioMatch(NowPlaying objNowPlaying) {
		Log.d(TAG_NAME, "setupUBCAudioMatch()");

		arrThreads.put(objNowPlaying, new Thread(new UBCAudioMatchThread(objNowPlaying)));
		arrThreads.get(objNowPlaying).start();
	}

	private void stopUBCAudioMatch(NowPlaying objNowPlaying) {
		stopNowPlayingThread(objNowPlaying); // First interrupt whatever this is doing...
	}

	/**
	 * Variant for codes that carry a text payload in Message.obj.
	 */
	private void sendMessageToClient(NowPlaying objNowPlaying, int intMessageID, String strString) {
		Log.d(TAG_NAME, "sendMessageToClient(<NowPlaying>, " + intMessageID + ", " + strString + ")");

		// Will fail if a client has not yet registered
		if (arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)) {
			if (arrClientMessengersPerNowPlaying.get(objNowPlaying) != null) {
				try {
					for (Messenger objClient : arrClientMessengersPerNowPlaying.get(objNowPlaying)) {
						try {
							objClient.send(Message.obtain(null, intMessageID, strString));

							Log.d(TAG_NAME, " => Sent to " + objClient.toString());
						} catch (RemoteException e) {
							Log.e(TAG_NAME, "Error: Unable to send message [" + intMessageID + " and string] to client");
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					Log.e(TAG_NAME, "Exception thrown sending message to client: " + e.toString());
					e.printStackTrace();
				}
			} //else We have arrClientMessengers but the messenger is null for some reason, so do nothing more here
		} //else The arrClientMessengers hashmap does not yet contain this NowPlaying, so do nothing here
	}

	private void sendMessageToClient(NowPlaying objNowPlaying, int intMessageID) {
		Log.d(TAG_NAME, "sendMessageToClient(" + objNowPlaying.toString() + ", " + intMessageID + ")");

		// Will fail if a client has not yet registered
		if (arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)) {
			if (arrClientMessengersPerNowPlaying.get(objNowPlaying) != null) {
				try {
					for (Messenger objClient : arrClientMessengersPerNowPlaying.get(objNowPlaying)) {
						sendMessageToClient(objClient, intMessageID);
					}
				} catch (Exception e) {
					Log.e(TAG_NAME, "Exeption thrown sending message to client: " + e.toString());
					e.printStackTrace();
				}
			} //else We have arrClientMessengers but the messenger is null for some reason, so do nothing more here
		} //else The arrClientMessengers hashmap does not yet contain this NowPlaying, so do nothing here
	}

	/**
	 * Sends to a single messenger, used for replies to the client that asked.
	 */
	private void sendMessageToClient(Messenger objClient, int intMessageID) {
		Log.d(TAG_NAME, "sendMessageToClient(" + objClient.toString() + ", " + intMessageID + ")");

		try {
			objClient.send(Message.obtain(null, intMessageID));
		} catch (RemoteException e) {
			Log.e(TAG_NAME, "Error: Unable to send message [" + intMessageID + "] to client");
			e.printStackTrace();
		}
	}


	/**
	 * Subscription and confirmation JSON travels as a string in the data Bundle, not as an object.
	 */
	private void sendMessageToClient(NowPlaying objNowPlaying, JSONObject objResponse) {
		Log.d(TAG_NAME, "Sending subscription JSON: " + objResponse.toString());

		// Will fail if a client has not yet registered
		if (arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)) {
			if (arrClientMessengersPerNowPlaying.get(objNowPlaying) != null) {
				try {
					for (Messenger objClient : arrClientMessengersPerNowPlaying.get(objNowPlaying)) {
						Message objMessage = Message.obtain(null, MESSAGE_OUT_SUBSCRIPTION_UPDATE);
						objMessage.getData().putString("com.daldedor.radioapp.socketServerSubscriptionUpdate", objResponse.toString());

						try {
							objClient.send(objMessage);

							Log.d(TAG_NAME, " => Sent to " + objClient.toString());
						} catch (RemoteException e) {
							Log.e(TAG_NAME, " => Error: Unable to send to " + objClient.toString() + ": " + e.toString());
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					Log.e(TAG_NAME, "Exception thrown sending message to client: " + e.toString());
					e.printStackTrace();
				}
			} //else We have arrClientMessengers but the messenger is null for some reason, so do nothing more here
		} //else The arrClientMessengers hashmap does not yet contain this NowPlaying, so do nothing here
	}

	/**
	 * Only items with intType 1 are cached and forwarded. Any other item is dropped here without
	 * reaching clients.
	 */
	private void sendMessageToClient(NowPlaying objNowPlaying, NowPlayingItem objNowPlayingItem) {

		if (objNowPlaying.strSocketServerFeedName != null && !objNowPlaying.strSocketServerFeedName.isEmpty() && objNowPlayingItem.objTrack != null && objNowPlayingItem.objTrack.strTitle != null) {
			Log.d(TAG_NAME, "sendMessageToClient(" + objNowPlaying.strSocketServerFeedName + ", " + objNowPlayingItem.objTrack.strTitle + ")");
		} else {
			Log.d(TAG_NAME, "sendMessageToClient(" + objNowPlaying.toString() + ", " + objNowPlayingItem.toString() + ")");
		}


		// Only items of type 1 are passed on
		if (objNowPlayingItem.intType == 1) {

			// Keep it for the next client
			arrLastNowPlayingItemPerNowPlaying.put(objNowPlaying, objNowPlayingItem);

			if (arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)) { // Will fail if a client has not yet registered
				if (arrClientMessengersPerNowPlaying.get(objNowPlaying) != null) {

					try {
						for (Messenger objClient : arrClientMessengersPerNowPlaying.get(objNowPlaying)) {

							Message objMessage = Message.obtain(null, MESSAGE_OUT_NOWPLAYING_CHANGED);
							objMessage.getData().putParcelable("com.daldedor.radioapp.currentNowPlayingItem", objNowPlayingItem);
							objMessage.getData().putParcelable("com.daldedor.radioapp.nowPlayingItemSource", objNowPlaying);

							try {
								objClient.send(objMessage);

								Log.d(TAG_NAME, " => Sent to " + objClient.toString());
							} catch (RemoteException e) {
								Log.e(TAG_NAME, " => Error: Unable to send to " + objClient.toString() + ": " + e.toString());
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						Log.e(TAG_NAME, "Exception thrown sending message to client: " + e.toString());
						e.printStackTrace();
					}

				} //else We have arrClientMessengers but the messenger is null for some reason, so do nothing more here
			} //else The arrClientMessengers hashmap does not yet contain this NowPlaying, so do nothing here
		}
	}

	private void unregisterClients() {
		unregisterClient(null);
	}

	/**
	 * A null messenger removes every client. Emptied sources are collected first, then stopped and
	 * removed after the loop.
	 */
	private void unregisterClient(Messenger objMessenger) {

		ArrayList<NowPlaying> arrEmptyItems = new ArrayList<NowPlaying>();

		// First, remove that client messenger from the client messenger array
		//  NB: We don't send it any deregistration message
		for (Map.Entry<NowPlaying, CopyOnWriteArrayList<Messenger>> objEntry : arrClientMessengersPerNowPlaying.entrySet()) {
			if (objMessenger == null) { // Clear all clients
				objEntry.getValue().clear();
			} else { // Remove just the one client that's calling us
				if (objEntry.getValue().contains(objMessenger)) {
					objEntry.getValue().remove(objMessenger);
				}
			}

			// If the client array is empty, we won't be needing to use this source
			if (objEntry.getValue().isEmpty()) {
				arrEmptyItems.add(objEntry.getKey());
			}
		}

		// Stop all unnecessary sources
		for (int i = 0; i < arrEmptyItems.size(); i++) {
			// This source's client list is already empty here, so its worker's loop condition
			// fails once the interrupt wakes it.
			stop(arrEmptyItems.get(i));

			arrClientMessengersPerNowPlaying.remove(arrEmptyItems.get(i));
		}
	}

	/**
	 * Runs off the main thread because Android forbids network writes there with
	 * NetworkOnMainThreadException.
	 */
	private void subscribe(NowPlaying objNowPlaying, String strSubscriptionCommand) {
		new SubscribeAsync(this, objNowPlaying, strSubscriptionCommand).execute();
	}

	private static class SubscribeAsync extends AsyncTask<Void, Void, Void> {

		private final WeakReference<UKRDRadioNowPlayingService> objParent;
		private NowPlaying objNowPlaying;
		private String strSubscriptionCommand;

		SubscribeAsync(UKRDRadioNowPlayingService objContext, NowPlaying objNowPlaying, String strSubscriptionCommand) {
			objParent = new WeakReference<>(objContext);
			this.objNowPlaying = objNowPlaying;
			this.strSubscriptionCommand = strSubscriptionCommand;
		}

		@Override
		protected Void doInBackground(Void... voids) {

			UKRDRadioNowPlayingService oUKRDRadioNowPlayingService = objParent.get();
			if (oUKRDRadioNowPlayingService == null) {
				return null;
			}

			Socket objSocket = null;
			// The socket exists only once SocketThread has connected. A subscription sent before
			// that, or to a non-socket source, is reported as
			// MESSAGE_OUT_ERROR_UNABLE_TO_SUBSCRIBE.
			if (oUKRDRadioNowPlayingService.arrSockets.containsKey(objNowPlaying)) {
				objSocket = oUKRDRadioNowPlayingService.arrSockets.get(objNowPlaying);
			}

			if (objSocket != null && objSocket.isConnected()) {
				try {
					Log.d(TAG_NAME, "Sending subscription request to socket server: " + strSubscriptionCommand);

					// Auto-flush makes println send the command at once. The writer is left open
					// because closing it would close the socket.
					PrintWriter objWriter = new PrintWriter(objSocket.getOutputStream(), true);
					objWriter.println(strSubscriptionCommand);

				} catch (Exception e) {
					Log.e(TAG_NAME, "Error sending subscription request to socket server");
					e.printStackTrace();
					oUKRDRadioNowPlayingService.sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_SUBSCRIBE);
				}
			} else {
				Log.d(TAG_NAME, "No socket to send subscription command to");
				oUKRDRadioNowPlayingService.sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_SUBSCRIBE);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

		}
	}

	/**
	 * Static with a weak reference so queued messages do not keep a destroyed service alive.
	 * Messages arriving after that are dropped.
	 */
	private static class IncomingHandler extends Handler {

		private final WeakReference<UKRDRadioNowPlayingService> objUKRDRadioNowPlayingServiceWeakReference;

		IncomingHandler(UKRDRadioNowPlayingService objContext) {
			objUKRDRadioNowPlayingServiceWeakReference = new WeakReference<>(objContext);
		}

		@Override
		public void handleMessage(Message objMessage) {

			UKRDRadioNowPlayingService oUKRDRadioNowPlayingService = objUKRDRadioNowPlayingServiceWeakReference.get();
			if (oUKRDRadioNowPlayingService == null) {
				return;
			}

			switch (objMessage.what) {
				// New client is connecting
				case MESSAGE_IN_REGISTER_CLIENT:
					Log.d(TAG_NAME, "Incoming: MESSAGE_IN_REGISTER_CLIENT");

					// Confirm back to the client
					oUKRDRadioNowPlayingService.sendMessageToClient(objMessage.replyTo, MESSAGE_OUT_CLIENT_REGISTERED);
					break;

				// Client is disconnecting
				case MESSAGE_IN_UNREGISTER_CLIENT:
					Log.d(TAG_NAME, "Incoming: MESSAGE_IN_UNREGISTER_CLIENT");

					// Manage the array of clients
					oUKRDRadioNowPlayingService.unregisterClient(objMessage.replyTo);
					break;
				case MESSAGE_IN_NOW_PLAYING_OBJECT:
					Log.d(TAG_NAME, "Incoming: MESSAGE_IN_NOW_PLAYING_OBJECT");
					// The Bundle needs the app's class loader to unparcel NowPlaying; without it
					// getParcelable cannot find the class.
					objMessage.getData().setClassLoader(NowPlaying.class.getClassLoader());
					// Incoming messages carry the source NowPlaying under the same key that
					// outgoing messages use for the NowPlayingItem.
					NowPlaying objNowPlaying = objMessage.getData().getParcelable("com.daldedor.radioapp.currentNowPlayingItem");

					// A message without a NowPlaying is answered like a registration and joins no
					// source.
					if (objNowPlaying == null) {
						oUKRDRadioNowPlayingService.sendMessageToClient(objMessage.replyTo, MESSAGE_OUT_CLIENT_REGISTERED);
					} else {
						// If no client is monitoring this Now Playing source yet...
						if (!oUKRDRadioNowPlayingService.arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)) {

							CopyOnWriteArrayList<Messenger> arrClients = new CopyOnWriteArrayList<Messenger>();

							//...add this client to the array...
							arrClients.add(objMessage.replyTo);
							oUKRDRadioNowPlayingService.arrClientMessengersPerNowPlaying.put(objNowPlaying, arrClients);

							// ...and setup the Now Playing engine
							oUKRDRadioNowPlayingService.setup(objNowPlaying);
						} else if (!oUKRDRadioNowPlayingService.arrClientMessengersPerNowPlaying.get(objNowPlaying).contains(objMessage.replyTo)) {

							// ...otherwise, add a client messenger to monitor this Now Playing source
							oUKRDRadioNowPlayingService.arrClientMessengersPerNowPlaying.get(objNowPlaying).add(objMessage.replyTo);

							//Send the socket server connected message
							if (objNowPlaying.strType.equalsIgnoreCase("socketserver") && oUKRDRadioNowPlayingService.arrSockets.containsKey(objNowPlaying) && oUKRDRadioNowPlayingService.arrSockets.get(objNowPlaying).isConnected()) {
								// This message and the cached-item replay below go to every client
								// of the source, not just the newcomer. Existing clients receive
								// them again.
								oUKRDRadioNowPlayingService.sendMessageToClient(objNowPlaying, MESSAGE_OUT_SOCKET_SERVER_CONNECTED);
							}

							if (oUKRDRadioNowPlayingService.arrLastNowPlayingItemPerNowPlaying.containsKey(objNowPlaying)) {
								oUKRDRadioNowPlayingService.sendMessageToClient(objNowPlaying, oUKRDRadioNowPlayingService.arrLastNowPlayingItemPerNowPlaying.get(objNowPlaying));
							}
						}
					}


					break;

				case MESSAGE_IN_SUBSCRIBE:
					Log.d(TAG_NAME, "Incoming: MESSAGE_IN_SUBSCRIBE");

					objMessage.getData().setClassLoader(NowPlaying.class.getClassLoader());
					NowPlaying objSubscription = objMessage.getData().getParcelable("com.daldedor.radioapp.currentNowPlayingItem");
					if (objSubscription != null) {
						oUKRDRadioNowPlayingService.subscribe(objSubscription, objMessage.getData().getString("com.daldedor.radioapp.socketServerSubscriptionCommand"));
					}

					break;
				default:
					super.handleMessage(objMessage);
			}
		}
	}

	private class SocketThread implements Runnable {

		NowPlaying objNowPlaying;

		SocketThread(NowPlaying objNowPlaying) {
			this.objNowPlaying = objNowPlaying;
		}

		public void run() {

			InetAddress objAddress = null;
			try {
				// The host is resolved once. If that fails, the thread reports it and ends without
				// retrying or stopping the service.
				objAddress = InetAddress.getByName(objNowPlaying.strHost);
			} catch (UnknownHostException e) {
				sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_NOWPLAYING_HOST_ADDRESS, objNowPlaying.strHost);
				return;
			}

			try {
				int intSocketConnectionAttempts = 0;

				// Loop through reconnecting to socket as often as necessary
				while (arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)
						&& arrClientMessengersPerNowPlaying.get(objNowPlaying) != null
						&& arrClientMessengersPerNowPlaying.get(objNowPlaying).size() > 0) {

					try {
						// The constructor connects or throws, so the check below passes for every
						// socket that reaches it.
						Socket objSocket = new Socket(objAddress, objNowPlaying.intPort);
						// The socket is stored before the feed handshake. This lets
						// stopSocketServer and subscription requests reach it while this thread is
						// blocked reading.
						arrSockets.put(objNowPlaying, objSocket);
						// The last client may have left while this connected, too early for
						// stopSocketServer to find the socket, so it is closed here instead.
						if (arrClientMessengersPerNowPlaying.get(objNowPlaying) == null || arrClientMessengersPerNowPlaying.get(objNowPlaying).isEmpty()) {
							objSocket.close();
						}

						if (objSocket.isConnected()) {

							// Reset number of attempts
							intSocketConnectionAttempts = 0;

							// Tell the server which feed we want
							new PrintWriter(objSocket.getOutputStream(), true).println(objNowPlaying.strSocketServerFeedName);

							//Send the socket server connected message
							sendMessageToClient(objNowPlaying, MESSAGE_OUT_SOCKET_SERVER_CONNECTED);

							// Keep reading data from the socket
							BufferedReader objReader = new BufferedReader(new InputStreamReader(objSocket.getInputStream()));

							String strInput = "";

							// Socket.isConnected stays true after close, so this loop ends only
							// through the isClosed check or a null line at end of stream.
							while (objSocket.isConnected() && !objSocket.isClosed() && strInput != null) {

								// Read in data and parse to JSON
								try {
									strInput = objReader.readLine(); // Nb: Must include \n at end of string

									if (strInput != null) {

										try {
											JSONObject objJSON = new JSONObject(strInput);

											// optString yields "" when type is missing, so untyped
											// objects fall to the default branch and are treated
											// as now playing items.
											String strJSONType = objJSON.optString("type");
											switch (strJSONType) {
												case "subscription":
													sendMessageToClient(objNowPlaying, objJSON);
													break;
												case "keep-alive":
													// Nothing to do
													break;
												case "confirmation":
													// Confirmations are forwarded only when the app's
													// resource flag enables them.
													if (getResources().getBoolean(R.bool.handleSocketServerSubscribedEvents)) {
														sendMessageToClient(objNowPlaying, objJSON);
													}
													break;
												default:
													// Convert to a NowPlayingItem object
													NowPlayingItem objNowPlayingItem = new NowPlayingItem(objJSON, "socketserver");

													sendMessageToClient(objNowPlaying, objNowPlayingItem);
													break;
											}


										} catch (JSONException e) {
											Log.e(TAG_NAME, "Unable to convert response into JSON object");
											sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_DECODE_INPUT);
										}

									}

								} catch (IOException e) {
									Log.e(TAG_NAME, "Error reading from socket: " + e.toString());
									sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_SOCKET_IO_ERROR, "Reading");

									if (objSocket.isConnected()) {
										// Closing here leaves a closed socket for the stop path
										// and the reconnect loop, and the null below ends the
										// inner loop.
										objSocket.close();
									}
									strInput = null;
								}
							}

							if (objSocket.isConnected() && strInput == null) {
								objSocket.close();
							}

						}

					} catch (IOException e) {
						Log.e(TAG_NAME, "Error connecting to socket");
						e.printStackTrace();
						sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_SOCKET_IO_ERROR, "Connecting");
					} catch (Exception e) {
						Log.e(TAG_NAME, "Error performing socket operations");
						e.printStackTrace();
						sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_SOCKET_IO_ERROR, "Connecting");
					}

					//Increment connection attempts
					intSocketConnectionAttempts++;

					try {
						// Back off further the more attempts have failed
						if (intSocketConnectionAttempts <= 1) {
							Thread.sleep(500);
						} else if (intSocketConnectionAttempts < 10) {
							Thread.sleep(5000);
						} else {
							Thread.sleep(120000);
							// Start counting attempts again after the long wait
							intSocketConnectionAttempts = 0;
						}
					} catch (InterruptedException e) {
						// The loop condition decides whether to carry on
					}

				} //end - while loop
			} catch (Exception e) {
				Log.e(TAG_NAME, "Exception thrown in Socket thread: " + e.toString());
				e.printStackTrace();
			}

			// Reached once the loop finds no clients or an unexpected exception escapes it. A
			// bound service keeps running after stopSelf until all clients unbind.
			UKRDRadioNowPlayingService.this.stopSelf();

		} // End - Run()
	}




	private class ManxThread implements Runnable {
		NowPlaying objNowPlaying;

		ManxThread(NowPlaying objNowPlaying) {
			this.objNowPlaying = objNowPlaying;
		}

		public void run() {

			URL objFullURL = null;
			try {
				// A malformed URL is reported once and the thread ends. The source keeps its
				// clients but gets no updates.
				objFullURL = new URL(objNowPlaying.strURL);
			} catch (MalformedURLException e) {
				Log.e(TAG_NAME, "Error resolving NowPlaying XML url: " + objNowPlaying.strURL);
				sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);
			}

			// Do we have a url to grab?
			if (objFullURL != null) {
				try {
					String strPreviousNowPlaying = "";

					// Retry delay used after an empty, missing or unreadable response.
					int intXMLSnoozePeriodSeconds = 10;

					// Loop through checking the status of this when necessary
					while (arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)
							&& arrClientMessengersPerNowPlaying.get(objNowPlaying).size() > 0) {

						// This will change the snooze period below
						int nextUpdate_msec = objNowPlaying.intUpdate * 1000; //default to objNowPlaying.intUpdate period


						HttpURLConnection httpConn = null;
						try {
							httpConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(objFullURL.openConnection());
							httpConn.setConnectTimeout(5000); // 5 seconds
							httpConn.setReadTimeout(10000); // 10 seconds, so that a stalled server is polled again

							// Now we open a connection and read the response to it
							httpConn.connect();

							// Grab the XML data
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							DocumentBuilder documentBuilder = factory.newDocumentBuilder();
							// Never fetch external entities
							documentBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
							Document objDocument = documentBuilder.parse(new InputSource(httpConn.getInputStream()));

							NodeList arrNodes = objDocument.getElementsByTagName("nowplaying");

							// Zero or several <nowplaying> elements both count as unusable and are
							// retried after 10 s.
							if (arrNodes.getLength() == 1) { // There must be one <nowplaying> property in the XML

								// Grab the info from the XML
								NowPlayingItem objNowPlayingItem = new NowPlayingItem(arrNodes);

								Log.d(TAG_NAME, "Retrieved ok, " + objNowPlayingItem.objTrack.strTitle + " - " + objNowPlayingItem.objTrack.objArtist.strName);
								// Forwarded on every successful poll, whether or not the title
								// changed.
								sendMessageToClient(objNowPlaying, objNowPlayingItem);

								if (!objNowPlayingItem.objTrack.strTitle.isEmpty()) {

									// If the XML has the same data as last time
									if (objNowPlayingItem.objTrack.strTitle.equalsIgnoreCase(strPreviousNowPlaying) || strPreviousNowPlaying.isEmpty()) {
										Log.d(TAG_NAME, "Same track as last time (or first pass), sleeping for " + objNowPlaying.intUpdate + "s...");
									} else { // We have retrieved a different track
										nextUpdate_msec = 120 * 1000; //Wait 2 minutes

										Log.d(TAG_NAME, "Different track found from last time, sleeping for 2 minutes...");
									}

									strPreviousNowPlaying = objNowPlayingItem.objTrack.strTitle;
								} else { // No info in XML
									nextUpdate_msec = intXMLSnoozePeriodSeconds * 1000;
									Log.d(TAG_NAME, "No info in XML tags, sleeping for " + intXMLSnoozePeriodSeconds + "s...");
								}

							} else {
								nextUpdate_msec = intXMLSnoozePeriodSeconds * 1000;
								Log.d(TAG_NAME, "<nowplaying> tag not found, sleeping for " + intXMLSnoozePeriodSeconds + "s...");
							}


						} // End - try
						catch (DOMException e) {
							nextUpdate_msec = intXMLSnoozePeriodSeconds * 1000;

							Log.e(TAG_NAME, "DOM exception loading now playing XML: " + e.code);
							e.printStackTrace();
							sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML);
						} catch (SAXParseException e) { // Used to catch 404 file not founds
							nextUpdate_msec = intXMLSnoozePeriodSeconds * 1000;

							Log.d(TAG_NAME, "Now playing XML file 404'd, sleeping for " + intXMLSnoozePeriodSeconds + "s...");
						} catch (Exception e) {
							nextUpdate_msec = intXMLSnoozePeriodSeconds * 1000;

							Log.e(TAG_NAME, "Unknown exception loading now playing XML, sleeping for " + intXMLSnoozePeriodSeconds + "s...");
							e.printStackTrace();
							sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);
						} finally {
							// Also on an error, which would otherwise leave the connection open
							if (httpConn != null) {
								httpConn.disconnect();
							}
						}


						// Snooze
						try {
							Thread.sleep(nextUpdate_msec);
						} catch (InterruptedException e) {
							// The loop condition decides whether to carry on
						}

					} // End - while loop
				} catch (Exception e) {
					Log.e(TAG_NAME, "Exception thrown in Manx thread: " + e.toString());
					e.printStackTrace();
				}


			} // End - if objFullURL != null

		}
	}


	private class UniqueThread implements Runnable {
		NowPlaying objNowPlaying;

		UniqueThread(NowPlaying objNowPlaying) {
			this.objNowPlaying = objNowPlaying;
		}

		public void run() {
			URL objFullURL = null;
			try {
				objFullURL = new URL(objNowPlaying.strURL);
			} catch (MalformedURLException e) {
				Log.e(TAG_NAME, "Error resolving NowPlaying XML url: " + objNowPlaying.strURL);
				sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);
			}

			// Do we have a url to grab?
			if (objFullURL != null) {
				try {
					String strPreviousNowPlaying = "";

					// Loop through checking the status of this when necessary
					while (arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)
							&& arrClientMessengersPerNowPlaying.get(objNowPlaying).size() > 0) {


						// Snooze
						int nextUpdate_msec = 10*1000;
						// Default wait is 10 s. Only a title change after the first poll sets a
						// longer one.
						HttpURLConnection httpConn = null;
						try {
							httpConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(objFullURL.openConnection());
							httpConn.setConnectTimeout(5000); // 5 seconds
							httpConn.setReadTimeout(10000); // 10 seconds, so that a stalled server is polled again

							// Now we open a connection and read the response to it
							httpConn.connect();

							// Grab the XML data
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							DocumentBuilder documentBuilder = factory.newDocumentBuilder();
							// Never fetch external entities
							documentBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
							Document objDocument = documentBuilder.parse(new InputSource(httpConn.getInputStream()));


							NodeList arrPlayoutItems = objDocument.getElementsByTagName("playoutItem");

							NowPlayingItem objNowPlayingItem;
							// Exactly one playoutItem is required. Otherwise a blank
							// NowPlayingItem goes to sendMessageToClient, which forwards it only
							// if its intType is 1.
							if (arrPlayoutItems.getLength() == 1) {
								// Grab the info from the XML
								objNowPlayingItem = new NowPlayingItem(arrPlayoutItems.item(0).getAttributes());

								// The first poll only records the title. On a later change the
								// next poll waits the track duration less 30 s, so 215 s gives 185
								// s. Durations of 30 s or less, and unchanged titles, keep 10 s.
								if (!strPreviousNowPlaying.isEmpty() && !objNowPlayingItem.objTrack.strTitle.equalsIgnoreCase(strPreviousNowPlaying)) {
									// We have retrieved a different track: sleep for duration - 30s if it is long enough
									if (objNowPlayingItem.objTrack.intDuration > 30) {
										nextUpdate_msec = (objNowPlayingItem.objTrack.intDuration - 30) * 1000;
									}
									strPreviousNowPlaying = objNowPlayingItem.objTrack.strTitle;
								} else if (strPreviousNowPlaying.isEmpty()) {
									strPreviousNowPlaying = objNowPlayingItem.objTrack.strTitle;
								}

							} else {
								// We have an invalid XML response
								objNowPlayingItem = new NowPlayingItem();
							}

							sendMessageToClient(objNowPlaying, objNowPlayingItem);

						} catch (DOMException e) {
							Log.e(TAG_NAME, "DOM exception loading advert XML: " + e.code);
							sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML);
						} catch (Exception e) {
							Log.e(TAG_NAME, "Unknown exception loading advert XML");
							sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);
						} finally {
							// Also on an error, which would otherwise leave the connection open
							if (httpConn != null) {
								httpConn.disconnect();
							}
						}
						// Snooze
						try {
							Thread.sleep(nextUpdate_msec);
						} catch (InterruptedException e) {
							// The loop condition decides whether to carry on
						}

					} // End - while loop
				} catch (Exception e) {
					Log.e(TAG_NAME, "Exception thrown in Unique thread: " + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	private class UBCAudioMatchThread implements Runnable {

		NowPlaying objNowPlaying;

		UBCAudioMatchThread(NowPlaying objNowPlaying) {
			this.objNowPlaying = objNowPlaying;
		}

		public void run() {
			URL objFullURL = null;
			try {
				objFullURL = new URL(objNowPlaying.strURL);
			} catch (MalformedURLException e) {
				Log.e(TAG_NAME, "Error resolving NowPlaying JSON url: " + objNowPlaying.strURL);
				sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_RESOLVE_XML_URL);
			}

			// Do we have a url to grab?
			if (objFullURL != null) {
				try {
					String strPreviousNowPlayingTitle = "";

					// Loop through checking the status of this when necessary
					while (arrClientMessengersPerNowPlaying.containsKey(objNowPlaying)
							&& arrClientMessengersPerNowPlaying.get(objNowPlaying).size() > 0) {

						//default delay
						int nextUpdate_msec = 10 * 1000;

						HttpURLConnection httpConn = null;
						try {
							httpConn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(objFullURL.openConnection());
							httpConn.setConnectTimeout(5000); // 5 seconds
							httpConn.setReadTimeout(10000); // 10 seconds, so that a stalled server is polled again

							// Now we open a connection and read the response to it
							httpConn.connect();

							InputStream inStream = httpConn.getInputStream();

							// Read the response
							String strJSONData;
							try {
								// The body is decoded as ISO-8859-1 and rejoined with a \n after
								// every line, including the last. A read failure leaves the body
								// empty.
								BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "iso-8859-1"), 8);
								StringBuilder sb = new StringBuilder();
								String strLine;
								while ((strLine = reader.readLine()) != null) {
									sb.append(strLine).append("\n");
								}
								inStream.close();
								strJSONData = sb.toString();
							} catch (Exception e) {
								Log.e("StringBuilding & BufferedReader", "Error converting result " + e.toString());
								strJSONData = "";
							}

							NowPlayingItem objNowPlayingItem = new NowPlayingItem();
							// An empty body, the literal {"No Current Track"}, or JSON that fails
							// to parse leaves the blank item, which is still passed on.
							if (strJSONData.length() > 0 && !strJSONData.trim().equalsIgnoreCase("{\"No Current Track\"}")) {

								try {

									// Get the JSON object
									JSONObject objJSONNowPlayingObject = new JSONObject(strJSONData);

									// Create the now playing item object
									objNowPlayingItem = new NowPlayingItem(objJSONNowPlayingObject, "ubc_audiomatch");

									// First pass or same item as last time
									if (strPreviousNowPlayingTitle.isEmpty() || objNowPlayingItem.objTrack.strTitle.equalsIgnoreCase(strPreviousNowPlayingTitle)) {

										// The first pass records the title and keeps the 10 s
										// default, as does an unchanged title.
										if (strPreviousNowPlayingTitle.isEmpty()) {
											strPreviousNowPlayingTitle = objNowPlayingItem.objTrack.strTitle;
										}

									} else {

										//If duration is greater than 30s, then sleep for duration - 30s
										if (objNowPlayingItem.objTrack.intDuration > 30) {
											// Duration is in seconds: a 240 s track waits 210 s
											// before the next poll.
											nextUpdate_msec = (objNowPlayingItem.objTrack.intDuration - 30) * 1000;
										}
										//else just sleep for the default duration

										strPreviousNowPlayingTitle = objNowPlayingItem.objTrack.strTitle;
									}

								} catch (JSONException e) {
									Log.e("JSONException", "Error: " + e.toString());
								}
							}
							sendMessageToClient(objNowPlaying, objNowPlayingItem);

						} catch (DOMException e) {
							Log.e(TAG_NAME, "DOM exception loading advert XML: " + e.code);
							sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_PARSE_XML);
						} catch (Exception e) {
							Log.e(TAG_NAME, "Unknown exception loading advert XML");
							sendMessageToClient(objNowPlaying, MESSAGE_OUT_ERROR_UNABLE_TO_FETCH_XML);
						} finally {
							// Also on an error, which would otherwise leave the connection open
							if (httpConn != null) {
								httpConn.disconnect();
							}
						}
						// Snooze
						try {
							Thread.sleep(nextUpdate_msec);
						} catch (InterruptedException e) {
							// The loop condition decides whether to carry on
						}

					} // End - while loop
				} catch (Exception e) {
					Log.e(TAG_NAME, "Exception thrown in UBC thread: " + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
