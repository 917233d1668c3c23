/*
 * Connects to up to three live-stream chat sources and hands each chat line to onMesaj as a Mesaj
 * of platform, author and text, while status strings go to onBilgi. Twitch uses an anonymous IRC
 * session over a WebSocket. Kick first looks up a chatroom id over HTTP on a worker thread, then
 * subscribes over a Pusher WebSocket. YouTube runs a polling thread that finds the live video,
 * scrapes a continuation token and API key, and repeatedly posts to get_live_chat. The calisiyor
 * flag and the tw, kick and thread references decide whether a callback or reconnect is still
 * current, and baslat always calls durdur first. Callbacks run on OkHttp or worker threads, not on
 * the caller's thread.
 */
package pro.dratania.yayin

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class Sohbet(
    private val onMesaj: (Mesaj) -> Unit,
    private val onBilgi: (String) -> Unit
) {
    /**
     * One client serves all three sources; the 25-second ping keeps the WebSockets alive, and the
     * 20-second read timeout also bounds each YouTube and Kick HTTP call.
     */
    private val http = OkHttpClient.Builder()
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    /**
     * Sent only on the Kick lookup and the YouTube HTTP requests; the Twitch and Pusher socket
     * handshakes go without it.
     */
    private val UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) " +
            "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"
    // Servis adresleri; testler ve başlatma komutu bunları yerel yedeklere çevirir.
    var twitchAdres = "wss://irc-ws.chat.twitch.tv:443"
    var kickAdres = "https://kick.com"
    var pusherAdres = "wss://ws-us2.pusher.com"
    var youtubeAdres = "https://www.youtube.com"
    /**
     * Volatile because the caller's thread writes it while OkHttp listener threads and the YouTube
     * loop read it.
     */
    @Volatile private var calisiyor = false
    private var tw: WebSocket? = null
    private var kick: WebSocket? = null
    private var ytThread: Thread? = null
    /**
     * Volatile; holds the identity of the current Kick lookup thread, which that thread compares
     * against itself before opening its socket.
     */
    @Volatile private var kickThread: Thread? = null

    /** kanallar: boşsa o platform dinlenmez. */
    fun baslat(yt: String, twitch: String, kickKanal: String) {
        // Stops any earlier session so a second baslat does not leave old sockets feeding the same
        // callbacks.
        durdur()
        calisiyor = true
        if (twitch.isNotBlank()) twitchBaslat(twitch)
        if (yt.isNotBlank()) youtubeBaslat(yt)
        if (kickKanal.isNotBlank()) kickBaslat(kickKanal)
    }

    /**
     * Nulling the references makes stale listeners fail their identity checks, so they stop
     * reconnecting; the YouTube thread is interrupted to break its sleep, while the Kick lookup
     * thread is only detached and notices through its own check.
     */
    fun durdur() {
        calisiyor = false
        tw?.close(1000, null); tw = null
        kick?.close(1000, null); kick = null
        ytThread?.interrupt(); ytThread = null
        kickThread = null
    }

    // ---------- TWITCH: anonim IRC (okuma için kimlik gerektirmez) ----------
    private fun twitchBaslat(ham: String) {
        val ch = ham.replace(Regex(".*twitch\\.tv/"), "").trim().trimStart('#').lowercase()
        if (ch.isEmpty()) return
        val istek = Request.Builder().url(twitchAdres).build()
        tw = http.newWebSocket(istek, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A justinfan nick with a random six-digit suffix and no PASS gives a read-only
                // anonymous login.
                webSocket.send("NICK justinfan${(100000..999999).random()}")
                webSocket.send("JOIN #$ch")
                onBilgi("Twitch sohbeti bağlandı (#$ch)")
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // One frame can hold several IRC lines separated by CRLF; the empty piece after
                // the last CRLF matches nothing and is dropped.
                for (satir in text.split("\r\n")) {
                    // The server expects a PONG to each PING, otherwise it closes the connection.
                    if (satir.startsWith("PING")) { webSocket.send("PONG :tmi.twitch.tv"); continue }
                    // @tag=..;display-name=NAME;.. :user!user@user.tmi.twitch.tv PRIVMSG #kanal :metin
                    val eslesme = Regex("""^(?:@\S+ )?:(\w+)!\S+ PRIVMSG #\S+ :(.*)$""").find(satir)
                    if (eslesme != null) {
                        onMesaj(Mesaj("Twitch", eslesme.groupValues[1], eslesme.groupValues[2]))
                    }
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Only the socket still stored in tw may reconnect, so after durdur or a restart
                // the retry stops; the check is repeated after the 5-second wait because durdur
                // may run during it.
                if (calisiyor && tw === webSocket) {
                    onBilgi("Twitch sohbeti koptu, yeniden deneniyor…")
                    Thread.sleep(5000)
                    if (calisiyor && tw === webSocket) twitchBaslat(ham)
                }
            }
        })
    }

    // ---------- KICK: kanal API'sinden chatroom id + Pusher mesaj aboneliği ----------
    private fun kickBaslat(ham: String) {
        val slug = ham.replace(Regex(".*kick\\.com/"), "").trim().lowercase()
        Thread {
            // Any failure, whether network, a missing body or a missing chatroom field, ends the
            // thread after one onBilgi message, with no retry.
            val roomId = try {
                val yanit = http.newCall(
                    Request.Builder().url("$kickAdres/api/v2/channels/$slug")
                        .header("User-Agent", UA).build()
                ).execute().use { it.body!!.string() }
                JSONObject(yanit).getJSONObject("chatroom").getInt("id")
            } catch (e: Exception) { onBilgi("Kick sohbetine bağlanılamadı"); return@Thread }
            try {
                // Kanal aranırken durdurulduysa ya da yeniden başlatıldıysa soket açılmaz.
                if (kickThread !== Thread.currentThread()) return@Thread
                val istek = Request.Builder().url(
                    "$pusherAdres/app/PUSHER_APP_KEY" +
                            "?protocol=7&client=js&version=8.4.0&flash=false"
                ).build()
                // The Pusher listener runs after this worker thread has ended; kick is set here so
                // durdur and the failure check can find the socket.
                kick = http.newWebSocket(istek, object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // Subscribes to the channel "chatrooms." plus the looked-up id, using the
                        // Pusher subscribe event shape.
                        val abone = JSONObject()
                            .put("event", "pusher:subscribe")
                            .put("data", JSONObject()
                                .put("auth", "")
                                .put("channel", "chatrooms.$roomId" + ""))
                        webSocket.send(abone.toString())
                        onBilgi("Kick sohbeti bağlandı ($slug)")
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        try {
                            val p = JSONObject(text)
                            // The event's data field is a JSON string inside the JSON frame, so it
                            // is parsed a second time.
                            if (p.optString("event") == "App\\Events\\ChatMessageEvent") {
                                val veri = JSONObject(p.getString("data"))
                                onMesaj(Mesaj("Kick",
                                    veri.getJSONObject("sender").getString("username"),
                                    veri.getString("content")))
                            }
                        } catch (_: Exception) { /* ayrıştırılamayan mesaj yok sayılır */ }
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        // Uses the same stale-socket check as Twitch; the retry calls kickBaslat,
                        // which repeats the HTTP lookup and replaces kickThread.
                        if (calisiyor && kick === webSocket) {
                            onBilgi("Kick sohbeti koptu, yeniden deneniyor…")
                            Thread.sleep(5000)
                            if (calisiyor && kick === webSocket) kickBaslat(ham)
                        }
                    }
                })
            } catch (e: Exception) { onBilgi("Kick sohbetine bağlanılamadı") }
        }.also { kickThread = it; it.start() }
    }

    // ---------- YOUTUBE: get_live_chat uzun-yokluyor (long-poll simülasyonu) ----------
    private fun get(url: String): String =
        http.newCall(Request.Builder().url(url).header("User-Agent", UA)
            .header("Accept-Language", "")
            .header("Cookie", "CONSENT=YES+1")
            .build()).execute().use { it.body?.string() ?: "" }

    /** kanal/URL/video-id → canlı yayının video id'si (yoksa null). */
    private fun youtubeYayin(kaynak: String): String? {
        val k = kaynak.trim()
        // Direct video forms are tried in order, watch?v=, youtu.be/ and /live/, each needing
        // exactly 11 id characters.
        Regex("""[?&]v=([\w-]{11})""").find(k)?.let { return it.groupValues[1] }
        Regex("""youtu\.be/([\w-]{11})""").find(k)?.let { return it.groupValues[1] }
        Regex("""/live/([\w-]{11})""").find(k)?.let { return it.groupValues[1] }
        // A bare 11-character string counts as a video id unless it starts with UC.
        if (k.matches(Regex("""[\w-]{11}""")) && !k.startsWith("UC")) return k
        // Otherwise the channel's live page is built: a full URL gets /live appended once, a
        // 24-character UC id maps to /channel/, and anything else is treated as a handle, so
        // "@name" or "name" both become /@name/live.
        val tabanUrl = when {
            k.startsWith("http") -> k.trimEnd('/').let { if (it.endsWith("/live")) it else "$it/live" }
            k.matches(Regex("""UC[\w-]{22}""")) -> "$youtubeAdres/channel/$k/live"
            else -> "$youtubeAdres/@${k.trimStart('@')}/live"
        }
        val html = get(tabanUrl)
        // Canlı yayın: canonical video id ve "isLiveNow":true birlikte aranır
        val canonical = Regex("""<link rel="canonical" href="https://www\.youtube\.com/watch\?v=([\w-]{11})"""")
            .find(html)?.groupValues?.get(1)
        // Returns null unless both markers are present, which keeps the caller in its 15-second
        // search loop.
        return if (canonical != null && html.contains("\"isLiveNow\":true")) canonical else null
    }

    private fun youtubeBaslat(kaynak: String) {
        // A null continuation means the loop must first find the stream and scrape the chat page;
        // a non-null one means it polls directly.
        ytThread = Thread {
            var clientVersion = ""
            // Makes the searching message appear once per thread instead of every 15 seconds.
            var bildirildi = false
            var continuation: String? = null
            var apiKey = ""
            while (calisiyor && !Thread.currentThread().isInterrupted) {
                try {
                    if (continuation == null) {
                        val videoId = youtubeYayin(kaynak)
                        if (videoId == null) {
                            if (!bildirildi) { onBilgi("YouTube: canlı yayın aranıyor…"); bildirildi = true }
                            Thread.sleep(15000); continue
                        }
                        // Popout sohbet sayfası: continuation + innertube ayarlarını buradan al
                        val html = get("$youtubeAdres/live_chat?is_popout=1&v=$videoId")
                        continuation = Regex(""""continuation":"([^"]{20,})"""")
                            .find(html)?.groupValues?.get(1)
                        apiKey = Regex(""""INNERTUBE_API_KEY":"([^"]+)"""").find(html)?.groupValues?.get(1) ?: ""
                        Regex(""""INNERTUBE_CLIENT_VERSION":"([^"]+)"""")
                            .find(html)?.groupValues?.get(1)?.let { clientVersion = it }
                        // Without both values, continuation stays null, so after 15 seconds the
                        // whole stream lookup runs again.
                        if (continuation == null || apiKey.isEmpty()) { Thread.sleep(15000); continue }
                        onBilgi("YouTube sohbeti bağlandı")
                    }
                    // A null body makes the !! throw, which is caught below and retried after 8
                    // seconds with the same continuation.
                    val yanit = http.newCall(
                        Request.Builder()
                            .url("$youtubeAdres/youtubei/v1/live_chat/get_live_chat?key=$apiKey")
                            .header("User-Agent", UA)
                            .post(
                                JSONObject()
                                    .put("context", JSONObject().put("client", JSONObject()
                                        .put("clientName", "WEB")
                                        .put("clientVersion", clientVersion)
                                        .put("", "")))
                                    .put("continuation", continuation)
                                    .toString()
                                    .toRequestBody("application/json".toMediaType())
                            )
                            .build()
                    ).execute().use { it.body!!.string() }
                    val lc = JSONObject(yanit).optJSONObject("continuationContents")
                        ?.optJSONObject("liveChatContinuation")
                    // A response without liveChatContinuation sends the loop back to the stream
                    // lookup after 10 seconds.
                    if (lc == null) {
                        // continuation sıfırlanır, sohbet sayfası yeniden alınır
                        Thread.sleep(10000)
                        continuation = null
                        continue
                    }
                    lc.optJSONArray("actions")?.let { actions ->
                        for (i in 0 until actions.length()) {
                            val item = actions.getJSONObject(i)
                                .optJSONObject("addChatItemAction")?.optJSONObject("item") ?: continue
                            val mesaj = item.optJSONObject("liveChatTextMessageRenderer") ?: continue
                            val yazar = mesaj.optJSONObject("authorName")?.optString("simpleText") ?: "?"
                            val metin = buildString {
                                mesaj.optJSONObject("message")?.optJSONArray("runs")?.let { runs ->
                                    for (j in 0 until runs.length()) {
                                        val r = runs.getJSONObject(j)
                                        // Runs are joined in order; a run without text adds its
                                        // emoji's first shortcut, or nothing.
                                        append(if (r.has("text")) r.getString("text")
                                               else r.optJSONObject("emoji")
                                                   ?.optJSONArray("shortcuts")?.optString(0) ?: "")
                                    }
                                }
                            }
                            if (metin.isNotBlank()) onMesaj(Mesaj("YouTube", yazar, metin))
                        }
                    }
                    // Only the first continuation entry is read, and its three kinds are tried in
                    // order; if none yields a token, continuation becomes null and the next pass
                    // looks the stream up again.
                    val sonraki = lc.optJSONArray("continuations")?.optJSONObject(0)
                    val devam = sonraki?.optJSONObject("invalidationContinuationData")
                        ?: sonraki?.optJSONObject("timedContinuationData")
                        ?: sonraki?.optJSONObject("reloadContinuationData")
                    continuation = devam?.optString("continuation")?.ifEmpty { null }
                    // The server's suggested wait is clamped, e.g. timeoutMs 500 gives 2000 ms,
                    // 30000 gives 10000 ms, and a missing value gives 4000 ms.
                    Thread.sleep(
                        (devam?.optLong("timeoutMs", 4000L) ?: 4000L)
                            .coerceIn(2000L, 10000L))
                    // Skips the 8-second error back-off below on a successful poll.
                    continue
                } catch (e: InterruptedException) {
                    // An interrupt from durdur, even during a sleep inside the try, ends the
                    // thread.
                    break
                } catch (e: Exception) { /* hata: aynı continuation ile yeniden denenir */ }
                if (!calisiyor) break
                // After a failed request the loop waits 8 seconds and retries with the same
                // continuation and key.
                try { Thread.sleep(8000) } catch (e: InterruptedException) { break }
            }
        }.also { it.start() }
    }
}
