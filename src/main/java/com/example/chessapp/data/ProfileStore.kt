package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import com.example.chessapp.ai.AiDifficulty
import java.util.UUID
import kotlin.math.pow
import kotlin.math.roundToInt

/** The local user's identity and rating. */
data class Profile(
    val userId: String,
    val name: String,
    val avatarBase64: String?,
    val backgroundBase64: String?,
    val elo: Int,
    val levelChosen: Boolean
)

/** The local profile, kept in SharedPreferences "profile". */
object ProfileStore {
    private const val DEFAULT_NAME = "Игрок"
    const val DEFAULT_ELO = 1200
    private const val K_FACTOR = 32

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("profile", Context.MODE_PRIVATE)
    }

    fun get(): Profile = Profile(
        userId = userId(),
        name = prefs.getString("name", null) ?: DEFAULT_NAME,
        avatarBase64 = prefs.getString("avatar", null),
        backgroundBase64 = prefs.getString("background", null),
        elo = prefs.getInt("elo", DEFAULT_ELO),
        levelChosen = prefs.getBoolean("levelChosen", false)
    )

    /** Created on first use and kept for the life of the installation. */
    fun userId(): String = prefs.getString("userId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("userId", it).apply() }

    fun setName(name: String) = prefs.edit().putString("name", name).apply()

    fun setAvatar(b64: String?) = prefs.edit().putString("avatar", b64).apply()

    fun resetAvatarToDefault() = setAvatar(null)

    fun setBackground(b64: String?) = prefs.edit().putString("background", b64).apply()

    fun setStartingElo(elo: Int) = prefs.edit().putInt("elo", elo).putBoolean("levelChosen", true).apply()

    /** Applies a game result (score 1 win, 0.5 draw, 0 loss) with the Elo formula; returns the new rating. */
    fun applyEloDelta(opponentElo: Int, score: Double): Int {
        val elo = prefs.getInt("elo", DEFAULT_ELO)
        val expected = 1.0 / (1.0 + 10.0.pow((opponentElo - elo) / 400.0))
        val newElo = (elo + K_FACTOR * (score - expected)).roundToInt()
        prefs.edit().putInt("elo", newElo).apply()
        return newElo
    }

    /** The rating an AI level counts as when a game against it is rated. */
    fun aiNominalElo(difficulty: AiDifficulty): Int = when (difficulty) {
        AiDifficulty.EASY -> 800
        AiDifficulty.MEDIUM -> 1200
        AiDifficulty.HARD -> 1600
        AiDifficulty.EXPERT -> 2000
    }
}
