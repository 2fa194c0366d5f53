package com.obvoza.zen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obvoza.backend.BackendServer;
import com.obvoza.restapisdk.RestApiCallBack;
import com.obvoza.restapisdk.RestApiCompleteCallBack;
import com.obvoza.restapisdk.RestApiDelete;
import com.obvoza.restapisdk.RestApiError;
import com.obvoza.restapisdk.RestApiGet;
import com.obvoza.restapisdk.RestApiModel;
import com.obvoza.restapisdk.RestApiPost;
import com.obvoza.restapisdk.RestApiPut;
import com.obvoza.restapisdk.RestApiUtil;
import com.obvoza.zen.data.GlobalData;
import com.ol.apisdk.AESCrypt;
import com.ol.apisdk.ApiAbstract;
import com.ol.apisdk.ApiCompleteCallBack;
import com.ol.apisdk.ApiDownloadProgressCallBack;
import com.ol.apisdk.ApiModel;
import com.ol.apisdk.ApiPost;
import com.ol.apisdk.ApiPostDownloadFile;
import com.ol.apisdk.ApiPostDownloadImage;
import com.ol.apisdk.ApiUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's two API clients against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendClientsTest {
    private static final String OBJECT_ID = "test-install-0001";
    private Application app;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        // As a_ViewManager.onCreate configures them, with the install's id given directly.
        ApiUtil.GetSingleInstance()
                .SetTimeOutSeconds(60)
                .SetIsShowLog(GlobalData.IS_DEBUG)
                .SetIsShowDownloadLog(GlobalData.IS_DEBUG)
                .SetLanguage(GlobalData.DEFAULT_LANGUAGE())
                .SetTag(GlobalData.API_TAG)
                .SetObjectId(OBJECT_ID)
                .SetSingleServerIp(app.getString(R.string.domain));
        // RestApiUtil goes to the REST domain and protocol from resources, with an empty token.
        RestApiUtil.GetInstance()
                .SetServerIp(app.getString(R.string.restapi_domain))
                .SetProtocol(app.getString(R.string.restapi_protocol))
                .SetToken("")
                .SetIsShowLog(GlobalData.IS_DEBUG);
    }

    /** sys/getAccessKey as v_ViewManager.startup sends it; installs the key and IV as the app does. */
    private ApiModel handshake() throws Exception {
        // The device description sent with the handshake: id, name, empty token and type.
        JSONObject device = new JSONObject().put("object_id", OBJECT_ID).put("object_name", "robolectric")
                .put("object_token", "").put("object_type", "ANDROID");
        AtomicReference<ApiModel> reply = new AtomicReference<>();
        ApiUtil.GetSingleInstance().GetAccessKey(device, "sys/getAccessKey", "a_ViewManager", (model, key) -> reply.set(model), false);
        Backend.waitFor(() -> reply.get() != null);
        ApiUtil.GetSingleInstance().SetAesKey(reply.get().aes_key).SetAesIv(reply.get().aes_iv);
        return reply.get();
    }

    private ApiModel send(JSONObject data, String query) {
        AtomicReference<ApiModel> reply = new AtomicReference<>();
        // Waits until the callback sets the reply; the test fails after Backend's timeout if none
        // comes.
        ApiUtil.GetSingleInstance().SendApi(data, query, "test", (model, key) -> reply.set(model), true);
        Backend.waitFor(() -> reply.get() != null);
        return reply.get();
    }

    @Test
    public void accessKeyHandshakeThenEncryptedCall() throws Exception {
        ApiModel key = handshake();
        // An empty error code marks success; a 16-character key and IV fit AES-128's 16-byte key
        // and block size.
        assertEquals("", key.error_code);
        assertEquals("sys", key.api_group);
        assertEquals("getAccessKey", key.api_action);
        assertEquals(16, key.aes_key.length());
        assertEquals(16, key.aes_iv.length());

        String cid = BackendServer.data().user("U001").getString("cid");
        ApiModel login = send(new JSONObject().put("cid", cid).put("token", "").put("object_id", OBJECT_ID), "user/autoLogin");
        assertEquals("", login.error_code);
        assertEquals("user", login.api_group);
        assertEquals("autoLogin", login.api_action);
        assertEquals("U001", login.record.getJSONObject(0).getString("uid"));
        // The login reply carries the user both in record and in rt's user array.
        assertEquals("912345678", login.rt.getJSONArray("user").getJSONObject(0).getString("phone"));
    }

    @Test
    public void errorCodeFromServerReachesApiModel() throws Exception {
        handshake();
        // An unknown cid gives the EUR0001 error code with an empty record, while still naming the
        // action.
        ApiModel login = send(new JSONObject().put("cid", "no-such-cid").put("token", ""), "user/autoLogin");
        assertEquals("EUR0001", login.error_code);
        assertEquals("autoLogin", login.api_action);
        assertTrue(login.record.length() == 0);
    }

    @Test
    public void callWithoutAccessTokenIsRefused() throws Exception {
        ApiModel key = handshake();
        // Encoded as ApiSinglePool encodes a call, but posted straight through ApiPost, skipping
        // sys/getAccessToken.
        String cid = BackendServer.data().user("U001").getString("cid");
        // The JSON is Base64-encoded, then AES-encrypted with the handshake's key and IV, then
        // passed through ApiAbstract.rotate.
        byte[] json = Base64.encode(new JSONObject().put("cid", cid).toString().getBytes());
        String data = ApiAbstract.rotate(new AESCrypt(key.aes_key, key.aes_iv).encrypt(json));
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        // The fail callback stores an empty object so the wait also ends on failure. getString
        // then throws on the missing error code, failing the test.
        ApiCompleteCallBack done = (result, query, name) -> reply.set(result);
        new ApiPost(app.getString(R.string.domain), OBJECT_ID, key.aes_key, key.aes_iv, 10)
                .Send(data, "user/autoLogin", "test", true, done, (code, query, name) -> reply.set(new JSONObject()));
        Backend.waitFor(() -> reply.get() != null);
        assertEquals("ESYS0003", reply.get().getString("error_code"));
        assertEquals(0, reply.get().getJSONArray("record").length());
    }

    @Test
    public void restGetAndPost() throws Exception {
        String src = "http://" + app.getString(R.string.restapi_domain) + "/media/hls/v_L001.m3u8";
        AtomicReference<RestApiModel> token = new AtomicReference<>();
        RestApiUtil.GetInstance().SendGet(new JSONObject().put("src", src), "video_get_token", "test", callBack(token));
        Backend.waitFor(() -> token.get() != null);
        // The token sits under get_video_token, then data, in the reply.
        String value = token.get().data.getJSONObject("get_video_token").getJSONObject("data").getString("token");
        // The media URL opens with the token and not without it.
        OkHttpClient http = new OkHttpClient();
        // try-with-resources closes both responses and their bodies even when an assertion fails.
        try (Response withToken = http.newCall(new Request.Builder().url(src + "?token=" + value).build()).execute();
             Response without = http.newCall(new Request.Builder().url(src).build()).execute()) {
            assertEquals(200, withToken.code());
            assertTrue(withToken.body().string().startsWith("#EXTM3U"));
            // Without the token the same URL gives 403, and with it a playlist starting with
            // #EXTM3U.
            assertEquals(403, without.code());
        }

        AtomicReference<RestApiModel> translation = new AtomicReference<>();
        RestApiUtil.GetInstance().SendPost(new JSONObject().put("text", "Coffee"), "google_translate", "test", callBack(translation));
        Backend.waitFor(() -> translation.get() != null);
        assertEquals("", translation.get().data.getString("error_code"));
        assertEquals("Coffee", translation.get().data.getString("input"));
        assertEquals("咖啡", translation.get().data.getString("text"));
    }

    @Test
    public void emptyRepliesReachTheFailCallbacksAndTheQueueGoesOn() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the address.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends status 200 with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        String address = "127.0.0.1:" + empty.getAddress().getPort();
        try {
            AtomicReference<String> error = new AtomicReference<>();
            // Empty key and IV are enough here, since the reply is empty whatever is sent.
            new ApiPost(address, OBJECT_ID, "", "", 10)
                    .Send("data", "user/autoLogin", "test", true, (result, query, name) -> error.set("complete"), (code, query, name) -> error.set(code));
            Backend.waitFor(() -> error.get() != null);
            // An empty reply reaches the fail callback with postResponseException rather than the
            // complete callback.
            assertEquals("postResponseException", error.get());

            // RestApiUtil is a shared singleton, so it is pointed at the empty server only inside
            // this try and restored in finally.
            RestApiUtil.GetInstance().SetServerIp(address);
            AtomicReference<RestApiModel> reply = new AtomicReference<>();
            RestApiUtil.GetInstance().SendPost(new JSONObject().put("text", "Coffee"), "google_translate", "test", callBack(reply));
            Backend.waitFor(() -> reply.get() != null);
            // The empty reply gives RAER0004 through the fail callback.
            assertEquals(RestApiError.RAER0004, reply.get().error_code);
        } finally {
            empty.stop(0);
            RestApiUtil.GetInstance().SetServerIp(app.getString(R.string.restapi_domain));
        }
        AtomicReference<RestApiModel> next = new AtomicReference<>();
        // A call made after the failures still gets its normal reply, so earlier failures do not
        // block later requests.
        RestApiUtil.GetInstance().SendPost(new JSONObject().put("text", "Coffee"), "google_translate", "test", callBack(next));
        Backend.waitFor(() -> next.get() != null);
        assertEquals("咖啡", next.get().data.getString("text"));
    }

    @Test
    public void errorStatusesReachTheFailCallbacks() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // The request body is read before replying; then a 500 status with a JSON body is
            // sent.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"error_code\":\"E500\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        String address = "127.0.0.1:" + failing.getAddress().getPort();
        try {
            // Replies can arrive in any order, so the codes are collected in a list that is safe
            // for concurrent adds.
            List<String> codes = new CopyOnWriteArrayList<>();
            RestApiCompleteCallBack done = new RestApiCompleteCallBack() {
                @Override
                public void success(RestApiModel model) {
                    codes.add("success");
                }

                @Override
                public void fail(RestApiModel model) {
                    codes.add(model.error_code);
                }
            };
            new RestApiGet("http", address, "", false).Send(new JSONObject(), "items", done);
            new RestApiPost("http", address, "", false).Send(new JSONObject(), "items", done);
            new RestApiPut("http", address, "", false).Send("1", new JSONObject(), "items", done);
            // The four clients GET, POST, PUT and DELETE against the same failing server, PUT and
            // DELETE with the id "1".
            new RestApiDelete("http", address, "", false).Send("1", null, "items", done);
            Backend.waitFor(() -> codes.size() == 4);
            List<String> sorted = new ArrayList<>(codes);
            Collections.sort(sorted);
            // Sorting makes the comparison independent of reply order. Two clients report
            // RAER0004, one RAER0005 and one RAER0006, and none reports success.
            assertEquals(Arrays.asList(RestApiError.RAER0006, RestApiError.RAER0004, RestApiError.RAER0004, RestApiError.RAER0005), sorted);
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void downloadsFailWithoutACategoryAndReportTheReplysProgress() throws Exception {
        // Holds back the second half of the download body until the test has seen the first half's
        // progress.
        CountDownLatch secondHalf = new CountDownLatch(1);
        HttpServer lib = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lib.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().endsWith("/error")) {
                // An error page, with no Content-Res header.
                byte[] page = "<html>error</html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, page.length);
                exchange.getResponseBody().write(page);
            } else {
                // The reply declares 4096 bytes but sends 2048 first, so a client reading it sees
                // exactly half.
                exchange.sendResponseHeaders(200, 4096);
                exchange.getResponseBody().write(new byte[2048]);
                exchange.getResponseBody().flush();
                try {
                    // The wait is bounded at 20 seconds, so the handler thread cannot hang forever
                    // if the test never releases it.
                    secondHalf.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                exchange.getResponseBody().write(new byte[2048]);
            }
            exchange.close();
        });
        lib.start();
        String address = "127.0.0.1:" + lib.getAddress().getPort();
        try {
            AtomicReference<String> error = new AtomicReference<>();
            new ApiPostDownloadFile(address, OBJECT_ID, "", "", false).Send("data", "lesson/error", "test",
                    new File(app.getCacheDir(), "lesson").getPath(), (result, query, name) -> error.set("complete"), (code, query, name) -> error.set(code), null);
            Backend.waitFor(() -> error.get() != null);
            // A 500 reply without the header reaches the fail callback as
            // postDownloadFileResponseFailException.
            assertEquals("postDownloadFileResponseFailException", error.get());

            List<Integer> progress = new CopyOnWriteArrayList<>();
            AtomicBoolean finished = new AtomicBoolean();
            AtomicReference<String> image = new AtomicReference<>();
            new ApiPostDownloadImage(address, OBJECT_ID, "", "", false).Send("data", "lesson/image", "test",
                    (result, query, name) -> image.set("complete"), (code, query, name) -> image.set(code), new ApiDownloadProgressCallBack() {
                        @Override
                        public void progress(int p) {
                            progress.add(p);
                        }

                        @Override
                        public void finish() {
                            finished.set(true);
                        }
                    });
            // Half of the reply has come.
            Backend.waitFor(() -> progress.contains(50));
            // Not finished while half the body is still held back.
            assertFalse(finished.get());
            // Releases the second half, after which the download should complete and call finish.
            secondHalf.countDown();
            Backend.waitFor(() -> image.get() != null);
            assertTrue(finished.get());
        } finally {
            // Released again in finally, so the handler does not sit out its 20-second wait when
            // an assertion failed before the first release; stop(0) then closes the server at
            // once.
            secondHalf.countDown();
            lib.stop(0);
        }
    }

    /**
     * Success and fail both store the model, so the wait ends either way and the test's assertions
     * show which arrived.
     */
    private static RestApiCallBack callBack(AtomicReference<RestApiModel> reply) {
        return new RestApiCallBack() {
            @Override
            public void success(RestApiModel model) {
                reply.set(model);
            }

            @Override
            public void fail(RestApiModel model) {
                reply.set(model);
            }
        };
    }
}
