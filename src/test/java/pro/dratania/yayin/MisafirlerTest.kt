/*
 * Tests Misafirler's relay protocol through the local relay, moving the main looper clock forward
 * to run timers. It covers identity kept across a host disconnect, invite links, welcome contents
 * and refusal close codes, public join requests, and guest removal, close codes and reconnects.
 */
package pro.dratania.yayin

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MisafirlerTest : MisafirTabani() {
    /**
     * Advances the main looper's clock, running delayed work that falls due in that span.
     */
    private fun ilerle(saniye: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(saniye))

    @Test fun kimlikKopuncaKorunurVeYenidenBaglanir() {
        val id = ayarlar.relayId; val gizli = ayarlar.relaySecret
        // The id is 12 characters from a-z and 2-9; the secret is 64 lowercase hex digits.
        assertTrue(Regex("[a-z2-9]{12}").matches(id) && Regex("[0-9a-f]{64}").matches(gizli))
        davetle("Ali")
        araci.evSahibiniKopar()
        bekle { !m.hazir && m.konuklar.isEmpty() }
        // Two seconds later the host is back, with the same id and secret.
        ilerle(2)
        bekle { m.hazir }
        assertEquals(id to gizli, ayarlar.relayId to ayarlar.relaySecret)
    }

    @Test fun linkOlusurIptalMisafiriCikarir() {
        val link = m.linkOlustur("Ali", kamera = true)
        // The link is the relay address, the relay id and an 8-character code, plus ?kamera=1 for
        // a camera invite.
        assertTrue(link, Regex(Regex.escape("${araci.adres}/${ayarlar.relayId}/") + "[a-z2-9]{8}\\?kamera=1").matches(link))
        val g = katil("code=" + kodu(link))
        g.bekle("welcome")
        assertEquals("Ali", m.konuklar.values.single().ad)
        m.linkIptal(kodu(link))
        assertEquals(4000, g.kapanisBekle())
        assertTrue(m.konuklar.isEmpty() && m.davetler.isEmpty())
    }

    @Test fun davetleKatilmaVeRetler() {
        val kod = kodu(m.linkOlustur("Ali"))
        val hos = katil("code=$kod").bekle("welcome")
        val ice = hos.getJSONArray("ice").getJSONObject(0)
        assertEquals(listOf("turn:127.0.0.1:3478", "ad", "gizli"),
            listOf(ice.getJSONArray("urls").getString(0), ice.getString("username"), ice.getString("credential")))
        assertEquals(m.konuklar.keys.single(), hos.getString("id"))
        // 4001 comes for a code that matches no invite and for a join without any code; 4005 comes
        // for a code already in use.
        assertEquals(4001, katil("code=yok").kapanisBekle())
        assertEquals(4001, katil("name=Ali").kapanisBekle())
        assertEquals(4005, katil("code=$kod").kapanisBekle())
        repeat(3) { davetle("Konuk $it") }
        // Ali plus three more make four guests, so a fifth is refused with 4002.
        assertEquals(4002, katil("code=" + kodu(m.linkOlustur("Beşinci"))).kapanisBekle())
    }

    @Test fun katilmaIstekleri() {
        // Requests are refused with 4006 until herkeseAcik is on.
        assertEquals(4006, katil("istek=1&name=Ay%C5%9Fe").kapanisBekle())
        m.herkeseAcik = true
        // The percent-encoded name wraps Ayşe in angle brackets and a control byte; only Ayşe is
        // kept.
        val a = katil("istek=1&name=%3CAy%C5%9Fe%3E%07")
        a.bekle("pending")
        assertEquals("Ayşe", m.istekler.values.single().ad)
        m.istekKabul(m.istekler.keys.single())
        katil("code=" + a.bekle("approved").getString("code")).bekle("welcome")
        assertEquals("Ayşe", m.konuklar.values.single().ad)

        val r = katil("istek=1&name=R").also { it.bekle("pending") }
        val e = katil("istek=1&name=E").also { it.bekle("pending") }
        m.istekRed(m.istekler.values.first { it.ad == "R" }.id)
        m.istekRed(m.istekler.values.first { it.ad == "E" }.id, engelle = true)
        // A rejected request gets rejected and closes with 4010; a blocked one gets blocked and
        // closes with 4007.
        assertEquals(4010, r.kapanisBekle()); assertNotNull(r.al("rejected"))
        assertEquals(4007, e.kapanisBekle()); assertNotNull(e.al("blocked"))
        assertTrue(m.istekler.isEmpty())
    }

    @Test fun cikarmaVeKapanislar() {
        val kod = kodu(m.linkOlustur("Ali"))
        val g = katil("code=$kod").also { it.bekle("welcome") }
        m.cikar(m.konuklar.keys.single())
        assertEquals(4000, g.kapanisBekle())
        // Davet serbest kalır; misafirin 1000 ile çıkışı onu hemen kaldırır.
        katil("code=$kod").also { it.bekle("welcome") }.kapat(1000)
        bekle { m.konuklar.isEmpty() }

        val ai = davetle("A"); val a = ai.al("welcome")!!
        val kodC = kodu(m.linkOlustur("C"))
        // Closing with 1001 keeps the guests, with sid null, rather than removing them.
        ai.kapat(1001); davetle("B").kapat(1001); katil("code=$kodC").also { it.bekle("welcome") }.kapat(1001)
        bekle { m.konuklar.values.all { it.sid == null } }
        // Resuming needs the key sent in welcome.
        assertEquals(4001, katil("id=${a.getString("id")}&key=yanlis").kapanisBekle())
        katil("id=${a.getString("id")}&key=${a.getString("key")}").bekle("resumed")
        // C aynı davetle yeni anahtarla döner; eski kopma zamanlayıcısı yeni C'ye dokunmaz.
        katil("code=$kodC").bekle("welcome")
        // At 19 s all three remain. At 20 s B, which never resumed or rejoined, is gone, while A
        // resumed and C rejoined.
        ilerle(19)
        assertEquals(listOf("A", "B", "C"), m.konuklar.values.map { it.ad })
        ilerle(1)
        assertEquals(listOf("A", "C"), m.konuklar.values.map { it.ad })
        assertEquals(4005, katil("code=$kodC").kapanisBekle())
    }
}
