/*
 * Shows the loading layout and, after 2000 ms on the main looper, opens HomeActivity in a cleared
 * new task and finishes itself. Because the task is cleared, Back from HomeActivity cannot return
 * to this screen.
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

class LoadingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        Handler(Looper.myLooper()!!).postDelayed({
            val intent = Intent(this@LoadingActivity, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }, 2000)
    }
}
