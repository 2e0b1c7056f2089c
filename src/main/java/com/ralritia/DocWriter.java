package com.ralritia;

import java.io.OutputStream;

/**
   Implement this interface to provide an alternate document write method.
*/
public interface DocWriter {
  /**
     Writes the provided document to the output stream.

     @param doc XDoc instance to write
     @param fos output stream
  */
  public void write(XDoc doc, OutputStream fos) throws Exception;
}
