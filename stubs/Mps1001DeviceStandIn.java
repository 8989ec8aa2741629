// Device stand-in, not the device: a plain replacement for the two-channel switch that lets the
// app's code run. It listens on a TCP port of this machine, reads SCPI commands one a line and
// keeps what they change: the two channels' states and the error queue, shared by all connections.
// Start: java stubs/Mps1001DeviceStandIn.java [port]   (port 5025 when none is given)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mps1001DeviceStandIn {
    private static final Pattern SWITCH = Pattern.compile("SWITCH CH([12]),(ON|OFF)");
    private static final Pattern SWITCH_QUERY = Pattern.compile("SWITCH\\? CH([12])");

    private static final boolean[] channels = new boolean[2];
    private static final ArrayDeque<String> errors = new ArrayDeque<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5025;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Device stand-in listening on port " + port + ".");
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = client.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String answer = answer(line.trim().toUpperCase(Locale.ROOT));
                if (answer != null) {
                    out.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        } catch (IOException e) {
            System.err.println("Device stand-in: " + e);
        }
    }

    /** Carries out one command line; returns the answer of a query, else null. */
    private static synchronized String answer(String line) {
        switch (line) {
            case "":
                return null;
            case "*RST":
                channels[0] = false;
                channels[1] = false;
                errors.clear();
                return null;
            case "*CLS":
                errors.clear();
                return null;
            case "*IDN?":
                return "Device stand-in,MPS1001,0,1.0";
            case "SYSTEM:ERROR?":
                return errors.isEmpty() ? "0,\"No error\"" : errors.poll();
            case "TEMP?":
                // The stand-in has no sensor: it reports a room temperature.
                return "25.0";
        }
        Matcher matcher = SWITCH.matcher(line);
        if (matcher.matches()) {
            channels[Integer.parseInt(matcher.group(1)) - 1] = matcher.group(2).equals("ON");
            return null;
        }
        matcher = SWITCH_QUERY.matcher(line);
        if (matcher.matches()) {
            return channels[Integer.parseInt(matcher.group(1)) - 1] ? "ON" : "OFF";
        }
        errors.add("-113,\"Undefined header\"");
        return null;
    }
}
