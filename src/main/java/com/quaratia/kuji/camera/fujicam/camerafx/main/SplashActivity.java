/*
 * Launch screen that, when started with extras, stores a message built from the "url", "text",
 * "title", "version" and "purchase" strings through AppSettings, then always opens MainActivity
 * and finishes itself.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            Log.d("SplashActivity", "getExtras not empty");

            // AppSettings is initialised here, before saveMessage, and only when extras exist.
            AppSettings.init(getApplicationContext());
            String url = extras.getString("url");
            String text = extras.getString("text");
            String title = extras.getString("title");
            String versionText = extras.getString("version");
            String purchase = extras.getString("purchase");
            Integer version = null;

            // A missing or non-numeric version leaves version null: "3" gives 3, while "v3" gives
            // null and no message is saved.
            try {
                version = Integer.valueOf(versionText);
            } catch (NumberFormatException ignored){}

            // text, title and a numeric version are required; url and purchase may be null.
            if (text != null && title != null && versionText != null && version != null)
                AppSettings.saveMessage(url, text, title, version, purchase);
        }

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }
}
