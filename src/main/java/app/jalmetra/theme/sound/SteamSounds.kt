package app.jalmetra.theme.sound

import app.jalmetra.theme.ThemeZip
import java.io.File
import kotlin.random.Random

object SteamSounds {
    /** Every Steam UI effect, the vocabulary of a musical/effects pack. */
    val ALL: List<String> = listOf(
        "bumper_end.wav",
        "confirmation_negative.wav",
        "confirmation_positive.wav",
        "deck_ui_achievement_toast.wav",
        "deck_ui_bumper_end_02.wav",
        "deck_ui_default_activation.wav",
        "deck_ui_hide_modal.wav",
        "deck_ui_into_game_detail.wav",
        "deck_ui_launch_game.wav",
        "deck_ui_message_toast.wav",
        "deck_ui_misc_01.wav",
        "deck_ui_misc_08.wav",
        "deck_ui_misc_10.wav",
        "deck_ui_navigation.wav",
        "deck_ui_out_of_game_detail.wav",
        "deck_ui_show_modal.wav",
        "deck_ui_side_menu_fly_in.wav",
        "deck_ui_side_menu_fly_out.wav",
        "deck_ui_slider_down.wav",
        "deck_ui_slider_up.wav",
        "deck_ui_switch_toggle_off.wav",
        "deck_ui_switch_toggle_on.wav",
        "deck_ui_tab_transition_01.wav",
        "deck_ui_tile_scroll.wav",
        "deck_ui_toast.wav",
        "deck_ui_typing.wav",
        "deck_ui_volume.wav",
        "pop_sound.wav",
        "steam_at_mention.m4a",
        "steam_chatroom_notification.m4a",
        "ui_steam_message_old_smooth.m4a",
        "ui_steam_smoother_friend_join.m4a",
        "ui_steam_smoother_friend_online.m4a",
    )

    /**
     * Music keys, resolved through the manifest mappings or directly in the pack directory.
     */
    const val MENU_MUSIC: String = "menu_music.mp3"
    const val INTRO_MUSIC: String = "intro_music.mp3"

    /** Default minimum gap between navigation effects. */
    const val NAVIGATE_MIN_GAP_MS: Long = 35L

    /**
     * Playback is allowed if nothing has played yet (0 or less), or the gap is outside 0 until
     * minGapMs. A negative gap also counts as allowed. Example with last 1000 and gap 35: now 1020
     * is blocked, and now 1035 is allowed.
     */
    fun navigateAllowed(lastPlayedMs: Long, nowMs: Long, minGapMs: Long = NAVIGATE_MIN_GAP_MS): Boolean {
        return lastPlayedMs <= 0L || (nowMs - lastPlayedMs !in 0L..<minGapMs)
    }

    /** File extensions the manifest is allowed to pull in. Anything else is ignored. */
    val AUDIO_EXTENSIONS: Set<String> = setOf("wav", "mp3", "ogg", "m4a", "flac")

    /**
     * Names are tried in order, and a later name is used only when the earlier ones resolve to
     * nothing. SLIDER and SLIDER_DOWN use the same two files in opposite order.
     */
    val TABLE: Map<UiSound, List<String>> = mapOf(
        UiSound.NAVIGATE to listOf("deck_ui_misc_10.wav", "deck_ui_navigation.wav"),
        UiSound.SELECT to listOf("deck_ui_default_activation.wav", "confirmation_positive.wav"),
        UiSound.BACK to listOf("confirmation_negative.wav", "deck_ui_out_of_game_detail.wav"),
        UiSound.TAB to listOf("deck_ui_tab_transition_01.wav"),
        UiSound.MENU_OPEN to listOf("deck_ui_side_menu_fly_in.wav"),
        UiSound.MENU_CLOSE to listOf("deck_ui_side_menu_fly_out.wav"),
        UiSound.DIALOG_OPEN to listOf("deck_ui_show_modal.wav"),
        UiSound.DIALOG_CLOSE to listOf("deck_ui_hide_modal.wav"),
        UiSound.TOGGLE_ON to listOf("deck_ui_switch_toggle_on.wav"),
        UiSound.TOGGLE_OFF to listOf("deck_ui_switch_toggle_off.wav"),
        UiSound.SLIDER to listOf("deck_ui_slider_up.wav", "deck_ui_slider_down.wav"),
        UiSound.SLIDER_DOWN to listOf("deck_ui_slider_down.wav", "deck_ui_slider_up.wav"),
        UiSound.TYPE to listOf("deck_ui_typing.wav"),
        UiSound.PAGE_IN to listOf("deck_ui_into_game_detail.wav"),
        UiSound.PAGE_OUT to listOf("deck_ui_out_of_game_detail.wav"),
        UiSound.LAUNCH to listOf("deck_ui_launch_game.wav"),
        UiSound.ERROR to listOf("deck_ui_bumper_end_02.wav", "bumper_end.wav"),
        UiSound.NOTIFY to listOf("deck_ui_toast.wav", "deck_ui_message_toast.wav"),
    )

    /** Resolve [steamName] inside [dir]: manifest -> mapping, then the file itself. */
    fun candidates(dir: File, manifest: SoundPackManifest, steamName: String): List<File> {
        // An ignore entry wins over both the mapping and the file of that name.
        if (steamName in manifest.ignore) return emptyList()
        // Mapped files that don't resolve are dropped. If none remain, the file named steamName
        // itself is tried.
        val mapped = manifest.mappings[steamName]?.mapNotNull { packFile(dir, it) }
            ?.takeIf { it.isNotEmpty() }
        if (mapped != null) return mapped
        return listOfNotNull(packFile(dir, steamName))
    }

    /** The candidate files to play for a UI [sound], honouring the manifest. */
    fun candidates(dir: File, manifest: SoundPackManifest, sound: UiSound): List<File> {
        // A sound missing from TABLE resolves to nothing. The first name with any match is
        // returned alone and is not merged with later names.
        val baseNames = TABLE[sound].orEmpty()
        for (steamName in baseNames) {
            val found = candidates(dir, manifest, steamName)
            if (found.isNotEmpty()) return found
        }
        return emptyList()
    }

    /**
     * Returns null for an empty list, otherwise a uniformly random element.
     */
    fun <T> pick(options: List<T>, random: Random = Random.Default): T? =
        if (options.isEmpty()) null else options[random.nextInt(options.size)]

    fun menuMusic(
        dir: File,
        manifest: SoundPackManifest,
        random: Random = Random.Default,
    ): File? = pick(musicCandidates(dir, manifest, MENU_MUSIC), random)

    fun introMusic(
        dir: File,
        manifest: SoundPackManifest,
        random: Random = Random.Default,
    ): File? = pick(musicCandidates(dir, manifest, INTRO_MUSIC), random)

    /**
     * Unlike UI sounds, music keys skip the manifest's ignore list.
     */
    private fun musicCandidates(dir: File, manifest: SoundPackManifest, key: String): List<File> {
        val mapped = manifest.mappings[key]?.mapNotNull { packFile(dir, it) }?.takeIf { it.isNotEmpty() }
        return mapped ?: listOfNotNull(packFile(dir, key))
    }

    /**
     * For a music pack, the number of music tracks found; otherwise the number of UI sounds
     * that resolve to at least one file in this directory.
     */
    fun soundCount(dir: File, manifest: SoundPackManifest): Int =
        if (manifest.music) {
            // Gives 0 to 2. A pick is non-null exactly when its candidates are non-empty, so
            // randomness can't change the count.
            listOfNotNull(menuMusic(dir, manifest), introMusic(dir, manifest)).size
        } else {
            // Counts UiSound entries that resolve, not audio files.
            UiSound.entries.count { candidates(dir, manifest, it).isNotEmpty() }
        }

    /**
     * Resolve [rel] inside [dir], canonicalizing to be sure aliasing or escaping is not possible.
     * Returns null for traversal attempts AND non-audio files.
     */
    fun packFile(dir: File, rel: String): File? {
        val clean = ThemeZip.safeEntryPath(rel) ?: return null
        // A name without a dot gets an empty extension and is rejected. Case is ignored, so
        // "A.WAV" passes.
        val ext = clean.substringAfterLast('.', "").lowercase()
        if (ext !in AUDIO_EXTENSIONS) return null

        val base = dir.canonicalFile
        val file = File(base, clean).takeIf { it.isFile }
            ?: findIgnoringCase(base, clean.split('/'))
            ?: return null

        // Canonicalizing follows symlinks. Adding the separator stops a sibling such as "pack2"
        // from matching base "pack", and it also excludes base itself.
        val canon = file.canonicalFile
        return canon.takeIf { it.isFile && canon.path.startsWith(base.path + File.separator) }
    }

    /**
     * Case-insensitive lookup, used ONLY as a fallback when the exact path is missing.
     */
    private fun findIgnoringCase(base: File, parts: List<String>): File? {
        // Non-directories list as null, so the walk ends there. If several names differ only by
        // case, the first in listing order is taken.
        var cur = base
        for ((i, part) in parts.withIndex()) {
            val next = cur.listFiles()?.firstOrNull { it.name.equals(part, ignoreCase = true) }
                ?: return null
            // The final part may still be a directory. The isFile check in packFile rejects it.
            if (i < parts.lastIndex && !next.isDirectory) return null
            cur = next
        }
        return cur
    }
}
