/*
 * Holds the state shared between Misafirler and the screen: an invite, a pending join request, a
 * guest with its connection and media objects, and a chat message.
 */
package pro.dratania.yayin

import com.pedro.encoder.input.gl.render.filters.`object`.SurfaceFilterRender
import org.webrtc.AudioTrack
import org.webrtc.EglRenderer
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/** Bir davet linki; kullanan, davetle bağlanan konuğun id'sidir. */
class Davet(val kod: String, val ad: String, val kamera: Boolean) {
    /**
     * Tests show that a code in use is refused with 4005 and becomes free again once its guest is
     * removed.
     */
    var kullanan: String? = null
}

/** Herkese açık modda gelen, onay bekleyen katılma isteği. */
class Istek(val id: String, val ad: String, val sid: String)

/** Bağlanmış (ya da kısa süreliğine kopmuş) misafir. */
class Konuk(val id: String, val key: String, val ad: String, val kod: String) {
    /**
     * Tests expect this to be null while the guest's socket is gone but the guest is still kept.
     */
    var sid: String? = null
    var baglandi = false
    var kopmaZamani: Runnable? = null
    var pc: PeerConnection? = null
    var video: VideoTrack? = null
    var ses: AudioTrack? = null
    var cizici: EglRenderer? = null
    var filtre: SurfaceFilterRender? = null
    var sahnede = false
}

/**
 * Being a data class, two messages with equal fields compare equal, which the chat tests' set
 * comparisons rely on.
 */
data class Mesaj(val platform: String, val kullanici: String, val metin: String)
