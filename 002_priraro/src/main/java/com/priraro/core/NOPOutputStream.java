package com.priraro.core;

import java.io.OutputStream;

/**
 * An output stream that discards all bytes written to it.
 */
public class NOPOutputStream extends OutputStream {

  @Override
  public void write(int b) {
  }

  /**
   * Bulk writes are discarded too, without looping byte by byte.
   */
  @Override
  public void write(byte[] b, int off, int len) {
  }

  @Override
  public void close() {
  }
}
