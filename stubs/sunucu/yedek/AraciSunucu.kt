// Replacement for the guest system's relay server (design.md, relay protocol): a WebSocket server on 127.0.0.1.
// Host socket /ws/host, guest sockets /ws/guest/<relay id>?<query>; it registers an id with its secret at the
// first hello and refuses a wrong secret, answers ice with the servers it was started with, and forwards msg and
// close between the host and its guests by sid. MisafirIstemci is a guest's side of it.
package yedek

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class AraciSunucu(private val iceSunuculari: JSONArray = JSONArray()) {
    private val gizler = ConcurrentHashMap<String, String>()
    private val evSahipleri = ConcurrentHashMap<String, WebSocket>()
    private class Oturum(val relayId: String, val ws: WebSocket)
    private val oturumlar = ConcurrentHashMap<String, Oturum>()
    private val sayac = AtomicInteger()

    private val sunucu = sunucuAc { r ->
        val yol = r.path ?: ""
        when {
            yol == "/ws/host" -> MockResponse().withWebSocketUpgrade(EvSahibi())
            yol.startsWith("/ws/guest/") -> MockResponse().withWebSocketUpgrade(Misafir(yol))
            else -> MockResponse().setResponseCode(404)
        }
    }
    val adres = sunucu.adres()

    private fun evSahibineGonder(relayId: String, m: JSONObject) = evSahipleri[relayId]?.send(m.toString())

    private inner class EvSahibi : KapanisiYanitla() {
        var relayId: String? = null
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            val id = relayId
            when (m.optString("type")) {
                "hello" -> {
                    val yeni = m.getString("id"); val gizli = m.getString("secret")
                    if ((gizler.putIfAbsent(yeni, gizli) ?: gizli) != gizli) {
                        webSocket.close(4003, "gizli anahtar yanlış"); return
                    }
                    relayId = yeni; evSahipleri[yeni] = webSocket
                    webSocket.send(JSONObject().put("type", "ready").toString())
                }
                "ice" -> webSocket.send(JSONObject().put("type", "ice").put("servers", iceSunuculari).toString())
                "msg" -> oturumlar[m.getString("sid")]?.takeIf { it.relayId == id }?.ws?.send(m.getString("data"))
                "close" -> oturumlar[m.getString("sid")]?.takeIf { it.relayId == id }?.let {
                    oturumlar.remove(m.getString("sid")); it.ws.close(m.optInt("code", 1000), m.optString("reason"))
                }
            }
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gitti(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gitti(webSocket)
        private fun gitti(webSocket: WebSocket) {
            val id = relayId ?: return
            if (!evSahipleri.remove(id, webSocket)) return
            oturumlar.entries.filter { it.value.relayId == id }.forEach { oturumlar.remove(it.key); it.value.ws.close(1012, null) }
        }
    }

    private inner class Misafir(private val yol: String) : KapanisiYanitla() {
        private val sid = "s" + sayac.incrementAndGet()
        private val relayId = yol.removePrefix("/ws/guest/").substringBefore('?')
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (evSahipleri[relayId] == null) { webSocket.close(4004, "yayıncı yok"); return }
            oturumlar[sid] = Oturum(relayId, webSocket)
            evSahibineGonder(relayId, JSONObject().put("type", "open").put("sid", sid).put("url", yol))
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (oturumlar.containsKey(sid)) evSahibineGonder(relayId, JSONObject().put("type", "msg").put("sid", sid).put("data", text))
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason); bitti(code)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = bitti(1006)
        private fun bitti(kod: Int) {
            if (oturumlar.remove(sid) != null) evSahibineGonder(relayId, JSONObject().put("type", "close").put("sid", sid).put("code", kod))
        }
    }

    /** Yayıncının TCP bağlantısını aniden koparır (ağ kesintisi gibi). */
    fun evSahibiniKopar() = evSahipleri.values.forEach { it.kopar() }

    fun misafir(relayId: String, sorgu: String) = MisafirIstemci("$adres/ws/guest/$relayId?$sorgu")
}

/** Bir misafirin tarayıcısının aracıya açtığı soket: gelen mesajları ve kapanış kodunu toplar. */
class MisafirIstemci(url: String) {
    val gelenler = CopyOnWriteArrayList<JSONObject>()
    @Volatile var kapanis: Int? = null
    private val ws = istemci.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { gelenler.add(JSONObject(text)) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { kapanis = code; webSocket.close(code, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (kapanis == null) kapanis = 1006 }
    })
    fun al(tur: String) = gelenler.lastOrNull { it.optString("type") == tur }
    fun gonder(m: JSONObject) = ws.send(m.toString())
    /**
     * Unlike a browser's WebSocket.close, which accepts only 1000 or 3000–4999, OkHttp also
     * accepts other valid codes such as 1001.
     */
    fun kapat(kod: Int) = ws.close(kod, null)

    companion object { private val istemci = OkHttpClient() }
}
