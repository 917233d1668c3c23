// Stand-in: Google's WebRTC for Android is served only as an AAR whose native engine can't load on the JVM.
// Only the types and members that Misafirler uses. PeerConnection answers an offer, gives one local
// candidate, one track per media line of the offer and CONNECTED; it carries no media.
package org.webrtc

import android.content.Context
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import org.webrtc.audio.AudioDeviceModule

class EglBase private constructor() {
    class Context
    val eglBaseContext = Context()
    companion object {
        val CONFIG_PLAIN = IntArray(0)
        fun create() = EglBase()
    }
}

class GlRectDrawer

interface VideoSink

class EglRenderer(name: String) : VideoSink {
    /**
     * These are empty here, while WebRTC's EglRenderer sets up EGL on its own thread and draws
     * incoming frames onto the surface.
     */
    fun init(ctx: EglBase.Context, config: IntArray, drawer: GlRectDrawer) {}
    fun createEglSurface(s: Surface) {}
    fun setLayoutAspectRatio(oran: Float) {}
    fun release() {}
}

class DefaultVideoDecoderFactory(ctx: EglBase.Context)
class DefaultVideoEncoderFactory(ctx: EglBase.Context, intelVp8: Boolean, h264HighProfile: Boolean)
class MediaConstraints
class MediaStream
class DataChannel
class AudioSource

open class MediaStreamTrack(val id: String)

fun interface AudioTrackSink {
    fun onData(data: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int, timeMs: Long)
}

class AudioTrack(id: String) : MediaStreamTrack(id) {
    private val sinks = ArrayList<AudioTrackSink>()
    fun addSink(s: AudioTrackSink) { sinks.add(s) }
    /** Karşı tarafın gönderdiği PCM'i dinleyicilere verir (karşı tarafın yerine). */
    fun pcmVer(pcm: ByteArray, bits: Int, hiz: Int, kanal: Int) =
        sinks.forEach { it.onData(ByteBuffer.wrap(pcm), bits, hiz, kanal, pcm.size * 8 / bits / kanal, 0) }
}

class VideoTrack(id: String) : MediaStreamTrack(id) {
    val sinks = ArrayList<VideoSink>()
    fun addSink(s: VideoSink) { sinks.add(s) }
    fun removeSink(s: VideoSink) { sinks.remove(s) }
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(d: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(e: String)
    fun onSetFailure(e: String)
}

class RtpReceiver(private val iz: MediaStreamTrack) { fun track(): MediaStreamTrack? = iz }
class RtpTransceiver(val receiver: RtpReceiver)

class PeerConnection(private val gozlemci: Observer) {
    class IceServer(val urls: List<String>, val username: String?, val password: String?) {
        class Builder(private val urls: List<String>) {
            private var kullanici: String? = null
            private var parola: String? = null
            fun setUsername(s: String) = apply { kullanici = s }
            fun setPassword(s: String) = apply { parola = s }
            fun createIceServer() = IceServer(urls, kullanici, parola)
        }
        companion object {
            fun builder(urls: List<String>) = Builder(urls)
            fun builder(url: String) = Builder(listOf(url))
        }
    }
    class RTCConfiguration(val iceServers: List<IceServer>) { var sdpSemantics = SdpSemantics.PLAN_B }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState { STABLE, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    interface Observer {
        fun onIceCandidate(c: IceCandidate)
        fun onTrack(t: RtpTransceiver)
        fun onConnectionChange(s: PeerConnectionState)
        fun onSignalingChange(s: SignalingState)
        fun onIceConnectionChange(s: IceConnectionState)
        fun onIceConnectionReceivingChange(b: Boolean)
        fun onIceGatheringChange(s: IceGatheringState)
        fun onIceCandidatesRemoved(c: Array<out IceCandidate>?)
        fun onAddStream(ms: MediaStream)
        fun onRemoveStream(ms: MediaStream)
        fun onDataChannel(dc: DataChannel)
        fun onRenegotiationNeeded()
    }

    @Volatile private var kapali = false
    private var teklif = ""
    val uzakAdaylar = ArrayList<IceCandidate>()

    // Gerçek kütüphanedeki gibi geri çağrılar sinyal iş parçacığında gelir.
    private fun sirada(f: () -> Unit) = sinyal.execute { if (!kapali) f() }

    fun addTrack(t: MediaStreamTrack, streamIds: List<String>) {}
    /**
     * The candidate is only stored in uzakAdaylar, while WebRTC applies it to the connection.
     */
    fun addIceCandidate(c: IceCandidate) = uzakAdaylar.add(c)

    fun setRemoteDescription(o: SdpObserver, d: SessionDescription) = sirada { teklif = d.description; o.onSetSuccess() }

    fun createAnswer(o: SdpObserver, c: MediaConstraints) = sirada {
        val medya = teklif.lines().filter { it.startsWith("m=") || it.startsWith("a=mid:") }
        val sdp = (listOf("v=0", "o=- 1 1 IN IP4 127.0.0.1", "s=-", "t=0 0") + medya.flatMap {
            if (it.startsWith("m=")) listOf(it, "c=IN IP4 0.0.0.0", "a=recvonly") else listOf(it)
        }).joinToString("\r\n", postfix = "\r\n")
        o.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun setLocalDescription(o: SdpObserver, d: SessionDescription) = sirada {
        o.onSetSuccess()
        val mid = Regex("a=mid:(\\S+)").find(teklif)?.groupValues?.get(1) ?: "0"
        gozlemci.onIceCandidate(IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"))
        // Tracks are reported here, after the local answer, while WebRTC with Unified Plan reports
        // onTrack as the remote offer is applied.
        teklif.lines().forEachIndexed { i, s ->
            if (s.startsWith("m=audio")) gozlemci.onTrack(RtpTransceiver(RtpReceiver(AudioTrack("ses$i"))))
            if (s.startsWith("m=video")) gozlemci.onTrack(RtpTransceiver(RtpReceiver(VideoTrack("video$i"))))
        }
        // CONNECTED is reported at once with no ICE checks, which WebRTC needs first.
        gozlemci.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    /**
     * This only stops queued callbacks, while WebRTC also tears down transports and dispose frees
     * the native object.
     */
    fun close() { kapali = true }
    fun dispose() = close()

    companion object {
        private val sinyal = Executors.newSingleThreadExecutor { Thread(it, "sinyal").apply { isDaemon = true } }
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { fun builder(ctx: Context) = Builder() }
    }
    class Builder {
        fun setAudioDeviceModule(adm: AudioDeviceModule) = this
        fun setVideoDecoderFactory(f: DefaultVideoDecoderFactory) = this
        fun setVideoEncoderFactory(f: DefaultVideoEncoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }
    fun createAudioSource(c: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, s: AudioSource) = AudioTrack(id)
    /**
     * This always returns a connection, while WebRTC returns null when creation fails.
     */
    fun createPeerConnection(cfg: PeerConnection.RTCConfiguration, o: PeerConnection.Observer): PeerConnection? = PeerConnection(o)

    companion object {
        // This is a no-op, while WebRTC loads its native library here.
        fun initialize(o: InitializationOptions) {}
        fun builder() = Builder()
    }
}
