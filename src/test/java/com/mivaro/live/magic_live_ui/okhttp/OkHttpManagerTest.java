/*
 * Starts a local HttpServer for each test. It records every request in seen as "METHOD rawQuery
 * Content-Type body" and always answers the same JSON, with status 500 on /fail and a hold on
 * /slow. Requests go through OkHttpManager with P as params and Rec as callback; call() idles the
 * main looper until the callback fires. The remaining tests check cancelling by tag and the
 * ParamUtils and JsonDataHelper conversion rules directly.
 */
package com.mivaro.live.magic_live_ui.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivaro.live.magic_live_ui.okhttp.callback.JsonCallBack;
import com.mivaro.live.magic_live_ui.okhttp.json.JsonDataHelper;
import com.mivaro.live.magic_live_ui.okhttp.params.AbsParams;
import com.mivaro.live.magic_live_ui.okhttp.result.CommonResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

/** OkHttpManager.httpCall against a local server, plus the ParamUtils/JsonDataHelper rules. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpManagerTest {
    private HttpServer server;
    private String host;
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * slowArrived opens once /slow is received; slowRelease lets that handler answer, or it
     * answers by itself after 5 s.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    /**
     * The assertions expect only a and b as sent parameters; the transient fields only choose
     * host, path, method, JSON mode and content.
     */
    static class P extends AbsParams {
        transient String host, action, method = "GET", content;
        transient boolean json;
        /**
         * The space checks encoding: it must appear as %20 in query strings and form bodies.
         */
        String a = "x y";
        Integer b = 2;
        @Override public String getHost() { return host; }
        @Override public String getAction() { return action; }
        @Override public String getMethod() { return method; }
        @Override public boolean isJson() { return json; }
        @Override public String getContent() { return content; }
    }

    /**
     * Records whatever the callback received and counts done down on both success and error.
     * onMain notes whether onSuccess ran on the main looper.
     */
    static class Rec extends JsonCallBack<CommonResult<Map<String, Object>>> {
        final CountDownLatch done = new CountDownLatch(1);
        CommonResult<Map<String, Object>> result;
        Exception e;
        String message;
        Response response;
        boolean onMain;
        Rec() { super(OkHttpManagerTest.class); }
        @Override public void onSuccess(CommonResult<Map<String, Object>> r, Call call, Response response) {
            result = r;
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done.countDown();
        }
        @Override public void onError(Call call, Response response, Exception e, String message) {
            // The base onError runs first, so its own handling still happens.
            super.onError(call, response, e, message);
            this.e = e;
            this.message = message;
            this.response = response;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; host is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a handler held on /slow does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            // Reads the whole body, so seen holds it exactly as sent.
            for (int c; (c = in.read()) != -1; ) body.write(c);
            String path = ex.getRequestURI().getPath();
            // Example entry for the JSON POST: "POST null application/json; charset=utf-8 {...}".
            // A missing query or header shows up as "null".
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
                    + ex.getRequestHeaders().getFirst("Content-Type") + " " + body.toString("UTF-8"));
            if (path.equals("/slow")) {
                slowArrived.countDown();
                try { slowRelease.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            // data.n is 7; the test expects it back as the double 7.0 in the Map<String, Object>.
            byte[] out = "{\"code\":\"200\",\"msg\":\"ok\",\"data\":{\"n\":7}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases a /slow handler that is still waiting, so stop(0) does not leave it hanging for
        // 5 s.
        slowRelease.countDown();
        server.stop(0);
    }

    private P params(String action, String method, boolean json) {
        P p = new P();
        p.host = host;
        p.action = action;
        p.method = method;
        p.json = json;
        return p;
    }

    /**
     * Starts the call, then idles the main looper every 10 ms for up to 10 s so that callbacks
     * queued there run. Fails if neither onSuccess nor onError arrived in that time.
     */
    private Rec call(P p) throws Exception {
        Rec rec = new Rec();
        OkHttpManager.getInstance().httpCall(p, rec);
        for (long end = System.currentTimeMillis() + 10000; rec.done.getCount() > 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, rec.done.getCount());
        return rec;
    }

    /**
     * Parameters are compared as sets, so the order of pairs in a query string does not matter.
     */
    private static HashSet<String> parts(String s, String sep) {
        return new HashSet<>(Arrays.asList(s.split(sep)));
    }

    @Test
    public void getAndPostCarryTheParams() throws Exception {
        Rec rec = call(params("/q", "GET", false));
        assertTrue(rec.onMain);
        assertEquals("200", rec.result.getCode());
        assertEquals(7.0, rec.result.getData().get("n"));
        // split(" ", 3) gives the method in got[0], the raw query in got[1], and keeps
        // Content-Type and body together in got[2].
        String[] got = seen.get(0).split(" ", 3);
        assertEquals("GET", got[0]);
        assertEquals(parts("a=x%20y&b=2", "&"), parts(got[1], "&"));

        P withContent = params("/q", "GET", false);
        // With content set, its JSON keys become the query in place of a and b: {"c":"1"} gives
        // exactly c=1.
        withContent.content = "{\"c\":\"1\"}";
        call(withContent);
        assertTrue(seen.get(1).startsWith("GET c=1 "));

        call(params("/f", "POST", false));
        got = seen.get(2).split(" ", 3);
        assertEquals("POST", got[0]);
        assertTrue(got[2].startsWith("application/x-www-form-urlencoded "));
        // For a form POST the query is "null" and the body is a=x%20y&b=2, taken as the second
        // space-separated word of got[2].
        assertEquals(parts("a=x%20y&b=2", "&"), parts(got[2].split(" ")[1], "&"));

        call(params("/j", "POST", true));
        // JSON mode sends a and b as a JSON body, with the space left unencoded and b kept as a
        // number.
        assertEquals("POST null application/json; charset=utf-8 {\"a\":\"x y\",\"b\":2}", seen.get(3));

        P typed = params("/q", "GET", false);
        typed.a = "R&B=1 #2";
        call(typed);
        // Reserved characters in a value are percent-encoded (& as %26, = as %3D, space as %20, #
        // as %23), so the value cannot split into extra pairs.
        assertEquals(parts("a=R%26B%3D1%20%232&b=2", "&"), parts(seen.get(4).split(" ", 3)[1], "&"));
    }

    @Test
    public void errorsReachOnError() throws Exception {
        // A 500 reaches onError with the status reason phrase as message, the response itself, and
        // no parsed result.
        Rec rec = call(params("/fail", "GET", false));
        assertEquals("Internal Server Error", rec.message);
        assertEquals(500, rec.response.code());
        assertNull(rec.result);

        int port;
        // Binds a port and frees it at once, so nothing listens there and the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        P refused = params("/q", "GET", false);
        refused.host = "http://127.0.0.1:" + port;
        rec = call(refused);
        // A refused connection yields this fixed user message together with the ConnectException
        // itself.
        assertEquals("连接失败，请稍后重试", rec.message);
        assertTrue(rec.e instanceof ConnectException);

        // Waited for on the latch alone, without idling the main looper as call() does.
        Rec upload = new Rec();
        OkHttpManager.getInstance().httpUploadPic(refused, upload, new File("res/mipmap-xhdpi/snnf_default.png"));
        assertTrue(upload.done.await(10, TimeUnit.SECONDS));
        assertTrue(upload.e instanceof ConnectException);
    }

    @Test
    public void cancelTagDropsTheCall() throws Exception {
        P p = params("/slow", "GET", false);
        p.setTag("T");
        Rec rec = new Rec();
        OkHttpManager.getInstance().httpCall(p, rec, false);
        assertTrue(slowArrived.await(5, TimeUnit.SECONDS));
        // Cancelling a different tag leaves the one running call in place.
        OkHttpManager.getInstance().cancelTag("other");
        assertEquals(1, OkHttpManager.getInstance().getOkHttpClient().dispatcher().runningCallsCount());
        OkHttpManager.getInstance().cancelTag("T");
        slowRelease.countDown();
        // After cancelTag("T") no callback arrives within 500 ms, even though the server answers,
        // and the dispatcher reports no running call.
        assertFalse(rec.done.await(500, TimeUnit.MILLISECONDS));
        assertEquals(0, OkHttpManager.getInstance().getOkHttpClient().dispatcher().runningCallsCount());
    }

    @Test
    public void conversionRules() throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("a", "1");
        m.put("", "skipped");
        m.put("b", null);
        // Empty keys are dropped and null values become empty: {a:1, "":skipped, b:null} gives
        // "a=1&b=".
        assertEquals("a=1&b=", ParamUtils.map2Url(m));
        P empty = new P();
        empty.a = null;
        empty.b = null;
        // With every sent field null, the query is empty.
        assertEquals("", ParamUtils.params2Url(empty).toString());
        Map<String, String> nested = ParamUtils.json2Map("{\"o\":{\"k\":1},\"n\":null}");
        // Nested objects are kept as their JSON text and a JSON null as the string "null"; text
        // that is not JSON gives null rather than an exception.
        assertEquals("{\"k\":1}", nested.get("o"));
        assertEquals("null", nested.get("n"));
        assertNull(ParamUtils.json2Map("not json"));

        // A date string in this 14-digit form parses and serializes back to the same text; the
        // string "null" and a null input both give null.
        Date d = JsonDataHelper.parseData("\"20240102030405\"", Date.class);
        assertEquals("\"20240102030405\"", JsonDataHelper.toJson(d));
        assertNull(JsonDataHelper.parseData("\"null\"", Date.class));
        assertNull(JsonDataHelper.parseData((String) null, Date.class));
        // Malformed JSON throws, with "Gson parse error : " followed by the input as the message.
        try {
            JsonDataHelper.parseData("{", Map.class);
            throw new AssertionError("no exception");
        } catch (Exception e) {
            assertEquals("Gson parse error : {", e.getMessage());
        }
    }
}
