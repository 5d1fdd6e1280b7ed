package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SplashActivity extends android.support.v7.app.c {
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            Log.d("SplashActivity", "getExtras not empty");

            AppSettings.a(getApplicationContext());
            String url = extras.getString("url");
            String text = extras.getString("text");
            String title = extras.getString("title");
            String versionText = extras.getString("version");
            String purchase = extras.getString("purchase");
            Integer version = null;

            try {
                version = Integer.valueOf(versionText);
            } catch (NumberFormatException ignored){}

            if (text != null && title != null && versionText != null && version != null)
                AppSettings.a(url, text, title, version, purchase);
        }

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }
}
