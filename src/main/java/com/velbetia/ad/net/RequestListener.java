/*
 * Receives a request's result: response text, an I/O failure, or another error.
 */
package com.velbetia.ad.net;

import java.io.IOException;

public interface RequestListener {
     
    public void onComplete(String response);
    
    public void onIOException(IOException e);
    
    public void onError(Exception e);

}
