/*
 * Forwards straight to HomeActivity: onCreate starts it and finishes itself at once, so this
 * activity never stays on the back stack.
 */
package com.bd.rstun.presentation

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bd.rstun.presentation.home.HomeActivity

/** Entry after a resources switch: opens HomeActivity afresh. */
class StartingActivity : AppCompatActivity() {
    override fun onCreate(sis: Bundle?) {
        super.onCreate(sis)
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }
}
