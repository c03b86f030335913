package com.mivaro.live.magic_live_ui.okhttp.cookie;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The one cookie jar shared by OkHttpManager's clients, kept in memory for the process, and the
 * User-Agent they send.
 */
public class CookieJarManager {

    private static final CookieJarImpl cookieJar = new CookieJarImpl();

    public static CookieJarImpl getCookieJar() {
        return cookieJar;
    }

    /**
     * The platform's http.agent (the VM's agent on Android), else OkHttp's own. Characters a header
     * value cannot hold are replaced by '?'.
     */
    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        if (TextUtils.isEmpty(agent)) {
            agent = okhttp3.internal.Version.userAgent();
        }
        return agent.replaceAll("[^\\x20-\\x7E]", "?");
    }

    public static class CookieJarImpl implements CookieJar {
        private final CookieStore cookieStore = new CookieStore();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            cookieStore.save(cookies);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            return cookieStore.load(url);
        }

        public CookieStore getCookieStore() {
            return cookieStore;
        }
    }

    /**
     * Cookies keyed by name, domain and path; a new cookie replaces the one with the same key, and
     * expired cookies are dropped.
     */
    public static class CookieStore {
        private final Map<String, Cookie> cookies = new LinkedHashMap<>();

        synchronized void save(List<Cookie> list) {
            for (Cookie cookie : list) {
                cookies.put(cookie.name() + "@" + cookie.domain() + cookie.path(), cookie);
            }
        }

        synchronized List<Cookie> load(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            for (Cookie cookie : getAllCookie()) {
                if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            return result;
        }

        public synchronized List<Cookie> getAllCookie() {
            long now = System.currentTimeMillis();
            Iterator<Cookie> it = cookies.values().iterator();
            while (it.hasNext()) {
                if (it.next().expiresAt() <= now) {
                    it.remove();
                }
            }
            return new ArrayList<>(cookies.values());
        }
    }
}
