/*
 * Registers the saved account with a SIP registrar on a single background worker.
 * startRegistration and stopRegistration queue register(3600) or register(0); register opens a UDP
 * socket per attempt, sends REGISTER through send and, on a 401, resends with a header built by
 * authorization, parameter and md5. The result updates the static isRegistered flag and is
 * broadcast; a 200 with a non-zero expiry also broadcasts a status text and fetches the balance on
 * the same worker. callId, fromTag and cseq belong to the instance, so all requests from one
 * provider share one Call-ID and a rising CSeq.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.speedvoiz.yesdial.R;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers the saved account with the SIP registrar named by the setting "sip_server"
 * (host[:port], port 5060 by default): REGISTER over UDP, answering a 401 challenge with digest
 * authentication (RFC 2617, MD5). Results go out as local broadcasts on
 * com.elvalio.dialer.dialpad_intent_filter.
 */
public class SIPProvider {

    /**
     * Written only on the worker thread and read from the main thread and from tests, hence
     * volatile.
     */
    public static volatile boolean isRegistered = false;

    private static final String TAG = "SIPProvider";
    /**
     * Applies to each receive call: a silent registrar makes receive throw SocketTimeoutException,
     * an IOException, which leaves status at 0.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private final Context context;
    private final SharedPreferences preferences;
    // One worker keeps registrations and unregistrations in the order they were asked for.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Fixed for the provider's lifetime so the registrar sees every REGISTER and unregistration as
     * the same registration.
     */
    private final String callId = UUID.randomUUID().toString();
    private final String fromTag = Long.toHexString(Double.doubleToLongBits(Math.random()));
    /**
     * Touched only on the single worker thread, so it needs no locking; it is incremented before
     * use, so the first request carries CSeq 1.
     */
    private int cseq = 0;

    public SIPProvider(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    public void startRegistration() {
        worker.execute(new Runnable() {
            public void run() {
                // Asks the registrar for a binding lasting 3600 seconds.
                register(3600);
            }
        });
    }

    /** Removes the registration (Expires: 0) when there is one. */
    public void stopRegistration() {
        worker.execute(new Runnable() {
            public void run() {
                // Checked on the worker, after any earlier queued registration has finished, so a
                // stop queued right after a start sees that start's result.
                if (isRegistered) {
                    register(0);
                }
            }
        });
    }

    private void register(int expires) {
        // Missing credentials become empty strings, and the request is still sent with them.
        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        // "host:5080" splits into host and port 5080; a value with no colon uses port 5060.
        String[] server = preferences.getString("sip_server", "203.0.113.10").split(":");
        String domain = server[0];
        // Stays 0 when no final reply arrives, which register treats as neither success nor a
        // rejected login.
        int status = 0;
        try {
            DatagramSocket socket = new DatagramSocket();
            try {
                // Connecting fixes the peer, so receive accepts datagrams only from the
                // registrar's address and port.
                socket.connect(InetAddress.getByName(domain), server.length > 1 ? Integer.parseInt(server[1]) : 5060);
                socket.setSoTimeout(TIMEOUT_MILLIS);
                String reply = send(socket, domain, username, expires, null);
                status = statusOf(reply);
                if (status == 401) {
                    // The uri "sip:" + domain must equal the request-URI that send writes, because
                    // the registrar hashes the same string. The second request reuses the socket
                    // and so the same local port.
                    reply = send(socket, domain, username, expires, authorization(reply, "sip:" + domain, username, password));
                    status = statusOf(reply);
                }
            } finally {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "no answer from the registrar " + domain, e);
        }
        Log.i(TAG, "REGISTER (Expires: " + expires + ") answered " + status);

        // True only for a 200 to a non-zero expiry. Any unregistration clears the flag, even when
        // the registrar never answered (status 0).
        setRegistered(expires != 0 && status == 200);
        // Unregistration sends neither a status text nor a balance request.
        if (expires == 0) {
            return;
        }
        if (status == 200) {
            sendDisplayStatus(R.string.registered);
            // Runs synchronously on the worker, so the next queued registration request waits
            // until the balance fetch returns.
            ITelMobileDialerGUI.updateBalance(context, username);
        } else if (status == 401 || status == 403) {
            // A 401 here means the resent credentials were also refused; any other code, including
            // 0 on timeout, changes only the registration image.
            sendDisplayStatus(R.string.invalid_login);
        }
    }

    /** Sends one REGISTER and returns its final response. */
    private String send(DatagramSocket socket, String domain, String username, int expires, String authorization)
            throws IOException {
        // The connected socket's local address and port go into Via and Contact so replies and
        // later requests can reach this socket.
        String local = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
        String aor = "<sip:" + username + "@" + domain + ">";
        // Each request gets a fresh branch after the RFC 3261 "z9hG4bK" cookie, so the retry with
        // credentials counts as a new transaction.
        String request = "REGISTER sip:" + domain + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + local + ";rport;branch=z9hG4bK" + UUID.randomUUID() + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: " + aor + ";tag=" + fromTag + "\r\n"
                + "To: " + aor + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + (++cseq) + " REGISTER\r\n"
                // Each request goes out from a new port, so an unregistration removes every binding.
                + "Contact: " + (expires == 0 ? "*" : "<sip:" + username + "@" + local + ">") + "\r\n"
                + "Expires: " + expires + "\r\n"
                + (authorization == null ? "" : "Authorization: " + authorization + "\r\n")
                + "Content-Length: 0\r\n\r\n";
        byte[] data = request.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length));

        byte[] buffer = new byte[8192];
        // Skips provisional 1xx replies and anything without a status line (status 0); the loop
        // ends on a final reply of 200 or more, or when the timeout throws.
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String reply = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
            if (statusOf(reply) >= 200) {
                return reply;
            }
        }
    }

    private static int statusOf(String reply) {
        // Without MULTILINE, ^ matches only at the start of the text, so the status line must come
        // first; otherwise the method returns 0.
        Matcher matcher = Pattern.compile("^SIP/2\\.0 (\\d{3})").matcher(reply);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /** The Authorization header's value answering the WWW-Authenticate challenge of a 401 (no qop). */
    private static String authorization(String challenge, String uri, String username, String password) {
        // Case-insensitive and multi-line: the header may sit on any line, and group(1) stops
        // before the line's \r\n.
        Matcher header = Pattern.compile("(?im)^WWW-Authenticate:(.*)$").matcher(challenge);
        String parameters = header.find() ? header.group(1) : "";
        String realm = parameter(parameters, "realm");
        String nonce = parameter(parameters, "nonce");
        // HA1 = MD5(username:realm:password), HA2 = MD5("REGISTER":uri), response =
        // MD5(HA1:nonce:HA2), the form without qop.
        String response = md5(md5(username + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
        return "Digest username=\"" + username + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", algorithm=MD5, response=\"" + response + "\"";
    }

    private static String parameter(String parameters, String name) {
        // Accepts a quoted value or a bare token: from realm="sip.local", nonce=abc it yields
        // sip.local and abc. The \b keeps "nonce" from matching inside "cnonce".
        Matcher matcher = Pattern.compile("\\b" + name + "=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(parameters);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // A BigInteger with signum 1 stays non-negative, and %032x restores the leading zeros
            // it drops, so a digest starting 0x0f still gives 32 hex characters beginning "0f".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only wraps a failure that should not
            // occur.
            throw new IllegalStateException(e);
        }
    }

    private void setRegistered(boolean registered) {
        // The flag is set before the broadcast goes out, so a receiver reading it sees the new
        // value.
        isRegistered = registered;
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", registered);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendDisplayStatus(int textId) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        // The text is resolved here with the application context, so receivers get a ready string
        // rather than a resource id.
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_display_status", context.getString(textId));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
