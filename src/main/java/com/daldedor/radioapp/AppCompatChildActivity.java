package com.daldedor.radioapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen opened from the launcher with the station under "com.daldedor.radioapp.currentStation".
 */
public class AppCompatChildActivity extends AppCompatActivity {

    protected Station objCurrentStation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadFromBundle();
    }

    /**
     * Reads the launching intent's extras. Screens with extras of their own add them here.
     */
    protected void loadFromBundle() {
        Bundle objBundle = getIntent().getExtras();
        if (objBundle != null) {
            objBundle.setClassLoader(Station.class.getClassLoader());
            objCurrentStation = objBundle.getParcelable("com.daldedor.radioapp.currentStation");
        }
    }

    protected void setupActivity(int intTitleResource) {
        setTitle(intTitleResource);
    }
}
