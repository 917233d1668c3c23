// The start command (README): starts the relay, Twitch, Kick and YouTube replacements of stubs/ on 127.0.0.1,
// points the app's settings at them, runs MainActivity under Robolectric, prints what the screen shows once the
// relay is ready and saves a picture of it to target/ekran.png. Not part of the test run.
package pro.dratania.yayin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import yedek.AraciSunucu
import yedek.KickSunucu
import yedek.TwitchSunucu
import yedek.YoutubeSunucu

/**
 * NATIVE graphics mode makes Robolectric render real pixels, so drawing the decor view gives an
 * actual screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Calistir {
    @Test fun calistir() {
        val araci = AraciSunucu(); val twitch = TwitchSunucu(); val kick = KickSunucu(); val youtube = YoutubeSunucu()
        // Written before the activity is built, so the Ayarlar made in onCreate reads this relay.
        Ayarlar(RuntimeEnvironment.getApplication()).relay = araci.adres
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The chat addresses are swapped after onCreate, before any start tap uses them.
        a.sohbet.apply {
            twitchAdres = twitch.adres; kickAdres = kick.adres; pusherAdres = kick.pusherAdres; youtubeAdres = youtube.adres
        }
        bekle { a.misafirler.hazir }
        val v = a.window.decorView
        // Lists every TextView with text or a hint in tree order, and empty fields show as their
        // hint in brackets.
        println(v.hepsi().filterIsInstance<TextView>().filter { it.text.isNotEmpty() || it.hint != null }
            .joinToString("\n") { t -> t.text.toString().ifEmpty { "[${t.hint}]" } })
        val resim = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(resim))
        // The target folder must already exist, and the path is relative to the working directory.
        File("target/ekran.png").outputStream().use { resim.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ekran: target/ekran.png")
    }
}
