/*
 * Wraps the book site's JSON API behind one shared OkHttpClient. Its CookieJar is a CookieStore
 * kept in SharedPreferences, so the session and CSRF cookies survive restarts. init must run
 * first, because it fills the lateinit client and cookieStore that isLoggedIn and withCsrf read.
 * The suspend calls build a path, fetch a JSONObject through get or postJson, and map it into the
 * small data classes, with defaults for absent optional fields. Login state and the CSRF header
 * come straight from the stored cookies.
 */
package com.torvofen.ebook.api

import android.content.Context
import android.content.SharedPreferences
import com.torvofen.ebook.lib.Prefs
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** 书站接口：一个 OkHttpClient + 持久化 cookie（csrftoken / sessionid）。 */
object Api {
    /** 站点地址；JVM 属性 ebook.site 可指向本机。 */
    val BASE: String get() = System.getProperty("ebook.site", "https://ebook.example").trimEnd('/')
    val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var client: OkHttpClient
        private set
    lateinit var cookieStore: CookieStore
        private set

    class Unauthorized : IOException("未登录或登录已过期")
    /**
     * An action of "read" picks the reading wording in the message; any other action value gets
     * the download wording, and limit is shown as the cap.
     */
    class QuotaExceeded(val isVip: Boolean, val limit: Int, val action: String) :
        IOException("今日${if (action == "read") "阅读" else "下载"}额度已用完（上限 $limit）")

    data class CategoryItem(val id: Int, val name: String, val count: Int)
    data class BookItem(val id: Int, val title: String, val author: String, val cover: String, val visibility: String)
    /**
     * page is the current page number and pages the total, which is never below 1 when built by
     * page().
     */
    data class BookPage(val page: Int, val pages: Int, val books: List<BookItem>)
    data class BookDetail(
        val id: Int, val title: String, val author: String, val category: String, val visibility: String,
        val formats: List<String>, val fileSizes: Map<String, Long>, val description: String, val cover: String,
        val isFavorited: Boolean, val canAccess: Boolean,
    )
    /**
     * A null readRemaining or downloadRemaining means the server sent null or left the key out;
     * ttsRemainingSeconds falls back to 0.
     */
    data class Quota(
        val isVip: Boolean, val vipExpiry: String?, val readRemaining: Int?, val downloadRemaining: Int?,
        val ttsRemainingSeconds: Int,
    )

    /** 按名字保存 cookie 的容器，写进 SharedPreferences，重启后仍在。 */
    class CookieStore(private val sp: SharedPreferences) : CookieJar {
        /**
         * Keyed by cookie name only, so a later cookie with the same name replaces the earlier one
         * whatever its domain or path.
         */
        private val cookies = mutableMapOf<String, Cookie>()

        init {
            // Unparseable stored JSON starts the store empty instead of failing construction.
            val arr = runCatching { JSONArray(sp.getString("cookies", "[]")) }.getOrDefault(JSONArray())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Entries without a url are parsed against the current BASE; Cookie.parse returns
                // null for a string it rejects, and such entries are dropped.
                val url = (o.optString("url").ifEmpty { BASE }).toHttpUrl()
                Cookie.parse(url, o.getString("c"))?.let { cookies[it.name] = it }
            }
        }

        /**
         * Expired cookies read as null here but stay in the map until a response replaces them or
         * clear runs.
         */
        @Synchronized
        fun value(name: String): String? =
            cookies[name]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.value

        @Synchronized
        fun clear() { cookies.clear(); save() }

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            for (c in cookies) {
                // A cookie whose expiry is already past is how a server deletes one, so it removes
                // the stored entry instead of keeping it.
                if (c.expiresAt <= System.currentTimeMillis()) this.cookies.remove(c.name) else this.cookies[c.name] = c
            }
            // Persisted after every response, so the stored copy follows each change.
            save()
        }

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val now = System.currentTimeMillis()
            // Only unexpired cookies whose domain, path and secure flag match the request URL are
            // sent.
            return cookies.values.filter { it.expiresAt > now && it.matches(url) }
        }

        private fun save() {
            val arr = JSONArray()
            // Each cookie is saved in its Set-Cookie string form; url is always the BASE at save
            // time, so cookies reload against that site.
            cookies.values.forEach { arr.put(JSONObject().put("c", it.toString()).put("url", BASE)) }
            // apply queues the write without blocking the caller.
            sp.edit().putString("cookies", arr.toString()).apply()
        }
    }

    /**
     * Must run before any use of client or cookieStore; calling it again replaces both with a
     * fresh client and a store reloaded from preferences.
     */
    fun init(ctx: Context) {
        cookieStore = CookieStore(ctx.getSharedPreferences("cookies", Context.MODE_PRIVATE))
        client = OkHttpClient.Builder()
            .cookieJar(cookieStore)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Checks only the local sessionid cookie and its expiry and makes no request, so a session
     * ended on the server still reads as logged in.
     */
    fun isLoggedIn(): Boolean = cookieStore.value("sessionid") != null

    /** 给写请求加上 Django 的 X-CSRFToken 头。 */
    fun withCsrf(builder: Request.Builder): Request.Builder {
        // Without a live csrftoken cookie the builder is returned unchanged, with no Referer
        // either.
        val csrf = cookieStore.value("csrftoken") ?: return builder
        return builder.header("X-CSRFToken", csrf).header("Referer", "$BASE/")
    }

    /**
     * Only builds the URL, with fmt inserted as given: downloadUrl(3, "txt") gives BASE +
     * "/api/book/3/download/txt/".
     */
    fun downloadUrl(id: Int, fmt: String) = "$BASE/api/book/$id/download/$fmt/"

    /** 相对的封面路径补成站点地址。 */
    fun absolute(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else BASE + "/" + url.trimStart('/')

    /**
     * A missing books array gives an empty list. A book without id or title makes getInt or
     * getString throw JSONException. A reply with pages 0 becomes 1, so the count never reads 1/0.
     */
    private fun page(j: JSONObject): BookPage {
        val arr = j.optJSONArray("books") ?: JSONArray()
        val books = (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            BookItem(o.getInt("id"), o.getString("title"), o.optString("author"), o.optString("cover"),
                o.optString("visibility", "public"))
        }
        return BookPage(j.optInt("page", 1), j.optInt("pages", 1).coerceAtLeast(1), books)
    }

    /**
     * Example: books(2, "a b", 1) requests /api/books/?page=1&category=2&q=a+b. A null category
     * and a null or blank keyword leave their parameters out.
     */
    suspend fun books(category: Int?, keyword: String?, page: Int): BookPage {
        val q = StringBuilder("/api/books/?page=$page")
        if (category != null) q.append("&category=$category")
        if (!keyword.isNullOrBlank()) q.append("&q=").append(java.net.URLEncoder.encode(keyword, "UTF-8"))
        return page(get(q.toString()))
    }

    suspend fun favorites(page: Int): BookPage = page(get("/api/favorites/?page=$page"))

    suspend fun bookDetail(id: Int): BookDetail {
        val o = get("/api/book/$id/")
        val fmts = o.optJSONArray("formats") ?: JSONArray()
        // Absent formats or file_sizes give an empty list or map; each file_sizes key is kept with
        // its value read as a Long.
        val sizes = o.optJSONObject("file_sizes") ?: JSONObject()
        return BookDetail(
            o.getInt("id"), o.getString("title"), o.optString("author"), o.optString("category"),
            o.optString("visibility", "public"), (0 until fmts.length()).map { fmts.getString(it) },
            sizes.keys().asSequence().associateWith { sizes.getLong(it) }, o.optString("description"),
            o.optString("cover"), o.optBoolean("is_favorited"), o.optBoolean("can_access"),
        )
    }

    /** 切换收藏，返回新的收藏状态。 */
    suspend fun toggleFavorite(id: Int): Boolean =
        postJson("/api/book/$id/favorite/", JSONObject()).getBoolean("favorited")

    suspend fun quota(): Quota {
        val o = get("/api/quota/")
        // isNull is true both for a JSON null and for a missing key, so either becomes a Kotlin
        // null instead of optInt's 0.
        fun optInt(k: String) = if (o.isNull(k)) null else o.getInt(k)
        return Quota(o.optBoolean("is_vip"), if (o.isNull("vip_expiry")) null else o.getString("vip_expiry"),
            optInt("read_remaining"), optInt("download_remaining"), o.optInt("tts_remaining_seconds"))
    }

    /** 服务端保存的阅读位置（Locator JSON）；未登录或没有时为 null。 */
    suspend fun getProgress(id: Int, fmt: String): String? {
        if (!isLoggedIn()) return null
        // Any exception from the request yields null instead of propagating.
        val o = runCatching { get("/api/book/$id/progress/?fmt=$fmt") }.getOrNull() ?: return null
        return if (o.isNull("locator")) null else o.getString("locator")
    }

    suspend fun saveProgress(id: Int, fmt: String, json: String) {
        // The locator is sent as a JSON string value, not a nested object, which is how
        // getProgress reads it back with getString.
        postJson("/api/book/$id/progress/", JSONObject().put("fmt", fmt).put("locator", json))
    }
}
