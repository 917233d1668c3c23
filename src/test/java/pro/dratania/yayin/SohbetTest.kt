/*
 * Runs Sohbet against local Twitch, Kick and YouTube servers, recording every delivered message
 * and status line. A test may run several Sohbet instances, all stopped afterwards, to check
 * channel-name parsing, delivery, reconnects and that only the platforms given start.
 */
package pro.dratania.yayin

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yedek.KickSunucu
import yedek.TwitchSunucu
import yedek.YoutubeSunucu

@RunWith(RobolectricTestRunner::class)
class SohbetTest {
    private val mesajlar = CopyOnWriteArrayList<Mesaj>()
    private val bilgiler = CopyOnWriteArrayList<String>()
    private val twitch = TwitchSunucu()
    private val kick = KickSunucu()
    private val youtube = YoutubeSunucu()
    private val sohbetler = ArrayList<Sohbet>()

    /**
     * Points a new Sohbet at the local servers and registers it for stopping.
     */
    private fun sohbet() = Sohbet({ mesajlar.add(it) }, { bilgiler.add(it) }).apply {
        twitchAdres = twitch.adres; kickAdres = kick.adres; pusherAdres = kick.pusherAdres; youtubeAdres = youtube.adres
        sohbetler.add(this)
    }
    private fun metin(s: String) = JSONArray().put(JSONObject().put("text", s))

    @After fun bitir() = sohbetler.forEach { it.durdur() }

    @Test fun twitchMesajlariVePing() {
        sohbet().baslat("", "#Kanal", "")
        // Both a #name and a channel URL join the lowercase kanal, which makes two joins.
        sohbet().baslat("", "https://www.twitch.tv/kanal", "")
        bekle { twitch.katilan("kanal") == 2 }
        twitch.yaz("kanal", "ali", "selam")
        twitch.yaz("kanal", "veli", "merhaba: dünya", etiketli = true)
        // Two messages reach both instances, four in all. The tagged one keeps the colon in its
        // text, and the set holds two distinct messages.
        bekle { mesajlar.size == 4 }
        assertEquals(setOf(Mesaj("Twitch", "ali", "selam"), Mesaj("Twitch", "veli", "merhaba: dünya")), mesajlar.toSet())
        twitch.ping()
        // Each instance answers the ping with its own PONG.
        bekle { twitch.alinanlar.count { it == "PONG :tmi.twitch.tv" } == 2 }
    }

    @Test fun kickMesajlariVeBilinmeyenKanal() {
        val oda = kick.kanalEkle("yayinci")
        // A channel URL with capitals still finds the yayinci room.
        sohbet().baslat("", "", "https://kick.com/Yayinci")
        bekle { kick.abone(oda) == 1 }
        kick.yaz(oda, "ayse", "merhaba")
        assertEquals(Mesaj("Kick", "ayse", "merhaba"), bekle { mesajlar.firstOrNull() })
        kick.kopar()
        // After the drop, the status callback reports the loss and then a second successful
        // connection within eight seconds.
        bekle(8000) { bilgiler.contains("Kick sohbeti koptu, yeniden deneniyor…") &&
            bilgiler.count { it == "Kick sohbeti bağlandı (yayinci)" } == 2 }
        sohbet().baslat("", "", "yok")
        bekle { bilgiler.contains("Kick sohbetine bağlanılamadı") }
    }

    @Test fun youtubeKanalKimlikVideoVeCanliOlmayan() {
        val kanalId = "UC" + "x".repeat(22)
        val video = youtube.yayinBaslat("/@yayinci", "/channel/$kanalId")
        // A handle, a channel id and a watch URL each find the same live video, giving three
        // connections.
        listOf("@yayinci", kanalId, "https://www.youtube.com/watch?v=$video").forEach { sohbet().baslat(it, "", "") }
        bekle { bilgiler.count { it == "YouTube sohbeti bağlandı" } == 3 }
        // An emoji part is written as its first shortcut.
        youtube.yaz(video, "Can", metin("selam ").put(JSONObject().put("emoji", JSONObject()
            .put("shortcuts", JSONArray().put(":el_salla:").put(":wave:")))))
        bekle(10000) { mesajlar.size == 3 }
        assertEquals(setOf(Mesaj("YouTube", "Can", "selam :el_salla:")), mesajlar.toSet())
        sohbet().baslat("@kapali", "", "")
        bekle { bilgiler.contains("YouTube: canlı yayın aranıyor…") }
    }

    @Test fun yalnizVerilenlerBaslarDurdurHepsiniKeser() {
        val oda = kick.kanalEkle("k")
        val video = youtube.yayinBaslat("/@y")
        val s = sohbet()
        // A blank YouTube name and an empty Kick name start nothing, and the pause confirms that
        // no other status appears.
        s.baslat(" ", "t", "")
        bekle { twitch.katilan("t") == 1 }
        Thread.sleep(300)
        assertEquals(listOf("Twitch sohbeti bağlandı (#t)"), bilgiler)
        s.baslat("@y", "t", "k")
        // Restarting with all three platforms still leaves exactly one Twitch join.
        bekle { bilgiler.size == 4 && kick.abone(oda) == 1 && twitch.katilan("t") == 1 }
        s.durdur()
        bekle { twitch.katilan("t") + kick.abone(oda) == 0 }
        twitch.yaz("t", "a", "x"); kick.yaz(oda, "b", "y"); youtube.yaz(video, "c", metin("z"))
        // After durdur, messages sent in the next 2.5 s reach no callback.
        Thread.sleep(2500)
        assertTrue(mesajlar.isEmpty())
    }
}
