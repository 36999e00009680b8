/*
 * Carries one request and one reply per TCP connection between a phone and a TV, using
 * length-prefixed UTF-8 strings over Data streams. The phone calls send, which writes the PIN, the
 * action and a field map, then expects the string "OK" followed by a reply map. The TV side runs
 * serve, whose single background thread accepts connections one at a time, checks the PIN, passes
 * the action and fields to the Handler and writes its answer with the same write/str encoding. A
 * string on the wire is a 4-byte big-endian length and then its bytes; a map is a 4-byte count and
 * then key/value string pairs.
 */
package fr.jalnevio.montv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Petite liaison TCP entre téléphone et TV.
 *
 * Le téléphone se connecte à la TV, envoie un code, une action et des
 * paramètres, et reçoit une réponse. Le code sert à éviter qu'un voisin
 * sans rapport avec soi pilote votre TV.
 */
public class Link {

    /** Port fixe que la TV écoute. */
    public static final int PORT = 47820;

    /**
     * Called on the accept thread only for connections whose PIN matches; if it throws, the
     * connection closes with no reply, so send fails while reading the answer.
     */
    public interface Handler {
        /** Traite une action venue du téléphone. Retourne les champs de la
         *  réponse. */
        Map<String, String> handle(String action, Map<String, String> fields);
    }

    /** Lit le code PIN mémorisé, au moment où il sert. */
    public interface Pin {
        /**
         * Read again for every connection, so a PIN changed in storage applies to the next request
         * without restarting serve.
         */
        String get();
        /** Appelé après cinq codes faux d'affilée. */
        void failedTooOften();
    }

    /** Ouvre le port et répond aux téléphones sur un fil d'arrière-plan. */
    public static ServerSocket serve(final int port, final Pin pin, final Handler h) throws IOException {
        final ServerSocket server = new ServerSocket(port);
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Counts consecutive wrong PINs across connections; it lives on the one accept
                // thread, and any correct PIN resets it.
                int bad = 0;
                while (!server.isClosed()) {
                    Socket s = null;
                    try {
                        s = server.accept();
                        // Connections are served one after another, so this 8-second read timeout
                        // bounds how long a silent phone can hold the only accept thread.
                        s.setSoTimeout(8000);
                        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                        // PIN and action share one 100-byte budget: a 10-byte PIN leaves 86, so
                        // the action may then be at most 82 bytes.
                        int[] budget = {100};
                        String given = str(in, budget);
                        String action = str(in, budget);
                        if (!given.equals(pin.get())) {
                            // On the fifth wrong PIN in a row the callback runs and the count
                            // restarts; if it throws, continue skips the reply, but the finally
                            // block still closes the socket.
                            if (++bad >= 5) {
                                try {
                                    pin.failedTooOften();
                                } catch (Exception e) {
                                    bad = 0;
                                    continue;
                                }
                                bad = 0;
                            }
                            // The one-second pause before answering "PIN" slows repeated guesses,
                            // and since the thread is single it also delays every other phone.
                            Thread.sleep(1000);
                            str(out, "PIN");
                        } else {
                            bad = 0;
                            try {
                                // The field map is read only after the PIN check passes, so a
                                // wrong PIN never causes the map to be parsed.
                                Map<String, String> r = h.handle(action, read(in));
                                str(out, "OK");
                                write(out, r);
                            } catch (Exception e) {
                                // réponse abandonnée : la connexion se ferme sans rien envoyer
                                continue;
                            }
                        }
                        out.flush();
                    } catch (Exception ignored) {
                    } finally {
                        if (s != null) try { s.close(); } catch (IOException ignored) {}
                    }
                }
            }
        });
        // A daemon thread does not keep the process alive; the loop stops once the returned
        // ServerSocket is closed.
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** Envoie une action à la TV et retourne les champs de sa réponse. */
    public static Map<String, String> send(String host, int port, String pin, String action, Map<String, String> fields) throws IOException {
        Socket s = new Socket();
        try {
            // Connecting may take 4 seconds, and each read then waits up to 10, longer than the
            // server's one-second pause on a wrong PIN.
            s.connect(new InetSocketAddress(host, port), 4000);
            s.setSoTimeout(10000);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            str(out, pin);
            str(out, action);
            write(out, fields);
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            // Any reply other than "OK", including the server's "PIN", is reported as a wrong TV
            // code; the reply map is read only after "OK".
            if (!"OK".equals(str(in, new int[]{100}))) throw new IOException("code TV incorrect");
            return read(in);
        } finally {
            // Runs on success and on every failure, so the socket never outlives the call.
            s.close();
        }
    }

    static void write(DataOutputStream out, Map<String, String> m) throws IOException {
        out.writeInt(m.size());
        for (Map.Entry<String, String> e : m.entrySet()) {
            str(out, e.getKey());
            str(out, e.getValue());
        }
    }

    static Map<String, String> read(DataInputStream in) throws IOException {
        int n = in.readInt();
        // At most 20000 pairs, and all their strings together share a 4 MiB budget.
        if (n < 0 || n > 20000) throw new IOException("message invalide");
        int[] budget = {4 * 1024 * 1024};
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) m.put(str(in, budget), str(in, budget));
        return m;
    }

    private static void str(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }

    /** Lit une chaîne, dans la limite d'un message : un pair ne peut pas
     *  imposer une grande taille par petit paquet. */
    private static String str(DataInputStream in, int[] budget) throws IOException {
        int len = in.readInt();
        // Each string charges its length plus its 4-byte prefix to the caller's budget array,
        // shared across calls so the limit covers the whole message; with 100 left, any length
        // above 96 is refused before allocating.
        if (len < 0 || len > budget[0] - 4) throw new IOException("message trop long");
        budget[0] -= len + 4;
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, "UTF-8");
    }
}
