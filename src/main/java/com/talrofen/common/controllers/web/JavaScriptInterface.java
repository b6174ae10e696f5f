package com.talrofen.common.controllers.web;

import android.content.Context;

/**
 * Holds only the context passed in; it exposes no methods of its own yet.
 */
public class JavaScriptInterface {
    //  instantiate the interface and set the context 
	  Context mContext; 
    
	  public JavaScriptInterface(Context c) 
	  {
	       mContext = c;
	  } 
}
