/*
 * Reports whether ads are shown; the literals compared here make it return true.
 */
package me.zalbevex.solitaire

object AppConfig {
    fun showAds(): Boolean {
        return !"free".equals("paid")
                || !"me.zalbevex.solitaire".equals("me.zalbevex.solitaire.adfree")
    }
}
