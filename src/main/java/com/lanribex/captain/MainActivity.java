package com.lanribex.captain;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Main app activity. Registers the custom {@link PermsPlugin} before the
 * bridge is created.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate builds the bridge.
    this.registerPlugin(PermsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
