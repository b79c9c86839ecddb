/*
 * Runs a loopback proxy that relays one local client's byte stream to a remote host and back, and
 * can encrypt requests and decrypt responses through a ClientConnection. runServer binds two
 * ephemeral loopback ports and publishes them through getLocalPort and getLocalEventPort. It then
 * accepts a client, opens the remote socket, and starts a thread that copies client bytes to the
 * server while the calling thread copies server bytes back. With a ClientConnection set, each
 * reply is read as a length-prefixed packet, decrypted, and split at the HTTP/1.1 and EVENT/1.0
 * markers, so responses go to the client socket and notifications go to a socket accepted on the
 * event port. The stream fields are shared between these threads, and stopServer closes them and
 * clears the running flag, which ends the session and the accept loop.
 */
package me.jalnerel.jalnerel.homekitclient.networking.encryption_proxy;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.homekitclient.crypto.ClientConnection;
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.homekitclient.crypto.LengthPrefixedByteArrayProcessor;

import org.bouncycastle.crypto.tls.TlsFatalAlert;

/**
 * <p>
 * This server forwards connections from a local socket to a remote host. The client uses the local
 * socket, while this server acts as a client at the other end of the tunnel, encrypting the
 * requests and decrypting the responses when a client connection is set.
 * <p>
 * Decrypted event notifications are forwarded to a second local socket, the event socket.
 */
public class  EncryptionProxyServer  {

    private static final String TAG = "EncryptionProxyServer";

    /**
     * Null means plain pass-through: requests are forwarded as read and replies are copied in
     * chunks. When set, it encrypts each client read and decrypts each length-prefixed reply. Both
     * relay loops check it again on every iteration.
     */
    private ClientConnection clientConnection;
    /**
     * The client and server streams are reassigned for each accepted connection and closed by
     * stopServer, which the writer thread can call while the accepting thread is still using them.
     */
    private InputStream streamFromServer;
    private OutputStream streamToClient;
    /**
     * Volatile because the event-accept thread assigns it while the reply loop reads it. It stays
     * null until an event client connects.
     */
    private volatile OutputStream streamToEventClient;
    private OutputStream streamToServer;
    private InputStream streamFromClient;

    private InetAddress host;
    private int remotePort;

    /**
     * runServer sets this back to true when it starts, and stopServer clears it. The accept loop
     * checks it only between connections, so a running session lasts until its reply loop exits.
     */
    private boolean isServerRunning = true;
    /**
     * -1 until runServer binds the listening socket; volatile so that other threads calling
     * getLocalPort see the bound port.
     */
    private volatile int localPort;
    private volatile int localEventPort;
    private ServerSocket eventServerSocket;
    private volatile Socket eventSocket;

    /**
     * Simple constructor for the proxy server
     *
     * @param host       the host to which we want to connect
     * @param remotePort the port of the host
     */
    public EncryptionProxyServer(InetAddress host, int remotePort) {
        this.host = host;
        this.remotePort = remotePort;
        clientConnection = null;
        localPort = -1; // unknown yet;
        localEventPort = -1;
    }

    public EncryptionProxyServer(InetAddress host, int remotePort,
                          ClientConnection clientConnection) {
        this(host, remotePort);
        this.clientConnection = clientConnection;
    }

    public void stopServer(String reason) {
        JalnerelLog.d(TAG, "Stopping server " + reason);
        isServerRunning = false;
        try {
            if (streamToClient != null) {
                streamToClient.close();
            }
            if (streamFromClient != null) {
                streamFromClient.close();
            }
            if (streamToServer != null) {
                streamToServer.close();
            }
            if (streamFromServer != null) {
                streamFromServer.close();
            }
            if (streamToEventClient != null) {
                streamToEventClient.close();
            }
            JalnerelLog.d(TAG, "All streams closed");
        } catch (IOException e) {
            JalnerelLog.d(TAG, "There was an exception closing the streams");
        }
    }

    /**
     * The method responsible for running the proxy server. The server runs
     * until an error occurs or it is manually terminated.
     */
    public void runServer() throws IOException {
        // Size of the reply buffer. An encrypted packet whose length prefix announces more bytes
        // than this ends the session.
        final int MAX_BYTES_LENGTH = 1024 + 18;

        ServerSocket socket = null;

        JalnerelLog.d(TAG, "Started proxy server");
        // Both listeners bind only to the IPv4 loopback address, so only local processes can
        // connect. Port 0 lets the OS pick a free port, and 50 is the accept backlog.
        InetAddress loopbackAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        socket = new ServerSocket(0, 50, loopbackAddress);
        eventServerSocket = new ServerSocket(0, 50, loopbackAddress);

        // The event port is published before the main port, so once getLocalPort returns a
        // non-negative value, getLocalEventPort already holds its port too.
        localEventPort = eventServerSocket.getLocalPort();
        localPort = socket.getLocalPort();

        JalnerelLog.d(TAG, "Got local socets" + socket.toString());
        // buffer for client requests, shared by every client thread
        final byte[] bytesFromClient = new byte[1024];
        isServerRunning = true;

        // Reset at the start of each run so that event chunks are not written to a previous run's
        // event client before a new one connects.
        eventSocket = null;
        streamToEventClient = null;
        JalnerelLog.d(TAG, "Using host: " + host);

        try {
        while (isServerRunning) {
            Socket lastLocalSocket = null;
            Socket lastRemoteSocket = null;
            try {
                // Blocks until a local client connects; this socket then carries the requests and
                // the HTTP replies.
                lastLocalSocket = socket.accept();

                JalnerelLog.d(TAG, "Got client connection" + lastLocalSocket.toString());
                // wait for the client's event connection
                new Thread() {
                    public void run() {
                        JalnerelLog.d(TAG, "Got event connection");
                        try {
                            eventSocket = eventServerSocket.accept();
                            streamToEventClient = eventSocket.getOutputStream();
                        } catch (IOException e) {
                            Log.e("event could not conect", "damn");
                        }
                    }
                }.start();


                streamFromClient = lastLocalSocket.getInputStream();
                streamToClient = lastLocalSocket.getOutputStream();
                try {
                    // If the remote connect fails, the client gets a plain-text error, its socket
                    // is closed, and the loop goes back to accept the next client instead of
                    // ending the run.
                    lastRemoteSocket = new Socket(host, remotePort);
                } catch (IOException e) {
                    JalnerelLog.d(TAG, "Execption " + e.getMessage() + ", ", e);

                    // report the failure to the client
                    PrintWriter out = new PrintWriter(streamToClient);
                    out.print("Proxy server cannot connect to " + host + ":" + remotePort
                            + ":\n" + e.getMessage() + "\n");
                    out.flush();
                    lastLocalSocket.close();
                    continue;
                }
                JalnerelLog.d(TAG, "Got remote connection" + lastRemoteSocket.toString());
                streamFromServer = lastRemoteSocket.getInputStream();
                streamToServer = lastRemoteSocket.getOutputStream();
                JalnerelLog.d(TAG, "Got server streams.");


                // a local thread to write client requests to the server
                new Thread() {
                    public void run() {
                        int bytesReadEncrypted;
                        try {
                            // iteratively grab a plain request from client
                            while ((bytesReadEncrypted = streamFromClient.read(bytesFromClient)) != -1) {
                                // clientConnection is not null, therefore encrypt the request
                                if (clientConnection != null) {
                                    // Trims the buffer to the bytes actually read; for example, a
                                    // 300-byte read is passed as a 300-byte array, not the whole
                                    // 1024.
                                    byte[] bytesEncryptedSegment = Arrays.copyOfRange(bytesFromClient, 0, bytesReadEncrypted);
                                    byte[] bytesToSend = clientConnection.encryptRequest(bytesEncryptedSegment);
                                    streamToServer.write(bytesToSend, 0, bytesToSend.length);
                                } else {
                                    streamToServer.write(bytesFromClient, 0, bytesReadEncrypted);
                                }
                                streamToServer.flush();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "reading from client " + e.getMessage(), e);
                        }
                        stopServer("Client closed");
                    }
                }.start();
                // write server replies to the client on this thread

                // iteratively grab a reply from the server
                final byte[] bytesToDecrypt = new byte[MAX_BYTES_LENGTH];
                // Remembers where the last chunk went: true for the client, false for the event
                // stream. A chunk that starts with neither marker continues the previous message
                // and goes to the same place. The flag persists across packets, so a message split
                // over several encrypted packets stays on one destination.
                boolean RPC = true;
                int bytesReadEncrypted;
                int bytesDecryptedOffset;
                while (true) {
                    try {

                        // Pass-through mode copies whatever each read returns, up to the buffer
                        // size, then pauses 300 ms before the next read.
                        if (clientConnection == null) {
                            if ((bytesReadEncrypted = streamFromServer.read(bytesToDecrypt, 0, MAX_BYTES_LENGTH)) != -1) {
                                streamToClient.write(bytesToDecrypt, 0, bytesReadEncrypted);
                                streamToClient.flush();
                            } else {
                                JalnerelLog.d(TAG, "Unencrypted read: End of the stream reached");
                                break;
                            }
                            Thread.sleep(300);
                        } else {
                            // clientConnection is not null, therefore read a length-prefixed encrypted reply
                            Arrays.fill(bytesToDecrypt, (byte) 0); // reset bytesToDecrypt

                            // The two-byte length prefix is read one byte at a time so that end of
                            // stream is caught before any length is derived.
                            int firstByte = streamFromServer.read();
                            if (firstByte == -1) {

                                JalnerelLog.d(TAG, "End of the stream reached (buffer[0] & 0xFF) == -1");
                                break;
                            }
                            bytesToDecrypt[0] = (byte) firstByte;
                            int secondByte = streamFromServer.read();
                            if (secondByte == -1) {

                                JalnerelLog.d(TAG, "End of the stream reached (buffer[1] & 0xFF) == -1");
                                break;
                            }
                            bytesToDecrypt[1] = (byte) secondByte;
                            // The result counts the whole packet including these two prefix bytes,
                            // since the reads below fetch only targetLength - 2 more bytes after
                            // them.
                            int targetLength = LengthPrefixedByteArrayProcessor.getTargetLengthOfEncryptedPacket(bytesToDecrypt);

                            if (targetLength > MAX_BYTES_LENGTH) {
                                JalnerelLog.e(TAG, "Error => target length should not exceed the buffer limit (HAP Specification: max 1024 bytes)");
                                break;
                            }
                            bytesReadEncrypted = 2;
                            int remainingToRead = targetLength - 2;

                            // A read may return fewer bytes than asked, so reading continues at
                            // the next offset. For example, targetLength 100 with reads of 60 and
                            // 38 moves the offset 2, 62, 100 and leaves remainingToRead at 0. End
                            // of stream leaves remainingToRead positive, which the else branch
                            // below treats as an error.
                            while (remainingToRead > 0) {
                                int bytesRead = streamFromServer.read(bytesToDecrypt, bytesReadEncrypted, remainingToRead);
                                if (bytesRead == -1) {
                                    JalnerelLog.d(TAG, "End of the stream reached bytesReadEncrypted==-1");
                                    break;
                                }
                                bytesReadEncrypted += bytesRead;
                                remainingToRead = targetLength - bytesReadEncrypted;
                            }
                            // the whole packet has been read => bytesReadEncrypted == targetLength
                            if (remainingToRead == 0) {
                                // decrypt the packet
                                byte[] bytesEncrypted = Arrays.copyOfRange(bytesToDecrypt, 0, targetLength);
                                // decryptResponse receives exactly the packet bytes, including the
                                // length prefix.
                                byte[] bytesDecrypted = clientConnection.decryptResponse(bytesEncrypted);
                                JalnerelLog.d(TAG, "Decrypted reply: " + new String(bytesDecrypted, StandardCharsets.US_ASCII));
                                int HTTPInd, EventInd;
                                bytesDecryptedOffset = 0;

                                // split the reply into HTTP responses and EVENT notifications

                                while (bytesDecryptedOffset != bytesDecrypted.length) {
                                    HTTPInd = Helpers.indexOf(bytesDecrypted, bytesDecryptedOffset, (bytesDecrypted.length - 1), HTTP_PROTOCOL);
                                    EventInd = Helpers.indexOf(bytesDecrypted, bytesDecryptedOffset, (bytesDecrypted.length - 1), EVENT_PROTOCOL);
                                    int maxBytesToSend = bytesDecrypted.length - bytesDecryptedOffset;
                                    // unless the data starts with a protocol, it continues the previous message
                                    boolean sendToClient = RPC;
                                    // Case: decryptedData starts with HTTP i.e HTTP response
                                    if (HTTPInd == 0) {
                                        RPC = true; // send to client's port
                                        sendToClient = true;
                                    } else if (HTTPInd > 0) {
                                        // case: send only the bytes before the HTTP response
                                        maxBytesToSend = HTTPInd;
                                        RPC = true;
                                    }

                                    if (EventInd == 0) {
                                        RPC = false;  // send to client's event port
                                        sendToClient = false;
                                    } else if (EventInd > 0 && EventInd < maxBytesToSend) {
                                        // case: send only the bytes before the event
                                        maxBytesToSend = EventInd;
                                        RPC = false;
                                    }


                                    final int numBytes = maxBytesToSend;

                                    JalnerelLog.d(TAG, "data: " + new String(bytesDecrypted, StandardCharsets.US_ASCII).replace("\n", "").replace("\r", "") + ", " + bytesDecrypted.length);

                                    JalnerelLog.d(TAG, "num: " + HTTPInd + ", " + EventInd + ", / " + bytesDecryptedOffset + ", " + maxBytesToSend + ", " + RPC);

                                    if (sendToClient) {
                                        streamToClient.write(bytesDecrypted, bytesDecryptedOffset, numBytes);
                                        streamToClient.flush();
                                    } else {
                                        // With no event client connected, the chunk is not written
                                        // but the offset still advances, so the notification is
                                        // dropped.
                                        if (streamToEventClient != null) {

                                            streamToEventClient.write(bytesDecrypted, bytesDecryptedOffset, numBytes);
                                            streamToEventClient.flush();
                                        }
                                    }
                                    bytesDecryptedOffset += numBytes;
                                }
                            } else {

                                JalnerelLog.e(TAG, "Error => remaining length must be zero");
                                break;
                            }
                        }
                    } catch (TlsFatalAlert decryptException) {
                        JalnerelLog.e(TAG, "Fatal error decrypting stream!!", decryptException);
                        break;
                    } catch (Exception decryptException) {
                        JalnerelLog.e(TAG, "Error reading response: " + decryptException.getMessage(), decryptException);
                        stopServer("Server closed");
                        streamToClient.close();
                        break;
                    }
                }

                JalnerelLog.d(TAG, "Closing stream to client");
                // Clears isServerRunning, so after one relayed session the accept loop exits and
                // both listening sockets are closed. A failed remote connect instead continues to
                // the next accept.
                stopServer("Server closed");

            } catch (IOException e) {
                System.err.println(e);
            } finally {
                // A finally block also runs on continue, so both sockets are closed after a failed
                // remote connect as well as after a finished session.
                try {

                    if (lastRemoteSocket != null) {
                        lastRemoteSocket.close();
                    }
                    if (lastLocalSocket != null) {
                        lastLocalSocket.close();
                    }
                } catch (IOException e) {
                    JalnerelLog.e(TAG, "Error closing response: " + e.getMessage());
                }
            }
        }
        } finally {
            // Closing eventServerSocket also makes a still-blocked event-accept thread's accept
            // throw, so that thread ends.
            socket.close();
            eventServerSocket.close();
        }
    }

    public ClientConnection getClientConnection() {
        return clientConnection;
    }

    /**
     * Takes effect on the next iteration of each relay loop. Replacing it mid-session switches the
     * reply loop between chunked copying and length-prefixed reads.
     */
    public void setClientConnection(final ClientConnection clientConnection) {
        this.clientConnection = clientConnection;
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * -1 until runServer has bound the event listener.
     */
    public int getLocalEventPort() {
        return localEventPort;
    }

    /**
     * Markers used to split decrypted replies. They are ASCII text, so each character encodes to
     * one byte under Android's default UTF-8 charset.
     */
    private final static byte[] EVENT_PROTOCOL = "EVENT/1.0".getBytes();
    private final static byte[] HTTP_PROTOCOL = "HTTP/1.1".getBytes();

}
