/*
 * Provides test helpers: a polling wait that runs pending main-looper work between checks,
 * relay-client waits, a link-to-code helper, a view-tree walk, and a base class that builds
 * Misafirler the way MainActivity does.
 */
package pro.dratania.yayin

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.pedro.library.view.OpenGlView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yedek.AraciSunucu
import yedek.MisafirIstemci

/** Ana iş parçacığını işleterek f bir değer verene dek bekler (en çok süre ms). */
fun <T : Any> bekle(sure: Long = 5000, f: () -> T?): T {
    // Each round idles the main looper and returns the first value that is neither null nor false.
    // It sleeps 10 ms between tries and fails with IllegalStateException after sure ms.
    val son = System.currentTimeMillis() + sure
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        f()?.let { if (it != false) return it }
        check(System.currentTimeMillis() < son) { "beklenen durum oluşmadı" }
        Thread.sleep(10)
    }
}

fun MisafirIstemci.bekle(tur: String) = bekle { al(tur) }
fun MisafirIstemci.kapanisBekle() = bekle { kapanis }
/**
 * The code is the last path segment without the query, e.g. abc from a link ending /abc?kamera=1.
 */
fun kodu(link: String) = link.substringAfterLast('/').substringBefore('?')

/** Görünüm ağacındaki bütün görünümler. */
fun View.hepsi(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).hepsi() } } ?: emptyList())

/** Misafirler'i uygulamadaki gibi kurar; aracı yerel yedek sunucudur. */
open class MisafirTabani {
    val araci = AraciSunucu(JSONArray().put(JSONObject().put("urls", JSONArray().put("turn:127.0.0.1:3478"))
        .put("username", "ad").put("credential", "gizli")))
    val ctx: Context = RuntimeEnvironment.getApplication()
    val ayarlar = Ayarlar(ctx).apply { relay = araci.adres }
    val ses = KarisikSes()
    val gl = OpenGlView(ctx)
    // w and h are read through the Misafirler lambdas, so a test can change the picture size
    // mid-run.
    var w = 1280
    var h = 720
    val m = Misafirler(ctx, ayarlar, ses, { gl }, { w }, { h }) {}

    @Before fun baslat() { m.baslat(); bekle { m.hazir } }

    fun katil(sorgu: String) = araci.misafir(ayarlar.relayId, sorgu)
    fun davetle(ad: String) = katil("code=" + kodu(m.linkOlustur(ad))).also { it.bekle("welcome") }
}
