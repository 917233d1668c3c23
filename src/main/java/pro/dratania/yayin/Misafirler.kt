/*
 * Runs the host side of a guest system: over one WebSocket to a relay it registers with a stored
 * id and secret, hands out invite codes, queues join requests, and lets up to four guests connect
 * over WebRTC. Every relay message, close and peer-connection event is posted to the main-thread
 * Handler, so the invite, request and guest maps are changed only there. A guest moves from a
 * relay session to a Konuk, gets ICE servers in a welcome message, then sends an offer that teklif
 * answers. The host's microphone is sent back to the guest. Toggling the stage draws the guest's
 * video into a SurfaceFilterRender, and the guest's audio always goes to KarisikSes. Dropped
 * sessions get a 20-second grace period, and a lost relay link triggers reconnection with growing
 * delays.
 */
package pro.dratania.yayin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pedro.encoder.input.gl.render.filters.`object`.SurfaceFilterRender
import com.pedro.library.view.GlInterface
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Misafir sistemi.
 *
 * Aracı sunucu üzerinden davetleri ve katılma isteklerini yönetir; misafirin
 * gönderdiği kamera+mikrofon WebRTC ile buraya gelir. Görüntü sahneye alınan
 * misafirler için bir SurfaceFilterRender'a çizilir, ses KarisikSes'e aktarılır.
 * Aynı anda en fazla 4 misafir bağlanabilir; sahneye alma kullanıcıdadır.
 */
class Misafirler(
    private val ctx: Context,
    private val ayarlar: Ayarlar,
    val ses: KarisikSes,
    private val glDon: () -> GlInterface,
    private val genislik: () -> Int,
    private val yukseklik: () -> Int,
    val degisti: () -> Unit,
) {
    /**
     * Main-thread handler that every socket and WebRTC callback is funnelled through, and that
     * runs the reconnect, ICE-timeout and grace timers.
     */
    val ana = Handler(Looper.getMainLooper())
    /**
     * Pings every 20 s keep the host socket alive. A read timeout of 0 disables OkHttp's read
     * timeout, so an idle socket is never closed for silence.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS).build()
    /**
     * Source for the relay id and secret, invite codes, request ids, guest ids and guest keys.
     */
    private val rnd = SecureRandom()
    /**
     * Current host socket. koptu compares against it by identity to ignore callbacks from replaced
     * sockets.
     */
    private var ws: WebSocket? = null
    /**
     * Set by durdur and cleared by baslat. While set, baglan and koptu do not reconnect.
     */
    private var durdu = false
    /**
     * Count of reconnect attempts since the last "ready". It drives the backoff delay in koptu.
     */
    private var yeniden = 0
    /**
     * True between the relay's "ready" and a disconnect. It is volatile so it can be read off the
     * main thread.
     */
    @Volatile var hazir = false

    // Kayıtlı relay kimliği ve gizi geçersizse yenileri üretilip ayarlara yazılır.
    private fun kimlik(): Pair<String, String> {
        // Both values are replaced together if either fails its pattern: the id must be 12
        // characters from the 31-letter alphabet and the secret 64 lowercase hex characters. For
        // example, an empty stored id also causes the secret to be regenerated. The 32 random
        // bytes become 64 hex characters, and both values are written back to ayarlar so later
        // calls reuse them.
        var id = ayarlar.relayId; var s = ayarlar.relaySecret
        if (!Regex("[abcdefghjkmnpqrstuvwxyz23456789]{12}").matches(id) || !Regex("[0-9a-f]{64}").matches(s)) {
            val abc = "abcdefghjkmnpqrstuvwxyz23456789"
            id = (1..12).map { abc[rnd.nextInt(abc.length)] }.joinToString("")
            val ham = ByteArray(32); rnd.nextBytes(ham)
            s = ham.joinToString("") { "%02x".format(it) }
            ayarlar.relayId = id; ayarlar.relaySecret = s
        }
        return id to s
    }
    /**
     * Public base URL of this host, the relay address plus the id. Calling it may create and store
     * a new identity.
     */
    fun taban(): String = ayarlar.relay + "/" + kimlik().first

    // ---- davetler ----
    val davetler = LinkedHashMap<String, Davet>()
    /**
     * Pending join requests keyed by a 6-hex id. A LinkedHashMap keeps them in arrival order, and
     * oturumAcildi caps them at 10.
     */
    val istekler = LinkedHashMap<String, Istek>()
    /**
     * Only while this is true does oturumAcildi accept "istek=1" sessions. Otherwise they are
     * closed with 4006.
     */
    var herkeseAcik = false
    private val engelli = HashSet<String>()

    /** Yeni bir davet linki üretir; ad misafirin görünen adıdır. */
    fun linkOlustur(ad: String, kamera: Boolean = false): String {
        // Invite codes are 8 characters from the same alphabet as the relay id. A blank name
        // becomes "Misafir", and names are cut to 40 characters.
        val abc = "abcdefghjkmnpqrstuvwxyz23456789"
        val kod = (1..8).map { abc[rnd.nextInt(abc.length)] }.joinToString("")
        davetler[kod] = Davet(kod, ad.ifBlank { "Misafir" }.take(40), kamera)
        degisti()
        return link(davetler.getValue(kod))
    }

    /** Davetin misafire verilen linki. */
    fun link(d: Davet) = taban() + "/" + d.kod + if (d.kamera) "?kamera=1" else ""

    /**
     * Removing the invite also removes any guest currently using it, with close code 4000.
     */
    fun linkIptal(kod: String) {
        val d = davetler.remove(kod) ?: return
        d.kullanan?.let { konuklar[it]?.let { k -> cikar(k, 4000) } }
        degisti()
    }

    // ---- konuklar ----
    val konuklar = LinkedHashMap<String, Konuk>()

    // ---- WebRTC ----
    private val egl: EglBase by lazy { EglBase.create() }
    /**
     * Created on first use. It initializes WebRTC once, enables the hardware echo canceller and
     * noise suppressor, and shares the egl context with the video codec factories.
     */
    private val fabrika: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions()
        )
        val adm = JavaAudioDeviceModule.builder(ctx)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .createPeerConnectionFactory()
    }
    // Misafire gönderilen yerel mikrofon sesi.
    private val yerelSes by lazy {
        // A single microphone track created lazily and added to every guest's peer connection in
        // teklif.
        fabrika.createAudioTrack("", fabrika.createAudioSource(MediaConstraints()))
    }

    /**
     * ICE servers last received from the relay. While the list is empty, iceIste asks the relay
     * again.
     */
    private var ice: List<PeerConnection.IceServer> = emptyList()
    /**
     * Callbacks waiting for the relay's "ice" reply. The list is swapped out before being run so
     * that callbacks added during the run go to a fresh list.
     */
    private var iceBekleyen = ArrayList<((List<PeerConnection.IceServer>) -> Unit)>()

    /**
     * Clearing durdu first lets a later disconnect reconnect again. An existing socket is kept as
     * is.
     */
    fun baslat() {
        durdu = false
        if (ws != null) return
        baglan()
    }

    /**
     * Opens the host socket and sends a "hello" with the id and secret on open. Incoming text is
     * parsed on the main thread, and a close or failure leads to koptu.
     */
    private fun baglan() {
        if (durdu) return
        val (id, s) = kimlik()
        val istek = Request.Builder().url(ayarlar.relay + "/ws/host").build()
        ws = http.newWebSocket(istek, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(
                    JSONObject().put("type", "hello").put("id", id).put("secret", s).toString()
                )
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                ana.post { aracidanGelen(JSONObject(text)) }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ana.post { koptu(webSocket) }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                ana.post { koptu(webSocket) }
            }
        })
    }

    /**
     * A callback from an older socket is ignored, so a late failure cannot drop the current link.
     */
    private fun koptu(webSocket: WebSocket) {
        if (ws !== webSocket) return
        ws = null; hazir = false
        // Aracı bağlantısı kopunca tüm misafirler çıkarılır; ardından artan beklemeyle yeniden bağlanılır.
        konuklar.values.toList().forEach { it.sid = null; it.baglandi = false; cikar(it, 1012) }
        // Each guest's sid is cleared first, so cikar sends no close message over the dead link.
        degisti()
        if (durdu) return
        yeniden++
        val d = minOf(30_000L, (1 shl minOf(yeniden, 5)) * 1000L)
        ana.postDelayed({ if (ws == null) baglan() }, d)
    }

    /**
     * Guests are removed after the socket is closed and ws is cleared. Because durdu is set, koptu
     * will not reconnect.
     */
    fun durdur() {
        durdu = true
        ws?.close(1000, null); ws = null; hazir = false
        konuklar.values.toList().forEach { cikar(it, 1000) }
        degisti()
    }

    /**
     * Sending is a no-op while there is no socket.
     */
    private fun gonder(m: JSONObject) { ws?.send(m.toString()) }
    /**
     * Wraps a guest message as a string inside a "msg" envelope addressed to one relay session.
     */
    private fun konuga(sid: String, obj: JSONObject) {
        gonder(JSONObject().put("type", "msg").put("sid", sid).put("data", obj.toString()))
    }
    /**
     * Asks the relay to close one session with the given code and reason.
     */
    private fun oturumKapat(sid: String, kod: Int, neden: String = "") {
        gonder(JSONObject().put("type", "close").put("sid", sid).put("code", kod).put("reason", neden))
    }

    /**
     * Dispatches relay messages by type. Unknown types are ignored.
     */
    private fun aracidanGelen(m: JSONObject) {
        when (m.optString("type")) {
            "ready" -> { hazir = true; yeniden = 0; degisti() }
            "ice" -> {
                // Each server's "urls" may be a single value or an array. username and credential
                // are copied only when present.
                val list = ArrayList<PeerConnection.IceServer>()
                val arr = m.optJSONArray("servers") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val urls = when (val u = o.get("urls")) {
                        is JSONArray -> (0 until u.length()).map { u.getString(it) }
                        else -> listOf(u.toString())
                    }
                    val b = PeerConnection.IceServer.builder(urls)
                    if (o.has("username")) b.setUsername(o.getString("username"))
                    if (o.has("credential")) b.setPassword(o.getString("credential"))
                    list.add(b.createIceServer())
                }
                ice = list
                val bekle = iceBekleyen; iceBekleyen = ArrayList()
                bekle.forEach { it(list) }
            }
            "open" -> oturumAcildi(m.getString("sid"), m.optString("url"))
            "msg" -> mesaj(m.getString("sid"), m.optString("data"))
            "close" -> oturumKapandi(m.getString("sid"), m.optInt("code", 1000))
        }
    }

    /**
     * Each callback runs exactly once: immediately with the cached list, with the relay's reply,
     * or after 5 s with one fallback STUN server. The timeout fires only if the callback is still
     * queued, so a reply that came first prevents a second call.
     */
    private fun iceIste(cb: (List<PeerConnection.IceServer>) -> Unit) {
        if (ice.isNotEmpty()) { cb(ice); return }
        iceBekleyen.add(cb)
        gonder(JSONObject().put("type", "ice").put("iste", 1))
        ana.postDelayed({ if (iceBekleyen.remove(cb)) cb(listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())) }, 5000)
    }

    // ---- oturumlar ----
    private fun sorgu(url: String): Map<String, String> {
        // Text after '?' is split into pairs and URL-decoded, with '+' becoming a space. For
        // example, "?code=ab&x" gives {code=ab, x=""}. A URL with no '?' gives an empty map, and a
        // repeated key keeps its last value.
        val s = url.substringAfter('?', "")
        return s.split('&').filter { it.isNotEmpty() }.associate { kv ->
            val p = kv.split('=', limit = 2)
            val k = URLDecoder.decode(p[0], "UTF-8")
            val v = URLDecoder.decode(p.getOrElse(1) { "" }, "UTF-8")
            k to v
        }
    }
    /**
     * Removes control characters and angle brackets, then trims and limits the name to 40
     * characters.
     */
    private fun temizAd(a: String) = a.replace(Regex("[\\p{Cntrl}<>]"), "").trim().take(40)

    /**
     * A new relay session takes one of three paths: a join request (istek=1), the resumption of a
     * known guest by matching id and key, or a fresh join with an invite code.
     */
    private fun oturumAcildi(sid: String, url: String) {
        val q = sorgu(url)
        // Requests are refused when requests are not open to everyone or when 10 are already
        // pending. Otherwise the guest is told "pending" and waits for istekKabul or istekRed.
        if (q["istek"] == "1") {
            if (!herkeseAcik) { oturumKapat(sid, 4006, ""); return }
            if (istekler.size >= 10) { oturumKapat(sid, 4009); return }
            val id = (1..6).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
            val ad = temizAd(q["name"] ?: "").ifBlank { "Misafir" }
            istekler[id] = Istek(id, ad, sid)
            konuga(sid, JSONObject().put("type", "pending"))
            degisti(); return
        }
        val v = q["id"]; val key = q["key"]
        val onceki = v?.let { konuklar[it] }
        // On a resume, the pending grace-period removal is cancelled and the guest is moved to the
        // new sid. Its peer connection and stage state are kept.
        if (onceki != null && onceki.key == key) {
            onceki.kopmaZamani?.let(ana::removeCallbacks)
            onceki.sid = sid
            konuga(sid, JSONObject().put("type", "resumed"))
            return
        }
        // A missing or unknown code closes the session with 4001.
        val kod = q["code"] ?: return oturumKapat(sid, 4001, "geçersiz davet")
        val davet = davetler[kod] ?: return oturumKapat(sid, 4001, "geçersiz davet")
        // An invite whose guest still has a live session cannot be reused. A guest in its grace
        // period (sid null) is removed instead, without a close message.
        if (davet.kullanan != null && konuklar[davet.kullanan!!]?.sid != null) {
            return oturumKapat(sid, 4005, "davet kullanımda")
        }
        // Eski anahtarla hâlâ konuk tablosunda duran bir kopma durumu varsa,
        // misafir farklı anahtarla dönerse slot kilitli kalmasın.
        davet.kullanan?.let { konuklar[it]?.let { e -> cikar(e, 0) } }
        // The limit is checked after removing that stale guest, so a returning guest can take back
        // its own slot.
        if (konuklar.size >= 4) { oturumKapat(sid, 4002, ""); return }
        // A fresh 6-hex guest id and 16-hex resume key are issued. The key must be presented later
        // to resume.
        val id = (1..6).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
        val yeniAnahtar = (1..16).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
        val k = Konuk(id, yeniAnahtar, davet.ad, kod)
        k.sid = sid
        davet.kullanan = id
        konuklar[id] = k
        ses.misafirEkle(id)
        // The welcome message waits for ICE servers, so it may arrive up to 5 s after the session
        // opened.
        iceIste { servers ->
            // STUN/TURN cevabı gecikirse misafir oturumu çoktan kapandı olabilir;
            // stale welcome yeni kimlikle işe karışmasın.
            if (k.sid != sid) return@iceIste
            // Servers are written back in the relay's format: "urls" as an array, with empty
            // usernames and passwords omitted.
            val arr = JSONArray()
            for (s in servers) arr.put(JSONObject()
                .put("urls", JSONArray(s.urls))
                .also { o -> if (!s.username.isNullOrEmpty()) o.put("username", s.username)
                              if (!s.password.isNullOrEmpty()) o.put("credential", s.password) })
            konuga(sid, JSONObject().put("type", "welcome").put("id", id)
                .put("key", yeniAnahtar).put("ice", arr))
        }
        degisti()
    }

    /**
     * Data that does not parse as JSON is dropped. Request sessions match no guest, so their
     * offers and candidates are ignored.
     */
    private fun mesaj(sid: String, d: String) {
        val o = try { JSONObject(d) } catch (_: Exception) { return }
        val k = konuklar.values.firstOrNull { it.sid == sid }
        when (o.optString("type")) {
            "offer" -> if (k != null) teklif(k, o.getJSONObject("sdp"))
            "candidate" -> if (k != null) k.pc?.let { pc ->
                val c = o.optJSONObject("candidate") ?: return
                // Missing sdpMid or sdpMLineIndex become "" and 0.
                pc.addIceCandidate(IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate")))
            }
        }
    }

    /**
     * A closed session is first cleared from pending requests, then from guests.
     */
    private fun oturumKapandi(sid: String, kod: Int) {
        istekler.values.firstOrNull { it.sid == sid }?.let { istekler.remove(it.id); degisti() }
        val k = konuklar.values.firstOrNull { it.sid == sid } ?: return
        k.sid = null
        // Misafirin elle/normal çıkışında slot tutulmaz; ağ kırılmalarında kısa
        // tolerans vardır ve yeni oturum kimliğiyle geri dönebilir.
        if (kod == 1000 || kod == 4000) {
            // Close codes 1000 and 4000 free the slot at once. Any other code starts a 20-second
            // grace period.
            cikar(k, 0)
            return
        }
        // The timer re-checks the sid, so a guest that resumed in the meantime is kept.
        val bekle = Runnable { if (k.sid == null) cikar(k, 0) }
        k.kopmaZamani = bekle
        ana.postDelayed(bekle, 20_000)
    }

    /**
     * Each offer replaces the guest's whole peer connection. Video is detached and the old
     * connection closed before the new one is built.
     */
    private fun teklif(k: Konuk, sdp: JSONObject) {
        // Eski bağlantının görüntüsü sahneden ayrılır; yeni iz gelince sahnedeyse yeniden bağlanır.
        sahneden(k); k.video = null
        k.pc?.close(); k.pc?.dispose()
        // ICE listesi henüz gelmediyse genel bir STUN sunucusu kullanılır.
        val servers = if (ice.isEmpty())
            // Falls back to one public STUN server if no list has arrived yet.
            listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()) else ice
        val cfg = PeerConnection.RTCConfiguration(servers).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN }
        // If the factory returns null, the guest is left with no connection.
        val pc = fabrika.createPeerConnection(cfg, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                k.sid?.let { sid ->
                    konuga(sid, JSONObject().put("type", "candidate")
                        .put("candidate", JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)))
                }
            }
            // Track handling is posted to the main thread because it touches the stage and guest
            // fields.
            override fun onTrack(t: RtpTransceiver) {
                ana.post {
                    when (val tr = t.receiver.track()) {
                        is VideoTrack -> { k.video = tr; if (k.sahnede) sahneyeBagla(k) }
                        is AudioTrack -> {
                            // The audio sink runs on WebRTC's audio thread, not the main thread.
                            // Only 16-bit PCM is forwarded, sized frames × channels × 2 bytes: for
                            // example, 480 stereo frames give 1920 bytes.
                            k.ses = tr
                            tr.addSink { data, bitsPerSample, sampleRate, channels, frames, _ ->
                                if (bitsPerSample == 16) {
                                    val b = ByteArray(frames * channels * 2)
                                    data.get(b)
                                    ses.misafirSesi(k.id, b, channels, sampleRate)
                                }
                            }
                        }
                    }
                }
            }
            override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
                // baglandi is true only in CONNECTED. FAILED is also logged, and every change
                // triggers degisti.
                ana.post { k.baglandi = s == PeerConnection.PeerConnectionState.CONNECTED
                    if (s == PeerConnection.PeerConnectionState.FAILED) Log.w("Misafir", "bağlantı kurulamadı: ${k.ad}")
                    degisti() }
            }
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
            override fun onAddStream(ms: MediaStream) {}
            override fun onRemoveStream(ms: MediaStream) {}
            override fun onDataChannel(dc: DataChannel) {}
            override fun onRenegotiationNeeded() {}
        }) ?: return
        k.pc = pc
        // The host microphone is added before the offer is applied, so the answer includes it.
        pc.addTrack(yerelSes, listOf("host"))
        // Applies the remote offer, then creates the answer, sets it locally and sends it. A
        // failure at any step is only logged by SimpleSdp.
        pc.setRemoteDescription(object : SimpleSdp() {
            override fun onSetSuccess() {
                pc.createAnswer(object : SimpleSdp() {
                    override fun onCreateSuccess(d: SessionDescription) {
                        pc.setLocalDescription(SimpleSdp(), d)
                        // Sends are skipped if the guest's session has already dropped.
                        k.sid?.let { sid ->
                            konuga(sid, JSONObject().put("type", "answer").put("sdp",
                                JSONObject().put("type", "answer").put("sdp", d.description)))
                        }
                        // Misafire güncel sahne durumu bildirilir.
                        k.sid?.let { sid -> konuga(sid, JSONObject().put("type", "stage")
                            .put("on", k.sahnede)) }
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp.getString("sdp")))
    }

    // ---- kullanıcı işlemleri ----

    fun istekKabul(id: String) {
        // An unknown or already handled request id does nothing. The approved requester gets a
        // fresh 8-character camera-less invite under their own name and must then join with that
        // code.
        val k = istekler.remove(id) ?: return
        // İstek sahibinin adıyla yeni bir davet üretilir ve kodu misafire gönderilir.
        val kod = (1..8).map { "abcdefghjkmnpqrstuvwxyz23456789"[rnd.nextInt(31)] }.joinToString("")
        davetler[kod] = Davet(kod, k.ad, false)
        konuga(k.sid, JSONObject().put("type", "approved").put("code", kod))
        degisti()
    }
    /**
     * The requester is told "blocked" or "rejected", and the session is closed with 4007 or 4010
     * respectively.
     */
    fun istekRed(id: String, engelle: Boolean = false) {
        val k = istekler.remove(id) ?: return
        konuga(k.sid, JSONObject().put("type", if (engelle) "blocked" else "rejected"))
        oturumKapat(k.sid, if (engelle) 4007 else 4010)
        degisti()
    }

    // ---- sahneye alma ----

    fun sahneDegis(id: String) {
        // Toggling the stage attaches or detaches video and always tells the guest the new state.
        // If no video track has arrived yet, attaching waits for onTrack.
        val k = konuklar[id] ?: return
        k.sahnede = !k.sahnede
        if (k.sahnede) sahneyeBagla(k) else sahneden(k)
        k.sid?.let { konuga(it, JSONObject().put("type", "stage").put("on", k.sahnede)) }
        degisti()
    }

    /**
     * Only guests whose filter exists count, so a guest on stage without video takes no slot in
     * the layout.
     */
    private fun sahnedekiler() = konuklar.values.filter { it.sahnede && it.filtre != null }

    /** Sahnedeki misafirleri sağ kenarda alt alta dizer; konum ve boyutlar ekranın
     *  yüzdesi cinsindendir, yükseklik video oranına göre hesaplanır. */
    private fun yerlestir() {
        // Guests are stacked down the right edge as percentages of the output. With 1280×720, each
        // tile is 24% wide and 24×1280/(16/9×720) = 24% high.
        val w = genislik(); val h = yukseklik()
        val liste = sahnedekiler()
        val genislikYuzde = if (h > w) 34f else 24f
        val hedefOran = if (h > w) 9f / 16f else 16f / 9f
        val yukseklikYuzde = genislikYuzde * w / (hedefOran * h)
        var sira = 0
        for (k in liste) {
            val f = k.filtre ?: continue
            f.setScale(genislikYuzde, yukseklikYuzde)
            // The x position is 100 − 24 − 2 = 74. The y positions step by height plus 1.5, giving
            // 4, 29.5, 55 and 80.5 for four guests in landscape.
            f.setPosition(100f - genislikYuzde - 2f, 4f + sira * (yukseklikYuzde + 1.5f))
            sira++
            // Yüzey tampon boyutu yönlendirmeye göre seçilir.
            val hedefG = if (h > w) 360 else 640
            // Landscape buffers are 640×360. In portrait the tiles are 34% wide and the buffers
            // 360×640 (360 / (9/16) = 640).
            val hedefY = (hedefG / hedefOran).toInt()
            f.surfaceTexture?.setDefaultBufferSize(hedefG, hedefY)
            k.cizici?.setLayoutAspectRatio(hedefOran)
        }
    }

    /**
     * Does nothing without video or when a filter already exists, so repeated calls add only one
     * filter.
     */
    private fun sahneyeBagla(k: Konuk) {
        val v = k.video ?: return
        if (k.filtre != null) return
        // Declared lateinit because the surface-ready lambda refers to the filter being
        // constructed.
        lateinit var filtre: SurfaceFilterRender
        // Filtrenin yüzeyi hazır olunca misafir videosu bu yüzeye çizilir.
        filtre = SurfaceFilterRender {
            // Runs once the filter's surface exists. An EGL renderer draws the guest's frames onto
            // that surface, and the layout is then recalculated.
            val cizici = EglRenderer("misafir-${k.id}").apply {
                init(egl.eglBaseContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
                filtre.surface?.let { createEglSurface(it) }
            }
            v.addSink(cizici); k.cizici = cizici
            yerlestir()
        }
        // The filter is stored and added at once. The renderer is attached only when its surface
        // callback fires.
        k.filtre = filtre
        glDon().addFilter(filtre)
    }

    /**
     * Releases the renderer and removes the filter, then lays out the remaining guests again.
     */
    private fun sahneden(k: Konuk) {
        k.cizici?.let { k.video?.removeSink(it); it.release() }
        k.cizici = null
        k.filtre?.let { glDon().removeFilter(it) }
        k.filtre = null
        yerlestir()
    }

    /**
     * Frees all media for one guest: stage output, audio slot in KarisikSes and peer connection.
     */
    private fun kaynaklariBirak(k: Konuk) {
        sahneden(k)
        ses.misafirCikar(k.id)
        k.pc?.close(); k.pc?.dispose()
        k.pc = null
    }

    /**
     * Central removal path. Code 0 removes the guest without sending any close message to the
     * relay.
     */
    private fun cikar(k: Konuk, kod: Int) {
        k.kopmaZamani?.let(ana::removeCallbacks)
        // Only a guest with a live session is sent the close code.
        k.sid?.let { sid -> if (kod != 0) oturumKapat(sid, kod) }
        kaynaklariBirak(k)
        konuklar.remove(k.id)
        // Clearing kullanan lets the same invite code be used to join again.
        davetler[k.kod]?.let { it.kullanan = null }
        // Davet yeniden kullanılabilir kalır.
        degisti()
    }
    /**
     * Public removal by guest id, using close code 4000.
     */
    fun cikar(id: String) { konuklar[id]?.let { cikar(it, 4000) } }

    /**
     * No-op SDP observer that logs failures. Subclasses override only the callback they need.
     */
    open class SimpleSdp : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String) { Log.w("Misafir", "" + e) }
        override fun onSetFailure(e: String) { Log.w("Misafir", "" + e) }
    }
}
