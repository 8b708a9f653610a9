/*
 * Runs plugin.tpnnetworking against a local HttpServer on a free port. The server echoes the
 * method, X-Token header and body, and adds an X-Reply header. It answers /missing with 404, sends
 * /moved to /echo with 307, and delays /slow by 3 s. The Lua listener stores ended events in order
 * and counts every other phase as progress. Tests wait on the number of ended events.
 */
package plugin.tpnnetworking;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.fenvedor.engine.Engine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the two /slow requests sleep side by side instead of queuing behind
        // each other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", "/echo");
                // A length of -1 sends no body. A 307 keeps method and body, so the POST reaches
                // /echo as POST with "hi".
                exchange.sendResponseHeaders(307, -1);
            } else {
                if (path.equals("/slow"))
                    try { Thread.sleep(3000); } catch (InterruptedException e) { }
                // A missing header gives null, which prints as "null"; a GET with no body replies
                // "GET null " with a trailing space.
                String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + new String(body);
                exchange.getResponseHeaders().add("X-Reply", "yes");
                // /missing still carries the echo body, only with status 404.
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length());
                exchange.getResponseBody().write(reply.getBytes());
            }
            exchange.close();
        });
        server.start();
        Engine.start();
        Engine.run("net = require 'plugin.tpnnetworking'; url = 'http://127.0.0.1:" + server.getAddress().getPort() + "'; ended = {}; progress = 0"
                + "; function listener(e) if e.phase == 'ended' then ended[#ended + 1] = e else progress = progress + 1 end end", "=setup");
    }

    @After
    public void tearDown() {
        // Stops at once; a test may already have stopped the server.
        server.stop(0);
    }

    @Test
    public void getAndPostEndWithStatusHeadersAndResponse() throws Exception {
        File file = File.createTempFile("download", ".txt");
        file.deleteOnExit();
        Engine.run("net.request(url .. '/echo', 'GET', listener, {progress = 'download'})", "=get");
        Engine.loopUntil("#ended == 1");
        // Traced: 200, then the header looked up in lower case, then "GET null " with its trailing
        // space, then false, which gives the double space.
        assertEquals("200 yes GET null  false", Engine.eval("ended[1].status .. ' ' .. ended[1].responseHeaders['x-reply'] .. ' ' .. ended[1].response .. ' ' .. tostring(ended[1].isError)"));
        assertEquals("true", Engine.eval("progress > 0"));

        Engine.run("net.request(url .. '/moved', 'POST', listener, {headers = {['X-Token'] = 'abc'}, body = 'hi', response = {filename = '" + file + "'}})", "=post");
        Engine.loopUntil("#ended == 2");
        // When the response goes to a file, the event's response field is nil.
        assertEquals("200 nil", Engine.eval("ended[2].status .. ' ' .. tostring(ended[2].response)"));
        assertEquals("POST abc hi", new String(Files.readAllBytes(file.toPath())));

        Engine.run("net.request(url .. '/missing', 'GET', listener, {response = {filename = '" + file + "'}})", "=missing");
        Engine.loopUntil("#ended == 3");
        assertEquals("404 GET null ", Engine.eval("ended[3].status .. ' ' .. ended[3].response"));
        // The 404 reply was not written to the file, which still holds the POST echo.
        assertEquals("POST abc hi", new String(Files.readAllBytes(file.toPath())));

        Engine.run("net.request(url .. '/echo', 'PUT', listener)", "=put");
        Engine.loopUntil("#ended == 4");
        // A request with no params table still ends with status and body.
        assertEquals("200 PUT null ", Engine.eval("ended[4].status .. ' ' .. ended[4].response"));
    }

    @Test
    public void unreachableServerEndsWithError() throws Exception {
        server.stop(0);
        Engine.run("net.request(url, 'GET', listener)", "=get");
        Engine.loopUntil("#ended == 1");
        // A refused connection ends with isError true and status -1.
        assertEquals("true -1", Engine.eval("tostring(ended[1].isError) .. ' ' .. ended[1].status"));
    }

    @Test
    public void missingUrlRaisesLuaError() {
        // A nil url raises, so pcall's first result is false.
        assertEquals("false", Engine.eval("pcall(net.request, nil, 'GET', listener)"));
    }

    @Test
    public void cancelAndActivityStopEndRequestsWithError() {
        // Only the first request is cancelled; the second stays open for the activity stop below.
        Engine.run("id = net.request(url .. '/slow', 'GET', listener); net.request(url .. '/slow', 'GET', listener); net.cancel(id)", "=cancel");
        Engine.loopUntil("#ended == 1");
        assertEquals("true", Engine.eval("ended[1].isError and ended[1].requestId == id"));
        // Stopping the activity must end the remaining request with isError true and status -1.
        Engine.activity.pause().stop();
        Engine.loopUntil("#ended == 2");
        assertEquals("true -1", Engine.eval("tostring(ended[2].isError) .. ' ' .. ended[2].status"));
    }
}
