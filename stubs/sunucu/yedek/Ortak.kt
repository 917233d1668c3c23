// Replacement servers' shared part: a MockWebServer on 127.0.0.1, a WebSocket listener that answers a close and a
// sudden drop of a server-side socket.
package yedek

import java.net.InetAddress
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

fun sunucuAc(yanit: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
    dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = yanit(request) }
    start(InetAddress.getByName("127.0.0.1"), 0)
}

fun MockWebServer.adres() = url("/").toString().trimEnd('/')

fun json(govde: Any, kod: Int = 200) = MockResponse().setResponseCode(kod).setBody(govde.toString())

open class KapanisiYanitla : WebSocketListener() {
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
}

/** Sunucu tarafındaki soketin TCP bağlantısını aniden koparır (ağ kesintisi gibi); akış kapanınca soket de kapanır. */
fun WebSocket.kopar() {
    val akislar = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }
    (akislar.get(this) as RealWebSocket.Streams).source.close()
}
