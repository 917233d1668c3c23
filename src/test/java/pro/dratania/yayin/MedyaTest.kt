package pro.dratania.yayin

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yedek.MisafirIstemci

@RunWith(RobolectricTestRunner::class)
class MedyaTest : MisafirTabani() {
    /**
     * The minimal offer has audio with mid 0 and video with mid 1, so one track of each arrives.
     */
    private val teklif = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
        "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n"

    private fun MisafirIstemci.teklifGonder() =
        gonder(JSONObject().put("type", "offer").put("sdp", JSONObject().put("type", "offer").put("sdp", teklif)))
    private fun teklifEt(ad: String): Pair<MisafirIstemci, Konuk> {
        val g = davetle(ad)
        g.teklifGonder()
        val k = m.konuklar.values.first { it.ad == ad }
        // Waits for the connection and both tracks before returning.
        bekle { k.baglandi && k.video != null && k.ses != null }
        return g to k
    }
    /**
     * Collects the on flags of all stage messages, in arrival order.
     */
    private fun sahneler(g: MisafirIstemci) = g.gelenler.filter { it.optString("type") == "stage" }.map { it.getBoolean("on") }
    private fun yakin(beklenen: Pair<Float, Float>, olan: Pair<Float, Float>) {
        assertEquals(beklenen.first, olan.first, 0.01f); assertEquals(beklenen.second, olan.second, 0.01f)
    }

    @Test fun teklifeCevapVeAdaylarIkiYonlu() {
        val (g, k) = teklifEt("Ali")
        val cevap = g.bekle("answer").getJSONObject("sdp")
        assertEquals("answer", cevap.getString("type"))
        assertTrue(cevap.getString("sdp").contains("m=audio") && cevap.getString("sdp").contains("m=video"))
        assertEquals(false, g.bekle("stage").getBoolean("on"))
        val yerel = g.bekle("candidate").getJSONObject("candidate")
        // The local candidate uses the first mid, 0, at line index 0.
        assertEquals("0" to 0, yerel.getString("sdpMid") to yerel.getInt("sdpMLineIndex"))
        assertTrue(yerel.getString("candidate").startsWith("candidate:"))

        g.gonder(JSONObject().put("type", "candidate").put("candidate", JSONObject()
            .put("candidate", "candidate:2 1 udp 1 127.0.0.1 50002 typ host").put("sdpMid", "1").put("sdpMLineIndex", 1)))
        // The guest's candidate reaches the peer connection unchanged.
        val uzak = bekle { k.pc!!.uzakAdaylar.firstOrNull() }
        assertEquals(listOf("1", "1", "candidate:2 1 udp 1 127.0.0.1 50002 typ host"),
            listOf(uzak.sdpMid, uzak.sdpMLineIndex.toString(), uzak.sdp))
    }

    @Test fun yalnizOnAltiBitSesKarisimaGider() {
        val (_, k) = teklifEt("Ali")
        val mikrofon = ByteArray(4)
        // 8-bit audio is ignored, so mixing into a zeroed buffer leaves it zero.
        k.ses!!.pcmVer(ByteArray(480) { 100 }, 8, 48000, 1)
        ses.karistir(mikrofon)
        assertEquals(listOf<Byte>(0, 0, 0, 0), mikrofon.toList())
        // These are 480 mono 16-bit frames at 48000 Hz, each sample the little-endian pair e8 03.
        // Mixed into silence, both channels of the first frame come out as that pair.
        k.ses!!.pcmVer(ByteArray(960) { if (it % 2 == 0) 0xe8.toByte() else 3 }, 16, 48000, 1)
        ses.karistir(mikrofon)
        assertEquals(listOf<Byte>(0xe8.toByte(), 3, 0xe8.toByte(), 3), mikrofon.toList())
    }

    @Test fun sahneyeAlmaYerlesimVeCikarma() {
        val (a, ka) = teklifEt("A")
        val (b, kb) = teklifEt("B")
        m.sahneDegis(ka.id)
        // Sahnedeki misafirin yeni teklifiyle gelen görüntü sahneye bağlanır.
        val eski = ka.video!!
        a.teklifGonder()
        bekle { ka.video !== eski && ka.cizici != null }
        assertTrue(eski.sinks.isEmpty())
        val fa = gl.filtreler.single()
        // With a 1280x720 picture, A's new track is wired to its renderer and the old track is
        // left without sinks. A's filter is then a 24% square at 74%, 4%.
        yakin(24f to 24f, fa.olcek); yakin(74f to 4f, fa.konum)
        assertEquals(listOf(ka.cizici), ka.video!!.sinks)
        m.sahneDegis(kb.id)
        // B takes the next slot, lower down.
        yakin(74f to 29.5f, kb.filtre!!.konum)

        // Switching to a portrait size and taking B off stage recomputes A's placement as a 34%
        // square at 64%, 4%.
        w = 720; h = 1280
        m.sahneDegis(kb.id)
        assertEquals(listOf(fa), gl.filtreler)
        yakin(34f to 34f, fa.olcek); yakin(64f to 4f, fa.konum)
        bekle { sahneler(b) == listOf(false, true, false) }
        m.cikar(ka.id)
        assertTrue(gl.filtreler.isEmpty() && ka.video!!.sinks.isEmpty())
        // Removing A drops its filter and sinks and closes its socket with 4000.
        assertEquals(4000, a.kapanisBekle())
        assertEquals(listOf(false, true, true), sahneler(a))
    }
}
