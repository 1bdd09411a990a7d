/*
 * Overlay menu for picking the CPU list's sort order. Tapping the background closes it. Each of
 * the three items stores a code under "cpu_sort_type" in Prefs (menu_cpu 0, menu_pid 1,
 * menu_memory 2) and then closes the menu.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.os.Bundle;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;

public class CpuMenuActivity extends LocaleBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpu_menu);
        initListeners();
    }

    private void initListeners() {
        findViewById(R.id.rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.menu_cpu).setOnClickListener(this);
        findViewById(R.id.menu_pid).setOnClickListener(this);
        findViewById(R.id.menu_memory).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The preference is written before finish, and any unmatched id just closes the menu
        // without changing the stored value.
        switch (v.getId()) {
            case R.id.menu_pid:
                Prefs.setInt("cpu_sort_type", 1);
                break;
            case R.id.menu_cpu:
                Prefs.setInt("cpu_sort_type", 0);
                break;
            case R.id.menu_memory:
                Prefs.setInt("cpu_sort_type", 2);
                break;
        }
        finish();
    }
}
