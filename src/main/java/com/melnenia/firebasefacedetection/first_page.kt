/*
 * Opening screen whose only behaviour is a button that starts the Home activity; it keeps no
 * state, and because it does not finish itself it stays below Home on the back stack.
 */
package com.melnenia.firebasefacedetection

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button

class first_page : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_page)

        onClickNextButton()
    }

    fun onClickNextButton()
    {
        val next_button  = findViewById<Button>(R.id.next_button)
        next_button.setOnClickListener(View.OnClickListener {
            val intent = Intent(this@first_page,Home::class.java)
            startActivity(intent)
        })
    }

}
