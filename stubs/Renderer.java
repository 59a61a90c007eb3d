/*
 * Stand-in for a media renderer, a device that this project cannot have: it answers the app's
 * SSDP searches for MediaRenderer devices and its YNC requests over HTTP, on loopback only.
 *
 *     java stubs/Renderer.java [address] [port]
 *
 * address: a loopback address, 127.0.0.1 by default (127.0.0.2 makes a second device);
 * port: its HTTP port, 8080 by default (0 takes a free one). A POST to /ctrl gets 200 with a reply
 * made from the request's body; anything else gets 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

public class Renderer implements Closeable {

    static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1";

    public final int port;
    private final String address;
    private final HttpServer http;
    private final MulticastSocket searches;
    private final DatagramSocket answers;

    public Renderer(String address, int port) throws IOException {
        InetAddress own = InetAddress.getByName(address);
        if (!own.isLoopbackAddress()) {
            throw new IllegalArgumentException("not a loopback address: " + address);
        }
        this.address = address;
        http = HttpServer.create(new InetSocketAddress(own, port), 0);
        http.createContext("/", this::answerRequest);
        http.start();
        this.port = http.getAddress().getPort();

        // Answers leave from the renderer's own address, so that each address is another device.
        answers = new DatagramSocket(new InetSocketAddress(own, 0));
        searches = new MulticastSocket(null);
        searches.setReuseAddress(true);
        searches.bind(new InetSocketAddress(1900));
        searches.joinGroup(new InetSocketAddress("239.255.255.250", 1900),
            NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        Thread thread = new Thread(this::answerSearches, "SSDP " + address);
        thread.setDaemon(true);
        thread.start();
    }

    private void answerSearches() {
        byte[] buf = new byte[1024];
        while (!searches.isClosed()) {
            DatagramPacket search = new DatagramPacket(buf, buf.length);
            try {
                searches.receive(search);
                String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8);
                // Only an M-SEARCH naming MediaRenderer:1 from a loopback sender is answered here;
                // a UPnP device also answers searches for ssdp:all and upnp:rootdevice.
                if (!text.startsWith("M-SEARCH") || !text.contains(SEARCH_TARGET)
                        || !search.getAddress().isLoopbackAddress()) {
                    continue;
                }
                byte[] answer = ("HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "ST: " + SEARCH_TARGET + "\r\n"
                    + "USN: uuid:renderer-" + address + "::" + SEARCH_TARGET + "\r\n"
                    + "LOCATION: http://" + address + ":" + port + "/desc.xml\r\n"
                    + "\r\n").getBytes(StandardCharsets.UTF_8);
                answers.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
            } catch (IOException e) {
                // Closed, or one answer lost: the loop ends with the socket.
            }
        }
    }

    private void answerRequest(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only POST /ctrl gets a reply here, so the /desc.xml named in the search answer gives
        // 404, whereas a UPnP device serves its description document at its LOCATION URL.
        if ("POST".equals(exchange.getRequestMethod()) && "/ctrl".equals(exchange.getRequestURI().getPath())) {
            byte[] reply = ("<Reply RC=\"0\">" + body + "</Reply>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    @Override
    public void close() {
        searches.close();
        answers.close();
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Renderer renderer = new Renderer(args.length > 0 ? args[0] : "127.0.0.1",
            args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Renderer " + renderer.address + ": SSDP on 239.255.255.250:1900 (loopback),"
            + " YNC at http://" + renderer.address + ":" + renderer.port + "/ctrl");
    }
}
