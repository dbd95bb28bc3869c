package com.garrivio.keyboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.garrivio.keyboard.listeners.OnActionRequestListener;

/**
 * Hosts the controls bar above the keyboard, and the settings over the keyboard, and does what
 * the fragments request.
 */
public class MainActivity extends AppCompatActivity implements OnActionRequestListener,
        PianoView.OnKeyListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private ControlsFragment controls;
    private PianoView piano;
    private ScrollerView scroller;
    private boolean analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        analytics = preferences.getBoolean("pref_analytics", false);
        piano = findViewById(R.id.piano);
        piano.setOnKeyListener(this);
        FragmentManager fragments = getSupportFragmentManager();
        controls = (ControlsFragment) fragments.findFragmentById(R.id.controls);
        if (controls == null) {
            controls = ControlsFragment.newInstance();
            fragments.beginTransaction().add(R.id.controls, controls).commit();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActionRequest(String sender, Object data, int requestCode) {
        switch (requestCode) {
            case 0:
                if (analytics) {
                    Pair<String, String> report = (Pair<String, String>) data;
                    Log.w(TAG, report.first + ": " + report.second);
                }
                break;
            case 2:
                scroller = (ScrollerView) data;
                piano.setScroller(scroller);
                break;
            case 3:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.settings, SettingsFragment.newInstance())
                        .addToBackStack(null).commit();
                break;
            case 15:
                // Posted: the changed setting is stored after its listener returns.
                piano.post(piano::loadSettings);
                break;
            case 16:
                scroller.setScrollAmount((Integer) data);
                break;
            case 17:
                analytics = (Boolean) data;
                break;
            default:
                break;
        }
    }

    @Override
    public void onKey(int note, boolean pressed) {
        piano.setNote(note, pressed);
    }
}
