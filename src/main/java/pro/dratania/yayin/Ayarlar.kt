/*
 * Keeps the relay address, relay id and relay secret in the private shared preferences file named
 * ayarlar. Each getter reads the stored value afresh, and each setter queues an asynchronous write
 * with apply().
 */
package pro.dratania.yayin

import android.content.Context

/** Uygulama ayarları: aracı sunucunun adresi, relay kimliği ve gizi. */
class Ayarlar(ctx: Context) {
    private val sp = ctx.getSharedPreferences("ayarlar", Context.MODE_PRIVATE)

    var relay: String
        get() = sp.getString("relay", null) ?: "https://relay.example"
        set(v) { sp.edit().putString("relay", v).apply() }
    var relayId: String
        get() = sp.getString("relayId", null) ?: ""
        set(v) { sp.edit().putString("relayId", v).apply() }
    var relaySecret: String
        get() = sp.getString("relaySecret", null) ?: ""
        set(v) { sp.edit().putString("relaySecret", v).apply() }
}
