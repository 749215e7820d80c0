/*
 * Fills the home tab card with the app version, an update check button, the room name and a button
 * to change user or PIN.
 */
package com.fenriza.contadorlive

internal class HomeTabCard(private val activity: MainActivity) : (MainActivity.Col) -> Unit {
    override fun invoke(card: MainActivity.Col) {
        // The version label is also stored in activity.updateStatus, so the activity keeps a
        // handle to this exact view.
        card.add(activity.label("Versión ${BuildConfig.VERSION_NAME}", 13f).also { activity.updateStatus = it })
        card.add(activity.button("Buscar actualizaciones", false) { activity.checkForUpdate(manual = true) })
        card.add(activity.label("Sala: @${activity.prefs.room}", 12f))
        card.add(activity.button("Cambiar usuario o PIN", false, HomeTabChangeUser(activity)))
    }
}
