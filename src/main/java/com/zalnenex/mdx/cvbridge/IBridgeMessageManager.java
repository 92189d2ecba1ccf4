/*
 * Receives bridge messages by ID with tokens, severity and optional cause; returns or clears them.
 */
package com.zalnenex.mdx.cvbridge;

import java.util.ArrayList;

public interface IBridgeMessageManager 
{
   public void logMessage( String messageID, Object[] tokens, int severity, Throwable e );
   public ArrayList getMessages();
   public void clearMessages();
}
