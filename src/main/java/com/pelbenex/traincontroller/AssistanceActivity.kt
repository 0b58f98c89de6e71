/*
 * Shows the assistance screen: two text views get clickable links, and the send button turns the
 * typed comment into a mail intent offered through a chooser. Empty comments send nothing. A toast
 * reports when no app can take the intent. HelpActivity is another name for the same class.
 */
package com.pelbenex.traincontroller

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

class AssistanceActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assistance)
        val t1: TextView = findViewById(R.id.text_one)
        // Without LinkMovementMethod, links in the text are drawn but do not respond to taps.
        t1.setMovementMethod(LinkMovementMethod.getInstance())
        val t2: TextView = findViewById(R.id.text_two)
        t2.setMovementMethod(LinkMovementMethod.getInstance())

        val button = findViewById<Button>(R.id.button_send)
        button.setOnClickListener {
            // The field is looked up on every click, so the text is read at the moment of sending.
            val editText = findViewById<EditText>(R.id.edit_comment)
            val text = editText.getText()
            if (text.length > 0) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.setType("message/rfc822")
                // EXTRA_EMAIL expects an array of strings, so the recipient string is split on
                // spaces into one.
                intent.putExtra(Intent.EXTRA_EMAIL,   "feedback@company.example".split(" ").toTypedArray())
                intent.putExtra(Intent.EXTRA_SUBJECT, "Suggestion [from app]")
                intent.putExtra(Intent.EXTRA_TEXT,    text)
                try {
                    // the user can choose the email client
                    startActivity(Intent.createChooser(intent, "Send mail"))

                } catch (ex: ActivityNotFoundException)
                {
                    // Reached when no installed activity can handle the chooser intent.
                    Toast.makeText(this@AssistanceActivity, "There are no email clients installed", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

/**
 * The help screen of the "ezapp" flavour is the assistance screen the other flavours open.
 */
typealias HelpActivity = AssistanceActivity
