package com.example.chessapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.stats.Stats

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize the central sound manager
        SoundManager.init(this)
        //Initialize the stats manager for game tracking
        Stats.init(this)
        // Initialize the game save store so saved games persist
        GameSaveStore.init(this)
        // Initialize the user identity profile
        ProfileStore.init(this)
        // Initialize the friends store
        FriendsStore.init(this)
        setContent {
            StrategiX()
        }
    }

    override fun onResume() {
        super.onResume()
        // Sound follows the activity lifecycle, resuming here and pausing in onPause.
        SoundManager.onAppResumed()
    }

    override fun onPause() {
        super.onPause()
        SoundManager.onAppPaused()
    }
}
