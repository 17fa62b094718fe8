/*
 * Stand-in for the Five SDK's configuration, as far as AdNetworkSetting sets it: the test flag.
 */
package com.five_corp.ad;

public class FiveAdConfig {
    public boolean isTest;
}
