/*
 * Holds the SDK version string that EbzAdServerClient sends as sdkVersion.
 */
package com.belvabex.sdk.adserver;

public final class EbzConstants {

    /*
    * Current SDK version.
    * */
    public static final String BELVABEX_SDK_VERSION = "1.1.1";
}
