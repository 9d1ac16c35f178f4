/*
 * Gives every screen its preferences and a writable database in onCreate, so subclasses call
 * super.onCreate before touching appSettings or db. Each activity gets its database through a new
 * helper of its own.
 */
package com.telvonor.horsepal1;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: the "HorsePal" preferences and the app's database, opened for writing through
 * u00_sql_helper (which copies the shipped database on first use and upgrades it).
 */
public class u10_base_activity extends AppCompatActivity {

    SharedPreferences appSettings;
    SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appSettings = getSharedPreferences("HorsePal", MODE_PRIVATE);
        db = new u00_sql_helper(this, "HorsePal.sqlite", 1).getWritableDatabase();
    }
}
