// Replacement for YouTube's live pages and live chat on 127.0.0.1: a channel's /live page (canonical watch link and
// "isLiveNow":true while live), the popout live chat page (continuation, API key, client version), and
// POST /youtubei/v1/live_chat/get_live_chat giving the messages posted after the continuation it is sent.
package yedek

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class YoutubeSunucu {
    private val anahtar = "yerel-" + System.nanoTime()
    private val yayinlar = ConcurrentHashMap<String, String>()  // kanal yolu → canlı video id
    private val sohbetler = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()

    private val sunucu = sunucuAc { r ->
        val url = r.requestUrl!!
        when {
            url.encodedPath.endsWith("/live") -> {
                val video = yayinlar[url.encodedPath.removeSuffix("/live")]
                json(if (video == null) "<html>kanal</html>" else
                    """<link rel="canonical" href="https://www.youtube.com/watch?v=$video"><script>{"isLiveNow":true}</script>""")
            }
            url.encodedPath == "/live_chat" -> sohbetler[url.queryParameter("v")]?.let {
                // Answers with bare key-value fragments rather than the full HTML page YouTube
                // serves. The continuation encodes the video id and the message count, so video
                // abc with 3 messages gives "abc:00000003", while YouTube's tokens are opaque.
                json(""""continuation":"${devam(url.queryParameter("v")!!, it.size)}","INNERTUBE_API_KEY":"$anahtar","INNERTUBE_CLIENT_VERSION":"2.0"""")
            } ?: json("", 404)
            url.encodedPath == "/youtubei/v1/live_chat/get_live_chat" && url.queryParameter("key") == anahtar -> {
                val d = JSONObject(r.body.readUtf8()).getString("continuation")
                val video = d.substringBefore(':'); val sira = d.substringAfter(':').toInt()
                val yeni = (sohbetler[video] ?: return@sunucuAc json("", 404)).toList().drop(sira)
                json(JSONObject().put("continuationContents", JSONObject().put("liveChatContinuation", JSONObject()
                    .put("actions", JSONArray(yeni.map { JSONObject().put("addChatItemAction", JSONObject().put("item", it)) }))
                    .put("continuations", JSONArray().put(JSONObject().put("timedContinuationData", JSONObject()
                        .put("continuation", devam(video, sira + yeni.size)).put("timeoutMs", 2000)))))))
            }
            else -> json("", 403)
        }
    }
    val adres = sunucu.adres()

    private fun devam(video: String, sira: Int) = "$video:%08d".format(sira)

    /** Kanalı (örn. "/@ad" ve "/channel/UC…") canlı yayına geçirir; videonun id'sini verir. */
    fun yayinBaslat(vararg kanalYollari: String): String {
        val video = (1..11).map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-".random() }.joinToString("")
        kanalYollari.forEach { yayinlar[it] = video }
        sohbetler[video] = CopyOnWriteArrayList()
        return video
    }

    /** Sohbete bir mesaj yazar; runs metin ({text}) ya da emoji ({emoji: {shortcuts}}) parçalarıdır. */
    fun yaz(video: String, yazar: String, runs: JSONArray) {
        // The renderer carries only the author name and message runs, without the id and timestamp
        // that YouTube's items have.
        sohbetler.getValue(video).add(JSONObject().put("liveChatTextMessageRenderer", JSONObject()
            .put("authorName", JSONObject().put("simpleText", yazar)).put("message", JSONObject().put("runs", runs))))
    }
}
