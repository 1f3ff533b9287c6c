/*
 * Registers the speech plugin, then starts the Capacitor bridge activity, which the plugin must
 * precede.
 */
package app.talsabex.offline;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(TalsabexSpeechPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
