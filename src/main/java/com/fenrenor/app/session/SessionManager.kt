/*
 * Stores the login session and each account's profile, Free Fire ID and bank data in one
 * SharedPreferences file. Account data is kept apart by adding an owner id such as "uid:42" to the
 * end of each key. The save methods first work out that owner from the received player. They then
 * fold any unscoped values into the scoped keys, and move scoped data when the same account shows
 * up under a new owner id. Every scoped getter and setter reads the stored owner, and returns null
 * or does nothing when none is stored.
 */
package com.fenrenor.app.session

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.fenrenor.app.network.Player
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sesión y datos de perfil guardados **por cuenta**.
 *
 * Claves en SharedPreferences:
 * - `account_owner` — id de cuenta dueña de los datos actuales (`uid:1`, `email:…`, `user:…`).
 * - `username`, `email`, `player_id` — identidad de la cuenta logueada.
 * - `jwt_token` — token activo.
 * - `from_google` — login por Google.
 * - `freefire_id_<owner>`, `avatar_url_<owner>`, `avatar_local_path_<owner>`, `bank_*_<owner>` — datos aislados por cuenta.
 * - `freefire_id_cleared_<owner>` — Free Fire ID borrado pendiente de confirmar.
 */
class SessionManager(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Loaded from disk at construction; only saveSession and clearSession change it, so
     * updateProfileFields never emits a value.
     */
    private val _token = MutableStateFlow<String?>(prefs.getString(KEY_TOKEN, null))
    val token: StateFlow<String?> = _token.asStateFlow()

    val username: String?
        get() = prefs.getString(KEY_USERNAME, null)
    val email: String?
        get() = prefs.getString(KEY_EMAIL, null)

    /**
     * A missing key gives -1, and a stored 0 also becomes null, so only positive ids count.
     */
    val playerId: Int?
        get() = prefs.getInt(KEY_PLAYER_ID, -1).takeIf { it > 0 }

    /** Dueño de los datos guardados en este dispositivo. */
    val accountOwner: String?
        get() = currentOwner()

    val freefireId: String?
        get() = scopedString(KEY_FREEFIRE_ID)

    val avatarLocalPath: String?
        get() = scopedString(KEY_AVATAR_PATH)

    val signedInWithGoogle: Boolean
        get() = prefs.getBoolean(KEY_FROM_GOOGLE, false)

    val bankAlias: String?
        get() = scopedString(KEY_BANK_ALIAS)

    val bankCbu: String?
        get() = scopedString(KEY_BANK_CBU)

    val bankName: String?
        get() = scopedString(KEY_BANK_NAME)

    val bankHolder: String?
        get() = scopedString(KEY_BANK_HOLDER)

    val bankCuit: String?
        get() = scopedString(KEY_BANK_CUIT)

    /**
     * Guarda la sesión completa.
     * Si el perfil trae email/id/username, la cuenta dueña se deriva del perfil recibido.
     */
    fun saveSession(token: String, player: Player?, fromGoogle: Boolean = false) {
        // The owner comes from the id first, then the email, then the username, so a profile with
        // a positive id always resolves to "uid:<id>".
        val resolvedOwner = ownerOf(
            email = player?.email,
            playerId = player?.id,
            username = player?.username
        )
        val previousOwner = prefs.getString(KEY_ACCOUNT_OWNER, null)
        // Unscoped values are folded into the previous owner first, so the move below can carry
        // them to the new owner.
        migrateLegacyFor(previousOwner ?: resolvedOwner)
        if (previousOwner != null && resolvedOwner != null && previousOwner != resolvedOwner) {
            if (sameAccount(previousOwner, player)) {
                moveScopedData(previousOwner, resolvedOwner)
            }
        }

        prefs.edit {
            putString(KEY_TOKEN, token)
            if (player != null) {
                putString(KEY_USERNAME, player.username)
                putString(KEY_EMAIL, player.email)
                putInt(KEY_PLAYER_ID, player.id)
            }
            // Without an owner, nothing scoped is written and the stored owner is removed, so the
            // scoped getters return null afterwards.
            if (resolvedOwner != null) {
                putString(KEY_ACCOUNT_OWNER, resolvedOwner)
                if (player != null && player.freefireId != null) {
                    val ff = player.freefireId.trim()
                    // A blank ID from the server means none is set, so any pending cleared marker
                    // is dropped with it.
                    if (ff.isBlank()) {
                        remove(scopedKey(KEY_FREEFIRE_ID, resolvedOwner))
                        remove(scopedKey(KEY_FF_ID_CLEARED, resolvedOwner))
                    } else {
                        putString(scopedKey(KEY_FREEFIRE_ID, resolvedOwner), ff)
                    }
                }
                if (player != null && player.avatarUrl != null) {
                    // Only values starting with "http" are kept; any other non-null value deletes
                    // the stored URL, while null leaves it as it is.
                    if (player.avatarUrl.startsWith("http")) {
                        putString(scopedKey(KEY_AVATAR_URL, resolvedOwner), player.avatarUrl)
                    } else {
                        remove(scopedKey(KEY_AVATAR_URL, resolvedOwner))
                    }
                }
            } else {
                remove(KEY_ACCOUNT_OWNER)
            }
            putBoolean(KEY_FROM_GOOGLE, fromGoogle)
        }
        _token.value = token
    }

    /** Actualiza solo campos de perfil de la cuenta actual. */
    fun updateProfileFields(player: Player) {
        val previousOwner = prefs.getString(KEY_ACCOUNT_OWNER, null)
        // Missing email or username falls back to the stored ones, so a partial profile still
        // resolves to the same owner, and the same fallbacks decide whether the stored owner is
        // this account.
        val known = player.copy(email = player.email ?: email, username = player.username ?: username)
        val owner = ownerOf(
            email = known.email,
            playerId = known.id,
            username = known.username
        )
        // This migrates into the newly derived owner, while saveSession prefers the previous one.
        migrateLegacyFor(owner)
        if (previousOwner != null && owner != null && previousOwner != owner && sameAccount(previousOwner, known)) {
            moveScopedData(previousOwner, owner)
        }

        prefs.edit {
            // A null email or username leaves the stored value alone, but the id is always
            // written, even 0 or a negative number, which playerId then reads as null.
            if (player.username != null) putString(KEY_USERNAME, player.username)
            if (player.email != null) putString(KEY_EMAIL, player.email)
            putInt(KEY_PLAYER_ID, player.id)
            if (owner != null) {
                putString(KEY_ACCOUNT_OWNER, owner)
            }
            // Returning from the lambda still applies the edits above; only the scoped writes are
            // skipped when there is neither a new nor a stored owner.
            val scope = owner ?: previousOwner ?: return@edit
            // Unlike in saveSession, a blank ID here does not remove the cleared marker.
            if (player.freefireId != null) {
                val ff = player.freefireId.trim()
                if (ff.isBlank()) {
                    remove(scopedKey(KEY_FREEFIRE_ID, scope))
                } else {
                    putString(scopedKey(KEY_FREEFIRE_ID, scope), ff)
                }
            }
            if (player.avatarUrl != null) {
                if (player.avatarUrl.startsWith("http")) {
                    putString(scopedKey(KEY_AVATAR_URL, scope), player.avatarUrl)
                } else {
                    remove(scopedKey(KEY_AVATAR_URL, scope))
                }
            }
        }
    }

    /** Recuerda el Free Fire ID quitado hasta que se confirme el borrado. */
    fun markFfIdCleared(previousFfId: String?) {
        val owner = currentOwner() ?: return
        // Null or blank input removes the marker instead of storing an empty one.
        val trimmed = previousFfId?.trim().orEmpty()
        prefs.edit {
            if (trimmed.isEmpty()) {
                remove(scopedKey(KEY_FF_ID_CLEARED, owner))
            } else {
                putString(scopedKey(KEY_FF_ID_CLEARED, owner), trimmed)
            }
        }
    }

    fun confirmFfIdCleared() {
        val owner = currentOwner() ?: return
        prefs.edit { remove(scopedKey(KEY_FF_ID_CLEARED, owner)) }
    }

    /**
     * Returns the player unchanged unless a cleared marker exists and the trimmed server ID equals
     * it; in that case the ID becomes "", so a server that still reports the removed ID does not
     * bring it back. For example, marker "123" and server value "123 " give "".
     */
    fun reconcileFfId(player: Player): Player {
        val owner = currentOwner() ?: return player
        val clearKey = scopedKey(KEY_FF_ID_CLEARED, owner)
        val clearedPrev = prefs.getString(clearKey, null) ?: return player
        if (player.freefireId?.trim() != clearedPrev) return player
        return player.copy(freefireId = "")
    }

    /**
     * Saving a confirmed ID ends any pending clear, so reconcileFfId stops blanking it.
     */
    fun saveValidatedFreeFireId(freefireId: String) {
        val owner = currentOwner() ?: return
        prefs.edit {
            putString(scopedKey(KEY_FREEFIRE_ID, owner), freefireId.trim())
            remove(scopedKey(KEY_FF_ID_CLEARED, owner))
        }
    }

    fun saveAvatarLocalPath(path: String) {
        val owner = currentOwner() ?: return
        prefs.edit { putString(scopedKey(KEY_AVATAR_PATH, owner), path) }
    }

    fun saveBankData(
        alias: String,
        cbu: String,
        bankName: String,
        holder: String,
        cuit: String
    ) {
        // Like the other scoped writers, this does nothing, without any error, while no owner is
        // stored.
        val owner = currentOwner() ?: return
        prefs.edit {
            putString(scopedKey(KEY_BANK_ALIAS, owner), alias.trim())
            putString(scopedKey(KEY_BANK_CBU, owner), cbu.trim())
            putString(scopedKey(KEY_BANK_NAME, owner), bankName.trim())
            putString(scopedKey(KEY_BANK_HOLDER, owner), holder.trim())
            putString(scopedKey(KEY_BANK_CUIT, owner), cuit.trim())
        }
    }

    /**
     * The bank name is not required; the other four fields must be non-blank for the current
     * owner.
     */
    val hasBankData: Boolean
        get() = !bankCbu.isNullOrBlank() &&
            !bankAlias.isNullOrBlank() &&
            !bankHolder.isNullOrBlank() &&
            !bankCuit.isNullOrBlank()

    /**
     * Only the token, identity fields, Google flag and unscoped leftovers are removed.
     * account_owner and all scoped keys remain, so the scoped getters keep returning the last
     * account's data after logout.
     */
    fun clearSession() {
        prefs.edit {
            remove(KEY_TOKEN)
            remove(KEY_USERNAME)
            remove(KEY_EMAIL)
            remove(KEY_PLAYER_ID)
            remove(KEY_FROM_GOOGLE)
            LEGACY_KEYS.forEach { remove(it) }
        }
        _token.value = null
    }

    /**
     * A blank stored owner is treated the same as no owner.
     */
    private fun currentOwner(): String? {
        val stored = prefs.getString(KEY_ACCOUNT_OWNER, null)
        if (!stored.isNullOrBlank()) return stored
        return null
    }

    /**
     * For example, base "bank_cbu" and owner "uid:42" give "bank_cbu_uid:42".
     */
    private fun scopedKey(base: String, owner: String): String = "${base}_${owner}"

    private fun scopedString(base: String): String? {
        val owner = currentOwner() ?: return null
        return prefs.getString(scopedKey(base, owner), null)
    }

    private fun ownerOf(email: String?, playerId: Int?, username: String?): String? {
        val id = playerId?.takeIf { it > 0 }
        if (id != null) return "uid:$id"
        val emailKey = email?.trim()?.lowercase(Locale.US).orEmpty()
        if (emailKey.isNotBlank()) return "email:$emailKey"
        val userKey = username?.trim()?.lowercase(Locale.US).orEmpty()
        if (userKey.isNotBlank()) return "user:$userKey"
        return null
    }

    /** Comprueba si `owner` corresponde al jugador por id, email o username. */
    private fun sameAccount(owner: String, player: Player?): Boolean {
        if (player == null) return false
        val fromId = ownerOf(null, player.id, null)
        if (owner == fromId) return true
        // Besides the prefixed forms, a bare lowercase email or username also counts as a match,
        // so the owner "neo" matches the username "Neo".
        val keys = mutableSetOf<String>()
        player.email?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }?.let {
            keys += "email:$it"
            keys += it
        }
        player.username?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }?.let {
            keys += "user:$it"
            keys += it
        }
        return owner in keys
    }

    /**
     * Copies each unscoped value into the owner's scoped key, then deletes the unscoped key either
     * way; the editor is applied only if at least one unscoped value was found.
     */
    private fun migrateLegacyFor(owner: String?) {
        if (owner.isNullOrBlank()) return
        val editor = prefs.edit()
        var migrated = false
        LEGACY_KEYS.forEach { base ->
            val legacy = prefs.getString(base, null) ?: return@forEach
            val scoped = scopedKey(base, owner)
            // An existing scoped value takes precedence over the unscoped one, which is then
            // discarded.
            if (!prefs.contains(scoped)) {
                editor.putString(scoped, legacy)
            }
            editor.remove(base)
            migrated = true
        }
        if (migrated) editor.apply()
    }

    /**
     * Values that already exist under the target owner take precedence; the source key is removed
     * either way, so a colliding value from the old owner is lost.
     */
    private fun moveScopedData(from: String, to: String) {
        if (from == to) return
        val editor = prefs.edit()
        var moved = false
        SCOPED_KEYS.forEach { base ->
            val oldKey = scopedKey(base, from)
            val newKey = scopedKey(base, to)
            // Every scoped value is read with getString, so all keys in SCOPED_KEYS must hold
            // strings.
            val value = prefs.getString(oldKey, null) ?: return@forEach
            if (!prefs.contains(newKey)) editor.putString(newKey, value)
            editor.remove(oldKey)
            moved = true
        }
        if (moved) editor.apply()
    }

    companion object {
        private const val PREFS_NAME = "fenrenor_session"
        private const val KEY_TOKEN = "jwt_token"
        private const val KEY_USERNAME = "username"
        private const val KEY_EMAIL = "email"
        private const val KEY_PLAYER_ID = "player_id"
        private const val KEY_FROM_GOOGLE = "from_google"
        private const val KEY_ACCOUNT_OWNER = "account_owner"

        private const val KEY_FREEFIRE_ID = "freefire_id"
        private const val KEY_FF_ID_CLEARED = "freefire_id_cleared"
        private const val KEY_AVATAR_URL = "avatar_url"
        private const val KEY_AVATAR_PATH = "avatar_local_path"
        private const val KEY_BANK_ALIAS = "bank_alias"
        private const val KEY_BANK_CBU = "bank_cbu"
        private const val KEY_BANK_NAME = "bank_name"
        private const val KEY_BANK_HOLDER = "bank_holder"
        private const val KEY_BANK_CUIT = "bank_cuit"

        /**
         * These are the keys that moveScopedData carries across an owner change; a new per-account
         * key must be listed here to follow its account.
         */
        private val SCOPED_KEYS = listOf(
            KEY_FREEFIRE_ID,
            KEY_FF_ID_CLEARED,
            KEY_AVATAR_URL,
            KEY_AVATAR_PATH,
            KEY_BANK_ALIAS,
            KEY_BANK_CBU,
            KEY_BANK_NAME,
            KEY_BANK_HOLDER,
            KEY_BANK_CUIT
        )

        /** Claves sin owner. */
        private val LEGACY_KEYS = SCOPED_KEYS
    }

    /**
     * Runs after the property initializers, so prefs is ready; with no stored owner, unscoped keys
     * stay until the next save.
     */
    init {
        val owner = currentOwner()
        migrateLegacyFor(owner)
    }
}
