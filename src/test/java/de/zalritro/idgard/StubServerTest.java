/*
 * Exercises the server over HTTPS with a plain OkHttpClient and no app code. Each test logs users
 * in by posting JSON to the login path and sends the session cookie from Set-Cookie with later
 * requests. The tests cover login status codes, listing boxes with and without a session, the
 * second login step, and a chat message from one member pushed over a WebSocket to another.
 */
package de.zalritro.idgard;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The stand-in server over real HTTPS, without the app (the trust store comes from surefire's argLine). */
public class StubServerTest {
    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void start() throws Exception {
        StubServer.start();
        // Returns the server's data to its seed, so the tests do not depend on each other's order.
        StubServer.reset();
    }

    private Response post(String path, String cookie, String json) throws Exception {
        // Every request here is a JSON POST carrying the given Cookie header, which is empty for a
        // first login.
        return client.newCall(new Request.Builder().url("https://portal.example" + path).header("Cookie", cookie)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute();
    }

    private JsonObject login(String user, String password, String code, String cookie) throws Exception {
        // An empty code is a one-step login; the second step sends the code with the cookie from
        // the first step.
        try (Response r = post("/webapp/rest/login", cookie, "{\"version\":\"5.6.0\",\"payload\":{\"username\":\"" + user
                + "\",\"password\":\"" + password + "\",\"clientToken\":\"ct\",\"verifyToken\":\"" + code + "\"}}")) {
            JsonObject o = JsonParser.parseString(r.body().string()).getAsJsonObject();
            // Keeps only name=value of the first Set-Cookie, under "cookie"; without a Set-Cookie
            // the result has no "cookie".
            if (!r.headers("Set-Cookie").isEmpty()) o.addProperty("cookie", r.headers("Set-Cookie").get(0).split(";")[0]);
            return o;
        }
    }

    @Test
    public void logsInAndListsBoxes() throws Exception {
        JsonObject alice = login("alice", "alice-pw", "", "");
        assertEquals(101, alice.get("statusCode").getAsInt());
        // The cookie's JSESSIONID equals the sessionId in the reply body.
        assertEquals("JSESSIONID=" + alice.get("sessionId").getAsString(), alice.get("cookie").getAsString());
        try (Response r = client.newCall(new Request.Builder().url("https://portal.example/webapp/rest/boxes")
                .header("Cookie", alice.get("cookie").getAsString()).build()).execute()) {
            assertTrue(r.body().string().contains("\"name\":\"Project Alpha\""));
        }
        // The same request without a cookie is refused with 401.
        try (Response r = client.newCall(new Request.Builder().url("https://portal.example/webapp/rest/boxes").build()).execute()) {
            assertEquals(401, r.code());
        }
        // A wrong password gets 102; no cookie is read from that reply.
        assertEquals(102, login("alice", "wrong", "", "").get("statusCode").getAsInt());
    }

    @Test
    public void twoStepLogin() throws Exception {
        JsonObject first = login("dave", "dave-pw", "", "");
        // Without a code dave gets 103; with the code and the first reply's cookie he gets 101, so
        // the second step goes on in the first step's session.
        assertEquals(103, first.get("statusCode").getAsInt());
        assertEquals(101, login("dave", "dave-pw", "246810", first.get("cookie").getAsString()).get("statusCode").getAsInt());
    }

    @Test
    public void pushesChatToOtherMembers() throws Exception {
        JsonObject alice = login("alice", "alice-pw", "", ""), bob = login("bob", "bob-pw", "", "");
        // Listener callbacks run on OkHttp's threads; the queue hands their frames to the test
        // thread, and add throws once it holds 10.
        BlockingQueue<String> frames = new ArrayBlockingQueue<>(10);
        // The socket's path carries alice's session id, so it gets what is pushed to alice.
        WebSocket socket = client.newWebSocket(new Request.Builder()
                .url("wss://server.example/notifications/" + alice.get("sessionId").getAsString()).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                frames.add("open");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                frames.add(text);
            }
        });
        // Waits for the socket to open before bob posts, so the push is not sent before alice is
        // connected.
        assertEquals("open", frames.poll(10, TimeUnit.SECONDS));
        try (Response r = client.newCall(new Request.Builder().url("https://portal.example/webapp/rest/boxes/1001/_chat")
                .header("Cookie", bob.get("cookie").getAsString())
                .put(RequestBody.create(MediaType.parse("application/json"), "{\"text\":\"hello\"}")).build()).execute()) {
            String id = JsonParser.parseString(r.body().string()).getAsJsonObject().get("id").getAsString();
            // The frame after "open" is the push: its nid is the id in the reply to bob's PUT, and
            // its ne is 41.
            JsonObject frame = JsonParser.parseString(frames.poll(10, TimeUnit.SECONDS)).getAsJsonObject();
            assertEquals(41, frame.get("ne").getAsInt());
            assertEquals(id, frame.get("nid").getAsString());
        }
        // 1000 is the WebSocket code for a normal close.
        socket.close(1000, null);
    }
}
