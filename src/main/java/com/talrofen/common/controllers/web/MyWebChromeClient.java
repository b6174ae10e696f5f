/*
 * Adds nothing of its own; it behaves exactly as AmazonWebChromeClient.
 */
package com.talrofen.common.controllers.web;

import com.amazon.android.webkit.AmazonWebChromeClient;

public class MyWebChromeClient extends AmazonWebChromeClient {
}
