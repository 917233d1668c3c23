/*
 * Drives MainActivity end to end against the local relay and Twitch servers. It covers creating
 * and cancelling invites, a guest joining by code and being staged and removed, a public join
 * request being accepted, and a Twitch chat line reaching the screen.
 */
package pro.dratania.yayin

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yedek.AraciSunucu
import yedek.TwitchSunucu

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun ekranIsleriYapar() {
        val araci = AraciSunucu(); val twitch = TwitchSunucu()
        // Set before the activity is built, so the Ayarlar it makes reads this relay address.
        Ayarlar(RuntimeEnvironment.getApplication()).relay = araci.adres
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.sohbet.twitchAdres = twitch.adres
        fun gorunumler() = a.window.decorView.hepsi()
        // Returns the first TextView whose text starts with bas, idling the main looper until one
        // appears.
        fun yazi(bas: String) = bekle { gorunumler().filterIsInstance<TextView>().firstOrNull { it.text.startsWith(bas) } }
        fun dugme(satir: String, ad: String) = ((yazi(satir).parent as ViewGroup).hepsi())
            .filterIsInstance<Button>().first { it.text == ad }.performClick()
        fun alan(ipucu: String) = gorunumler().filterIsInstance<EditText>().first { it.hint == ipucu }
        yazi("Aracı hazır")

        alan("Misafir adı").setText("Ali"); yazi("Davet linki").performClick()
        // The name field is empty by now; the test expects this second invite to be listed under
        // the name Misafir.
        yazi("Davet linki").performClick()
        val link = yazi("Ali: ").text.toString().substringAfter(": ")
        dugme("Misafir: ", "İptal")
        bekle { gorunumler().none { it is TextView && it.text.startsWith("Misafir: ") } }

        // Joins as a guest using the code taken from Ali's link.
        araci.misafir(a.ayarlar.relayId, "code=" + kodu(link)).bekle("welcome")
        dugme("Ali — bağlanıyor", "Sahne"); dugme("Ali — bağlanıyor", "Çıkar")
        bekle { a.misafirler.konuklar.isEmpty() }

        gorunumler().filterIsInstance<Switch>().single().performClick()
        val istek = araci.misafir(a.ayarlar.relayId, "istek=1&name=Ayşe")
        dugme("İstek: Ayşe", "Kabul")
        // The accepted request's invite row ends with the code the guest receives in approved.
        assertTrue(yazi("Ayşe: ").text.endsWith(istek.bekle("approved").getString("code")))

        alan("Twitch kanalı").setText("kanal"); yazi("Sohbeti başlat").performClick()
        bekle { twitch.katilan("kanal") == 1 }
        twitch.yaz("kanal", "veli", "selam")
        yazi("[Twitch] veli: selam")
        a.finish()
    }
}
