/*
 * Sends HTTP requests through OkHttp and hands the results to AbsCallBack objects, either directly
 * on OkHttp's worker thread or re-posted to the main thread through a lazily created Handler.
 * Static fields hold the OkHttpClient builders: one shared builder with a cookie jar, used by
 * httpCall, httpGet and the cancel methods, and one separate builder for picture uploads;
 * cookie-less builders are made fresh on each call. httpCall turns an AbsParams into a URL,
 * headers and a JSON or form body via ParamUtils, then enqueues the request. Its response handler
 * logs the buffered body, converts it with the callback and routes the outcome through onSuccess
 * or onError. SSL parameters live in a static field that each builder reads when it is created, so
 * initSslParams or initSslCa must run before the first request for the shared builders to use
 * them.
 */
package com.mivaro.live.magic_live_ui.okhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mivaro.live.magic_live_ui.okhttp.callback.AbsCallBack;
import com.mivaro.live.magic_live_ui.okhttp.cookie.CookieJarManager;
import com.mivaro.live.magic_live_ui.okhttp.params.AbsParams;
import com.mivaro.live.magic_live_ui.okhttp.result.NoDataResult;
import com.mivaro.live.magic_live_ui.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * OkHttp请求工具，可将返回结果 Callback 中的方法转换到主线程，便于更新UI
 */
public class OkHttpManager {
    public static final String PROTOCOL_HTTP = "http://";
    public static final String PROTOCOL_HTTPS = "https://";

    public static final String GET = "GET";
    public static final String POST = "POST";

    /**
     * Set once under the class lock in getInstance; volatile so a thread that sees it non-null
     * also sees the constructed object.
     */
    private static volatile OkHttpManager instance;
    /**
     * Every client built by getOkHttpClient comes from this builder, so they share one dispatcher
     * and connection pool; cancelTag and cancelAll reach only calls sent through those clients.
     */
    private static OkHttpClient.Builder builder;
    /**
     * Kept apart from the shared builder, so uploads run on their own dispatcher and are not
     * reached by cancelTag or cancelAll.
     */
    private static OkHttpClient.Builder uploaderBuilder;

    /**
     * Content type for the JSON POST bodies built in httpCall.
     */
    private final MediaType MEDIATYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    private Handler delivery;

    private OkHttpManager() {
    }

    public static OkHttpManager getInstance() {
        if (instance == null) {
            synchronized (OkHttpManager.class) {
                if (instance == null) {
                    instance = new OkHttpManager();
                }
            }
        }
        return instance;
    }

    /**
     * Values for mHttpProtocol; httpCall rewrites the host's scheme only for params whose
     * isOverrideProtocol returns true.
     */
    public static final int PROTOCOL_HTTP_TYPE = 0;
    public static final int PROTOCOL_HTTPS_TYPE = 1;
    /**
     * Read whenever a builder is created; the shared and upload builders capture it once, so a
     * later replacement only affects cookie-less clients and builders made afterwards.
     */
    public static HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory(null, null, null);
    public int mHttpProtocol = PROTOCOL_HTTPS_TYPE;
    private boolean mHttpDNS = false;

    public static void initSslParams(InputStream caBin) {
        sslParams = HttpsUtils.getSslSocketFactory(new InputStream[]{caBin}, null, null);
    }

    /**
     * Builds a new client on every call from the shared builder; configuration and dispatcher
     * carry over, which is why the cancel methods can find calls through a freshly built client.
     */
    public OkHttpClient getOkHttpClient() {
        return getOkHttpClientBuilder().build();
    }

    /**
     * Made from a new builder each time, so it has no cookie jar, its own dispatcher and pool, and
     * an interceptor that passes whole request and response bodies to HttpLogger.
     */
    public OkHttpClient getOkHttpClientNoCookie() {
        return new OkHttpClient.Builder()
                .followSslRedirects(true)
                .protocols(Collections.unmodifiableList(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2)))
                .sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor(new HttpLogger()).setLevel(HttpLoggingInterceptor.Level.BODY))
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .build();
    }

    /**
     * Same settings as getOkHttpClientNoCookie but without the logging interceptor and not built,
     * so callers can add settings; each call returns a new builder.
     */
    public OkHttpClient.Builder getOkHttpClientNoCookieBuilder() {
        return new OkHttpClient.Builder()
                .followSslRedirects(true)
                .protocols(Collections.unmodifiableList(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2)))
                .sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true);
    }

    public void setHttpDNS(boolean httpDNS) {
        this.mHttpDNS = httpDNS;
    }

    /**
     * Synchronized, so concurrent first calls share one builder (and its dispatcher).
     */
    public synchronized OkHttpClient.Builder getOkHttpClientBuilder() {
        // Created only once, so the sslParams and cookie jar in place at that moment are the ones
        // every later client uses.
        if (builder == null) {
            builder = new OkHttpClient.Builder()
                    .followSslRedirects(true)
                    .cookieJar(CookieJarManager.getCookieJar())
                    .sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .followRedirects(true);
        }
        return builder;
    }

    /**
     * 提供给上传模块单独使用。
     */
    public OkHttpClient.Builder getOkHttpClientBuilderForUpload() {
        // Differs from the shared builder only in its 60-second write timeout, which gives large
        // file bodies more time to send.
        if (uploaderBuilder == null) {
            uploaderBuilder = new OkHttpClient.Builder()
                    .followSslRedirects(true)
                    .cookieJar(CookieJarManager.getCookieJar())
                    .sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .followRedirects(true);
        }
        return uploaderBuilder;
    }

    private OkHttpClient getOkHttpClientForUpload() {
        return getOkHttpClientBuilderForUpload().build();
    }
    /**
     * 请求接口
     *
     * @param param
     *            参数
     * @param absCallBack
     *            回调
     */
    public void httpCall(AbsParams param, AbsCallBack absCallBack) {
        // Callbacks run on the main thread and the request goes through the shared cookie client.
        this.httpCall(param, absCallBack, true);
    }

    /**
     * 请求接口
     *
     * @param param
     *            参数
     * @param absCallBack
     *            回调
     * @param isUI
     *            是否在UI线程中回调接口
     */
    public void httpCall(AbsParams param,
                         AbsCallBack absCallBack, boolean isUI) {
        httpCall(param, absCallBack, isUI, true);
    }

    public void httpCallNotCookie(AbsParams param, AbsCallBack absCallBack) {
        // Callbacks run on the main thread, but the request uses a fresh cookie-less client.
        this.httpCall(param, absCallBack, true, false);
    }

    /**
     * Sends a POST whose only part is the file, named imgData. The callback runs on an OkHttp
     * background thread and gets the raw body string for any status code, or onError when the
     * request fails.
     */
    public void httpUploadPic(AbsParams param, AbsCallBack callBack, File file) {
        StringBuffer sb = new StringBuffer();
        sb.append(param.getHost()).append(param.getAction());

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        String fileName= file.getName();
        // The part is labeled image/png whatever the file actually holds.
        RequestBody multiBody = MultipartBody.create(MediaType.parse("image/png"), file);
        builder.addFormDataPart("imgData", fileName,multiBody);
        MultipartBody requestBody = builder.build();
        // 请求编辑 走异步
        Request.Builder request = new Request.Builder();
        // Only User-Agent is set here; unlike httpCall and the other upload methods, no csrf_token
        // or Request-Time header is sent.
        request.url(sb.toString())
                .post(requestBody)
                .tag(param.getTag())
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CookieJarManager.getUserAgent());
        Request req = request.build();
        getOkHttpClientForUpload().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onError(call, null, e, "fail: " + (e != null ? e.getMessage() : "unknow reason"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                callBack.onSuccess(result,null,null);
            }
        });

    }

    public void httpUploadPic(AbsParams param, boolean iscs, AbsCallBack absCallBack, File file, Map<String, String> headers) {
        // An empty url makes the full method fall back to host plus action.
        httpUploadPic("",param,iscs,absCallBack,file,headers);
    }

    /**
     * Uploads with PUT rather than POST, optionally adds the params' fields as text parts, and
     * reports success only for status 201; every callback runs on an OkHttp worker thread.
     */
    public void httpUploadPic(String url,AbsParams param, boolean iscs, AbsCallBack callBack, File file, Map<String, String> headers) {
        StringBuffer sb = new StringBuffer();
        sb.append(param.getHost()).append(param.getAction());

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // When iscs is true, each serialized field of param becomes a text part placed ahead of
        // the imgData file part.
        if (iscs) {
            Map<String, String> map = ParamUtils.obj2Map(param);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());//建立body内容
            }
        }
        String fileName= file.getName();
        RequestBody multiBody = MultipartBody.create(MediaType.parse("image/png"), file);
        builder.addFormDataPart("imgData", fileName,multiBody);

        MultipartBody requestBody = builder.build();
        // 请求编辑 走异步
        Request.Builder request = new Request.Builder();
        // A non-empty url replaces host plus action entirely.
        if(!TextUtils.isEmpty(url)) {
            request.url(url);
        } else {
            request.url(sb.toString());
        }
        request.put(requestBody)
                .tag(param.getTag())
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CookieJarManager.getUserAgent())
                .addHeader("csrf_token", gettCookieCsrf())
                .addHeader("Request-Time", String.valueOf(System.currentTimeMillis()));

        // Extra headers are added after the fixed ones with addHeader, so a name that is already
        // present, such as User-Agent, gets a second value instead of being replaced.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }

        Request req = request.build();
        getOkHttpClientForUpload().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onError(call, null, e, "fail: " + (e != null ? e.getMessage() : "unknow reason"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any code but 201 counts as failure, even 200: a 200 reply with body {} reaches
                // onError as "fail code: 200{}".
                if (response.body() == null || 201 != response.code()) {
                    String msg = "fail code: " + response.code();
                    if (response.body() != null) {
                        msg += response.body().string();
                    }
                    callBack.onError(call, null, null, msg);
                    return;
                }
                String result = response.body().string();

                callBack.onSuccess(result, null, null);
            }
        });
    }

    /**
     * No extra headers, and the empty url means host plus action is used.
     */
    public void httpUploadPic(AbsParams param, boolean iscs, AbsCallBack absCallBack, File file){
        httpUploadPic(param,iscs,absCallBack,file,null);
    }

    public void httpUploadPic(String url,AbsParams param, boolean iscs, AbsCallBack absCallBack, File file){
        httpUploadPic(url,param,iscs,absCallBack,file,null);
    }

    /**
     * isUI picks where callbacks run (the main-thread Handler or OkHttp's worker), and isCookie
     * picks the shared cookie client or a fresh cookie-less one. Only POST gets a body; any other
     * method string is sent as a plain GET with the parameters in the query string.
     */
    public void httpCall(AbsParams absParams,
                         AbsCallBack callBack, boolean isUI, boolean isCookie) {
        boolean isPost = POST.equals(absParams.getMethod());

        StringBuffer sb = new StringBuffer();
        String target = absParams.getHost();
        if(absParams.isOverrideProtocol()){
            switch (mHttpProtocol){
                case PROTOCOL_HTTP_TYPE:
                    if(target.contains(PROTOCOL_HTTPS)){
                        target = target.replaceFirst(PROTOCOL_HTTPS,PROTOCOL_HTTP);
                    }
                    break;
                case PROTOCOL_HTTPS_TYPE:
                    if(target.contains(PROTOCOL_HTTP)){
                        target = target.replaceFirst(PROTOCOL_HTTP,PROTOCOL_HTTPS);
                    }
                    break;
            }
        }

        String action = absParams.getAction();
        sb.append(target).append(action);
        // 请求编辑 走异步
        Request.Builder request = new Request.Builder();
        if (!isPost) {
            // Raw JSON content takes precedence over the params object's own fields; either way,
            // an empty result appends nothing, not even the "?".
            if (!TextUtils.isEmpty(absParams.getContent())) {
                sb.append(ParamUtils.json2Url(absParams.getContent()));
            } else {
                sb.append(ParamUtils.params2Url(absParams));
            }
        }
        request.url(sb.toString());
        // Both the final URL and the whole params object are logged for every request.
        LogUtil.d("MagicLiveUI-OkHttpUrl",sb.toString());
        LogUtil.d("MagicLiveUI-OkHttpParams",new Gson().toJson(absParams));
        request.tag(absParams.getTag());
        if (isPost) {
            RequestBody requestBody;
            // JSON bodies send the content as is when it is present, otherwise the params object
            // serialized by the exclusion-aware Gson; form bodies flatten the same source into
            // key/value pairs, with nested objects sent as JSON text.
            if(absParams.isJson()){
                if(TextUtils.isEmpty(absParams.getContent())) {
                    requestBody = RequestBody.create(MEDIATYPE_JSON, ParamUtils.obj2Json(absParams));
                }else{
                    requestBody = RequestBody.create(MEDIATYPE_JSON, absParams.getContent());
                }
            }else {
                FormBody.Builder bodyBuilder = new FormBody.Builder();
                Map<String, String> map = null;
                // 先判断是否有包裹JSON内容,有  则将JSON转为 键值对
                if (!TextUtils.isEmpty(absParams.getContent())) {
                    map = ParamUtils.json2Map(absParams.getContent());
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        bodyBuilder.add(entry.getKey(), entry.getValue());
                    }
                } else {
                    map = ParamUtils.obj2Map(absParams);
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        bodyBuilder.add(entry.getKey(), entry.getValue());
                    }
                }
                requestBody = bodyBuilder.build();
            }
            request.post(requestBody);
        }
        // Removing before adding leaves a single User-Agent; csrf_token is read from the cookie
        // store even when the cookie-less client is used, and is empty when no such cookie exists.
        request = request.removeHeader("User-Agent")
                .addHeader("User-Agent", CookieJarManager.getUserAgent())
                .addHeader("csrf_token", gettCookieCsrf())
                .addHeader("Request-Time", String.valueOf(System.currentTimeMillis()));

        // Custom heads are added last and converted with String.valueOf, so a null value is sent
        // as "null" and a repeated name gets a second value.
        if (absParams.getHeads() != null) {
            for (Map.Entry<String, Object> header : absParams.getHeads().entrySet()) {
                request.addHeader(header.getKey(), String.valueOf(header.getValue()));
            }
        }
        final Request req = request.build();

        OkHttpClient cl;
        if (isCookie) {
            cl = getOkHttpClient();
        } else {
            cl = getOkHttpClientNoCookie();
        }

        cl.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Logged before the cancel check, so cancelled calls are logged too.
                LogUtil.i("MagicLiveUI-OkHttpFail", String.format("%s %s\n%s\n%s", req.method(), req.url().toString(), bodyToString(req), e.toString()));
                // Cancelled calls and callbacks reporting isDead receive no callback at all.
                if(callBack != null && !call.isCanceled()) {
                    if (callBack.isDead()) return;
                    String error = "服务器繁忙，请稍后重试";
                    // Chooses the message shown to the user: timeouts first, then host, socket and
                    // connect errors; anything else keeps the busy-server text, and the exception
                    // itself is passed along as well.
                    if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
                        error = "连接超时，请稍后重试";
                    } else if (e instanceof UnknownHostException || e instanceof SocketException || e instanceof ConnectException) {
                        error = "连接失败，请稍后重试";
                    }
                    LogUtil.je("OkHttp", e);
                    onError(isUI, callBack, call, null, e, error);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // getResponseBody buffers the whole body and reads a copy of the buffer, so the
                // body is still unread when convertSuccess runs below.
                LogUtil.d("MagicLiveUIOkHttpResult", getResponseBody(response));
                if(callBack != null && !call.isCanceled()) {
                    // The body is closed here because the return skips the close at the end.
                    if (callBack.isDead()) {
                        response.body().close();
                        return;
                    }
                    // Only 2xx replies are converted. convertSuccess runs on OkHttp's thread
                    // before any hand-off, so parsing never blocks the main thread; an exception
                    // during conversion becomes onError with an empty message.
                    if (response.isSuccessful()) {
                        try {
                            Object obj = callBack.convertSuccess(response);
                            onSuccess(isUI, callBack, obj, call, response);
                        }catch (Exception e){
                            LogUtil.je("OkHttp", e);
                            onError(isUI, callBack, call, response, e, "");
                        }

                    } else {
                        // Non-2xx replies pass the HTTP reason phrase, such as "Not Found" for
                        // 404, as the error text.
                        onError(isUI, callBack, call, response, null, response.message());
                    }
                }
                // Closed on this thread right after the hand-off, so a callback posted to the main
                // thread should use the converted object rather than read the response body.
                response.body().close();
            }
        });
    }

    /**
     * 获取body
     *
     * @param response
     * @return
     */
    public static String getResponseBody(Response response) {
        Charset UTF8 = Charset.forName("UTF-8");
        String bodyString = null;
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        try {
            // Requesting Long.MAX_VALUE bytes loads the entire body into the source's buffer,
            // stopping at end of stream; an IOException leaves whatever had been buffered so far.
            source.request(Long.MAX_VALUE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Buffer buffer = source.buffer();
        Charset charset = UTF8;
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            try {
                // Yields the Content-Type's charset parameter, or UTF-8 when there is none; an
                // unsupported charset name also leaves UTF-8 in place.
                charset = contentType.charset(UTF8);
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }
        if (charset != null) {
            // Reading from a clone leaves the source buffer intact, so the body can be read again
            // later.
            bodyString = buffer.clone().readString(charset);
        }
        return bodyString;
    }

    /**
     * callBack's class must have a parameterized direct superclass, as an anonymous subclass does,
     * and its first type argument must itself be generic. With Wrapper<Void>, info is parsed as
     * NoDataResult and turned into a result by toCommonResult; with Wrapper<User>, Gson parses
     * info straight into Wrapper<User>.
     */
    public <T> T convertDhYMGSuccess(AbsCallBack callBack, String info) {
        Type resultType = ((ParameterizedType) callBack.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if (!(resultType instanceof ParameterizedType)) {
            throw new IllegalStateException("没有填写泛型参数");
        } else {
            Type dataType = ((ParameterizedType) resultType).getActualTypeArguments()[0];
            if (dataType == Void.class) {
                return (T) (new Gson()).fromJson(info, NoDataResult.class).toCommonResult();
            }
            return (T) (new Gson().fromJson(info, resultType));
        }
    }

    private void onSuccess(boolean isUI,
                           final AbsCallBack callBack, final Object obj, final Call call, final Response response) {
        // Posting to the main-thread Handler lets the callback touch views; otherwise it runs
        // directly on the OkHttp worker thread.
        if (isUI) {
            getDelivery().post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(obj, call, response);
                }
            });
        } else {
            callBack.onSuccess(obj, call, response);
        }
    }

    private void onError(boolean isUI,
                         final AbsCallBack callBack, final Call call, final Response response, final Exception e, final String error) {
        if (isUI) {
            getDelivery().post(new Runnable() {
                @Override
                public void run() {
                    callBack.onError(call, response, e, error);
                }
            });
        } else {
            callBack.onError(call, response, e, error);
        }
    }

    public static String bodyToString(final Request request) {
        // Only POST bodies are rendered for the failure log; other methods log an empty string.
        if (!POST.equals(request.method())) return "";
        try {
            // Writes the body of a rebuilt request into a fresh Buffer and reads it as UTF-8; any
            // exception returns the fixed message instead.
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final Exception e) {
            return "something error when show requestBody.";
        }
    }

    /**
     * 请求接口
     */
    public Call httpGet(String url){
        // Returns the call without running it, so the caller must execute or enqueue it; no
        // headers or tag are added.
        return getOkHttpClient().newCall(new Request.Builder().url(url).build());
    }

    // 获取Handler
    public Handler getDelivery() {
        // Created on first use and bound to the main Looper, so callbacks always land on the main
        // thread whichever thread first calls this.
        if (delivery == null)
            delivery = new Handler(Looper.getMainLooper());
        return delivery;
    }

    /**
     * 取消请求
     *
     * @param tag
     */
    public void cancelTag(Object tag) {
        // Scans both queued and running calls of the shared dispatcher. tag must be non-null
        // because equals is called on it, and calls whose tag is null never match.
        for (Call call : getOkHttpClient().dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : getOkHttpClient().dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public void cancelAll(){
        // Cancels every call on the shared dispatcher; httpCall's handlers then skip their
        // callbacks because of the isCanceled checks.
        for (Call call : getOkHttpClient().dispatcher().queuedCalls()) {
            call.cancel();
        }
        for (Call call : getOkHttpClient().dispatcher().runningCalls()) {
            call.cancel();
        }
    }

    public String gettCookieCsrf() {
        // Returns the value of the first cookie named csrf_token, or an empty string when the
        // store returns null or has no such cookie.
        List<Cookie> list = CookieJarManager.getCookieJar().getCookieStore().getAllCookie();
        if(list != null){
            for (Cookie cookie : list) {
                if("csrf_token".equals(cookie.name())){
                    return cookie.value();
                }
            }
        }
        return "";
    }

    /**
     * Loads a certificate file from the app's assets and replaces sslParams; if opening fails, the
     * exception is printed and the previous sslParams stay in place.
     */
    public static void initSslCa(Context ctx){
        try {
            InputStream is = ctx.getApplicationContext().getResources().getAssets().open("suning_com.txt");
            sslParams = HttpsUtils.getSslSocketFactory(new InputStream[]{is}, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
