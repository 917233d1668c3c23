// Replacement for Twitch's chat: IRC over WebSocket on 127.0.0.1 (NICK, JOIN, PING/PONG), and a call that posts
// a PRIVMSG to the clients that joined a channel.
package yedek

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse

class TwitchSunucu {
    private val kanallar = ConcurrentHashMap<WebSocket, String>()
    /** İstemcilerden gelen satırlar. */
    val alinanlar = CopyOnWriteArrayList<String>()

    private val sunucu = sunucuAc {
        MockResponse().withWebSocketUpgrade(object : KapanisiYanitla() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                for (satir in text.split("\r\n").filter { it.isNotEmpty() }) {
                    alinanlar.add(satir)
                    // Sends no reply to NICK or JOIN, while Twitch answers with welcome lines and
                    // echoes the JOIN.
                    if (satir.startsWith("JOIN #")) kanallar[webSocket] = satir.removePrefix("JOIN #")
                }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { kanallar.remove(webSocket) }
        })
    }
    val adres = sunucu.adres().replaceFirst("http", "ws")

    fun katilan(kanal: String) = kanallar.values.count { it == kanal }

    fun ping() = kanallar.keys.forEach { it.send("PING :tmi.twitch.tv") }

    fun yaz(kanal: String, kullanici: String, metin: String, etiketli: Boolean = false) {
        // Tags follow this flag, not any CAP REQ the client sent as on Twitch.
        val etiket = if (etiketli) "@badge-info=;color=#FF0000;display-name=$kullanici;mod=0 " else ""
        val satir = "$etiket:$kullanici!$kullanici@$kullanici.tmi.twitch.tv PRIVMSG #$kanal :$metin"
        kanallar.filterValues { it == kanal }.keys.forEach { it.send(satir) }
    }
}
