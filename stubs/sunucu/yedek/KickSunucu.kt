// Replacement for Kick's channel API and its Pusher chat socket on 127.0.0.1: GET /api/v2/channels/<slug> gives the
// chatroom of a known channel (404 otherwise); /app/<key> takes pusher:subscribe, and a call sends a
// ChatMessageEvent to a chatroom's subscribers; another drops the subscribers' connections.
package yedek

import java.util.concurrent.ConcurrentHashMap
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class KickSunucu {
    private val odalar = ConcurrentHashMap<String, Int>()
    private val aboneler = ConcurrentHashMap<WebSocket, String>()

    private val sunucu = sunucuAc { r ->
        val yol = r.path ?: ""
        when {
            // No pusher:connection_established is sent when the socket opens, although a Pusher
            // server sends it first.
            yol.startsWith("/app/") -> MockResponse().withWebSocketUpgrade(object : KapanisiYanitla() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val m = JSONObject(text)
                    // Events other than subscribe are dropped, so pusher:ping gets no pusher:pong.
                    if (m.optString("event") != "pusher:subscribe") return
                    val kanal = m.getJSONObject("data").getString("channel")
                    aboneler[webSocket] = kanal
                    webSocket.send(JSONObject().put("event", "pusher_internal:subscription_succeeded")
                        .put("channel", kanal).put("data", "{}").toString())
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { aboneler.remove(webSocket) }
            })
            else -> odalar[yol.removePrefix("/api/v2/channels/")]
                ?.let { json(JSONObject().put("chatroom", JSONObject().put("id", it))) } ?: json("", 404)
        }
    }
    val adres = sunucu.adres()
    val pusherAdres = adres.replaceFirst("http", "ws")

    /** Kanalı tanıtır; sohbet odasının id'sini verir. */
    fun kanalEkle(slug: String) = odalar.getOrPut(slug) { 1000 + odalar.size }

    /** Abonelerin bağlantısını aniden koparır. */
    fun kopar() = aboneler.keys.forEach { it.kopar() }

    fun abone(oda: Int) = aboneler.values.count { it == "chatrooms.$oda" }

    fun yaz(oda: Int, kullanici: String, metin: String) {
        val olay = JSONObject().put("event", "App\\Events\\ChatMessageEvent").put("channel", "chatrooms.$oda")
            .put("data", JSONObject().put("content", metin).put("sender", JSONObject().put("username", kullanici)).toString())
        aboneler.filterValues { it == "chatrooms.$oda" }.keys.forEach { it.send(olay.toString()) }
    }
}
