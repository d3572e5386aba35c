/*
 * Starts the Capacitor bridge activity and registers the gate timer plugin before the bridge is
 * created, so the JavaScript side can call it.
 */
package de.evlarel.korritor;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import de.evlarel.korritor.gatetimer.GateTimerPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Eigenes Plugin VOR super.onCreate() registrieren.
        registerPlugin(GateTimerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
