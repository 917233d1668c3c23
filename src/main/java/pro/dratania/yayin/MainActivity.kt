/*
 * Builds the whole screen in code and wires it to Misafirler and Sohbet. onCreate makes the views
 * first, then Misafirler with callbacks for the preview view, its current size and a redraw, then
 * Sohbet with callbacks that post to the UI thread. misafirler.baslat() runs only after the first
 * listeleriCiz. Button lambdas reach misafirler and sohbet only when tapped, by which time both
 * are set, and onDestroy stops both.
 */
package pro.dratania.yayin

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.pedro.library.view.OpenGlView

/** Başlangıç: yayın görüntüsü, misafir yönetimi ve sohbet için sade bir ekran. */
class MainActivity : Activity() {
    /**
     * These fields are public lateinit so the tests and the start command can reach the live
     * instances after setup().
     */
    lateinit var ayarlar: Ayarlar
    lateinit var ses: KarisikSes
    lateinit var gl: OpenGlView
    lateinit var misafirler: Misafirler
    lateinit var sohbet: Sohbet
    private lateinit var bilgi: TextView
    private lateinit var durum: TextView
    private lateinit var davetListe: LinearLayout
    private lateinit var istekListe: LinearLayout
    private lateinit var konukListe: LinearLayout
    private lateinit var sohbetListe: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ayarlar = Ayarlar(this)
        ses = KarisikSes()
        gl = OpenGlView(this)
        val ekran = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun satir(vararg v: View) = LinearLayout(this).apply { v.forEach(::addView) }
        fun liste() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        durum = TextView(this); bilgi = TextView(this)
        val ad = EditText(this).apply { hint = "Misafir adı" }
        val kamera = CheckBox(this).apply { text = "Kamera" }
        val acik = Switch(this).apply { text = "herkese açık" }
        val yt = EditText(this).apply { hint = "YouTube kanalı" }
        val tw = EditText(this).apply { hint = "Twitch kanalı" }
        val kk = EditText(this).apply { hint = "Kick kanalı" }
        davetListe = liste(); istekListe = liste(); konukListe = liste(); sohbetListe = liste()
        ekran.addView(durum); ekran.addView(bilgi)
        // The preview strip is full width and 120 px tall; its current size is what Misafirler
        // receives.
        ekran.addView(gl, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120))
        // The name field is cleared after every link, so a second tap sends an empty name.
        ekran.addView(satir(ad, kamera, dugme("Davet linki") {
            misafirler.linkOlustur(ad.text.toString(), kamera.isChecked); ad.setText("")
        }))
        // The order here is the on-screen order below the invite row.
        listOf(davetListe, acik, istekListe, konukListe, yt, tw, kk).forEach(ekran::addView)
        ekran.addView(dugme("Sohbeti başlat") { sohbet.baslat(yt.text.toString(), tw.text.toString(), kk.text.toString()) })
        ekran.addView(sohbetListe)
        setContentView(ScrollView(this).apply { addView(ekran) })

        // Width and height are passed as lambdas, so each call sees the view's size at that
        // moment. The last lambda makes every Misafirler change redraw the lists.
        misafirler = Misafirler(this, ayarlar, ses, { gl }, { gl.width }, { gl.height }) { listeleriCiz() }
        acik.setOnCheckedChangeListener { _, b -> misafirler.herkeseAcik = b }
        // Sohbet may call back off the UI thread, so both callbacks post to it. Each message
        // becomes one line, such as [Twitch] veli: selam.
        sohbet = Sohbet(
            { m -> runOnUiThread { sohbetListe.addView(TextView(this).apply { text = "[${m.platform}] ${m.kullanici}: ${m.metin}" }) } },
            { b -> runOnUiThread { bilgi.text = b } })
        listeleriCiz()
        misafirler.baslat()
    }

    /** Davetleri, istekleri ve misafirleri yeniden çizer. */
    private fun listeleriCiz() {
        fun satir(yazi: String, vararg dugmeler: Pair<String, () -> Unit>) = LinearLayout(this).apply {
            addView(TextView(context).apply { text = yazi })
            for ((d, tik) in dugmeler) addView(dugme(d, tik))
        }
        // Rebuilds the status line and all three lists from the current maps on every call,
        // clearing old rows first, so it can run after any change.
        durum.text = if (misafirler.hazir) "Aracı hazır" else "Aracıya bağlanılıyor…"
        davetListe.removeAllViews(); istekListe.removeAllViews(); konukListe.removeAllViews()
        for (d in misafirler.davetler.values) davetListe.addView(satir(
            "${d.ad}: ${misafirler.link(d)}",
            "İptal" to { misafirler.linkIptal(d.kod) }))
        // Engelle calls istekRed with true; Reddet uses its default.
        for (i in misafirler.istekler.values) istekListe.addView(satir("İstek: ${i.ad}",
            "Kabul" to { misafirler.istekKabul(i.id) }, "Reddet" to { misafirler.istekRed(i.id) },
            "Engelle" to { misafirler.istekRed(i.id, true) }))
        for (k in misafirler.konuklar.values) konukListe.addView(satir(
            "${k.ad} — " + (if (k.baglandi) "bağlı" else "bağlanıyor") + (if (k.sahnede) " (sahnede)" else ""),
            "Sahne" to { misafirler.sahneDegis(k.id) }, "Çıkar" to { misafirler.cikar(k.id) }))
    }

    private fun dugme(yazi: String, tik: () -> Unit) = Button(this).apply { text = yazi; setOnClickListener { tik() } }

    override fun onDestroy() {
        misafirler.durdur(); sohbet.durdur()
        super.onDestroy()
    }
}
