/*
 * Opens a file through the Generic Connection Framework and creates it. Failures are swallowed, so
 * callers receive a null stream instead of an exception and must handle null.
 */
package com.ixbemex.mobileaccessor.j2me.full;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class OutputFile
{
    private FileConnection connection = null;
    
    public OutputFile(String path)
    {
        // If open succeeds but create throws, for example because the file already exists, the
        // connection is still kept, and openStream may still succeed on the existing file.
        try {
            this.connection = (FileConnection) Connector.open(path);
            this.connection.create();
        } catch (IOException ex) {
        }
    }
    
    /**
     * Returns null when the constructor could not open a connection or when the stream cannot be
     * opened.
     */
    public final OutputStream openStream()
    {
        OutputStream stream = null;
        
        if (this.connection != null) {
            try {
                stream = this.connection.openOutputStream();
            } catch (IOException ex) {
            }
        }
        return stream;
    }
    
    public final void close()
    {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException ex) {
            }
        }
    }
}
