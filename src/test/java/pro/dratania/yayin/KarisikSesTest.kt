/*
 * Checks resampling, channel conversion, clipping and dropping a removed guest's audio, using
 * little-endian helpers that match KarisikSes.
 */
package pro.dratania.yayin

import org.junit.Assert.assertEquals
import org.junit.Test

class KarisikSesTest {
    private fun pcm(kare: Int, vararg kanallar: Int) = ByteArray(kare * kanallar.size * 2).also { b ->
        for (i in 0 until kare) kanallar.forEachIndexed { k, v ->
            val j = (i * kanallar.size + k) * 2; b[j] = v.toByte(); b[j + 1] = (v shr 8).toByte()
        }
    }
    private fun ornek(b: ByteArray, i: Int) = (b[2 * i].toInt() and 0xff) or (b[2 * i + 1].toInt() shl 8)

    @Test fun farkliBicimlerKarisirKirpilirCikanKatilmaz() {
        val ses = KarisikSes(44100, 2)
        ses.misafirEkle("a"); ses.misafirEkle("b")
        // a gives 220 mono frames at 22050 Hz, which become 880 samples. b gives 480 stereo frames
        // at 48000 Hz, which become 441 frames, or 882 samples.
        ses.misafirSesi("a", pcm(220, 1000), 1, 22050)
        ses.misafirSesi("b", pcm(480, 2000, -3000), 2, 48000)
        val mikrofon = pcm(440, 30000, 30000)
        ses.karistir(mikrofon)
        // 30000+1000+2000 clips to 32767; the right channel, 30000+1000-3000, gives 28000.
        assertEquals(32767, ornek(mikrofon, 0))
        assertEquals(28000, ornek(mikrofon, 1))
        assertEquals(28000, ornek(mikrofon, 879))

        ses.misafirCikar("b")
        ses.misafirSesi("a", pcm(220, -500), 1, 22050)
        // b no longer has a queue, so this audio is dropped.
        ses.misafirSesi("b", pcm(480, 2000, -3000), 2, 48000)
        val sessiz = pcm(440, 0, 0)
        ses.karistir(sessiz)
        assertEquals(listOf(-500, -500), listOf(ornek(sessiz, 0), ornek(sessiz, 879)))
    }
}
