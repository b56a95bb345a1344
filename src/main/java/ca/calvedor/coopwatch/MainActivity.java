package ca.calvedor.coopwatch;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// Coop Watch — register the coop capture plugin BEFORE bridge init.
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before super.onCreate builds the bridge, otherwise the web
        // side can't find CoopMic.
        registerPlugin(CoopMicPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
