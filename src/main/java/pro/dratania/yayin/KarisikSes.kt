/*
 * Mixes guest audio into the microphone stream. misafirSesi converts each guest's 16-bit
 * little-endian PCM to this mixer's rate and channel count and queues it per guest. karistir then
 * adds one queued sample from every guest to each microphone sample. Audio for an id with no queue
 * is dropped, and every method locks the instance so the queues can be filled and drained from
 * different threads.
 */
package pro.dratania.yayin

/**
 * Yayının ses karışımı: misafirlerin 16 bit PCM sesi yayının biçimine
 * (örnek hızı, kanal sayısı) çevrilip sıraya alınır, mikrofon tamponuna
 * kırpılarak karıştırılır.
 */
class KarisikSes(private val ornekHizi: Int = 44100, private val kanal: Int = 2) {
    private val siralar = HashMap<String, ArrayDeque<Short>>()

    @Synchronized fun misafirEkle(id: String) { siralar.getOrPut(id) { ArrayDeque() } }

    @Synchronized fun misafirCikar(id: String) { siralar.remove(id) }

    /** Misafirin little-endian 16 bit PCM sesini yayının biçimine çevirip sıraya ekler. */
    @Synchronized fun misafirSesi(id: String, pcm16: ByteArray, kanalSayisi: Int, hiz: Int) {
        val sira = siralar[id] ?: return
        val kare = pcm16.size / 2 / kanalSayisi
        fun ornek(i: Int, k: Int): Int {
            val j = (i * kanalSayisi + k) * 2
            return (pcm16[j].toInt() and 0xff) or (pcm16[j + 1].toInt() shl 8)
        }
        // Resampling takes the nearest earlier frame. For example, 220 mono frames at 22050 Hz
        // give 440 output frames; output frame i takes source frame i*22050/44100, so each input
        // frame is used twice.
        val cikan = (kare.toLong() * ornekHizi / hiz).toInt()
        for (i in 0 until cikan) {
            val kaynak = (i.toLong() * hiz / ornekHizi).toInt()
            for (k in 0 until kanal) {
                // Mono output averages the source channels. For more output channels, a missing
                // source channel repeats the last one, so mono input fills both stereo sides.
                val deger = if (kanal == 1) (0 until kanalSayisi).sumOf { ornek(kaynak, it) } / kanalSayisi
                            else ornek(kaynak, minOf(k, kanalSayisi - 1))
                sira.addLast(deger.toShort())
            }
        }
        // Karıştırılmayan ses birikmesin: en fazla bir saniyelik ses tutulur.
        while (sira.size > ornekHizi * kanal) sira.removeFirst()
    }

    /** Sıradaki misafir seslerini mikrofonun 16 bit PCM tamponuna kırparak karıştırır. */
    @Synchronized fun karistir(mikrofon: ByteArray, boyut: Int = mikrofon.size) {
        for (j in 0 until boyut - 1 step 2) {
            var toplam = ((mikrofon[j].toInt() and 0xff) or (mikrofon[j + 1].toInt() shl 8))
            // An empty or short queue adds 0, so a guest whose audio runs late just falls silent.
            for (sira in siralar.values) toplam += sira.removeFirstOrNull() ?: 0
            val s = toplam.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            mikrofon[j] = s.toByte(); mikrofon[j + 1] = (s shr 8).toByte()
        }
    }
}
