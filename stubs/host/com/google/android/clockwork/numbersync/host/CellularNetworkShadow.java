/*
 * Stand-in for the watch's cellular radio under Robolectric, where Network.openConnection cannot
 * connect: a Network handed to the app's cellular request opens its connections directly from this
 * machine. Registered for the tests and the start in src/test/resources/robolectric.properties.
 */
package com.google.android.clockwork.numbersync.host;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class CellularNetworkShadow extends ShadowNetwork {
  @Implementation
  protected URLConnection openConnection(URL url) throws IOException {
    return url.openConnection();
  }
}
