package com.priraro.utils;

import com.priraro.common.SimpleReferenceWriteable;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * This class reads in class files to determine the version of the Java compiler that was used to build the class.
 * 
 */
public class ClassVersionChecker {
  /**
   * Applies checkClassVersion() to the given files and prints out the result to System.out.
   * @param args The file names of the Java class files to read. 
   * @throws IOException 
   */
  public static void main(String[] args) throws IOException {
    final SimpleReferenceWriteable<Integer> major = new SimpleReferenceWriteable<>();
    final SimpleReferenceWriteable<Integer> minor = new SimpleReferenceWriteable<>();
    for (int i = 0; i < args.length; ++i) {
      // The same holders are reused for every file; checkClassVersion resets them each time.
      final boolean valid = checkClassVersion(args[i], major, minor);
      if (valid) {
        System.out.println(args[i] + ":" + major.get() + "." + minor.get());
      } else {
        System.out.println(args[i] + " is not a valid java class file.");
      }
    }
  }
  
  /**
   * Determines the version of a given Java class.
   * @param filename The file to read. 
   * @param major Returns as an Integer the major version of the compiler that built the class. Set to null if the class file could not be read.
   * @param minor Returns as an Integer the minor version the compiler that built the class. Set to null if the class file could not be read.
   * @return true if the file is a readable java class file and the fields were set.
   * @throws IOException
   */
  public static boolean checkClassVersion(final String filename, final SimpleReferenceWriteable<Integer> major, final SimpleReferenceWriteable<Integer> minor) throws IOException {
    InputStream in = new FileInputStream(filename);
    try {
      return checkClassVersion(in, major, minor);
    } finally {
      in.close();
    }
  }
  /**
   * Determines the version of a given Java class.
   * @param url The URL to read. 
   * @param major Returns as an Integer the major version of the compiler that built the class. Set to null if the class file could not be read.
   * @param minor Returns as an Integer the minor version the compiler that built the class. Set to null if the class file could not be read.
   * @return true if the file is a readable java class file and the fields were set.
   * @throws IOException
   */
  public static boolean checkClassVersion(final URL url, final SimpleReferenceWriteable<Integer> major, final SimpleReferenceWriteable<Integer> minor) throws IOException {
    InputStream in = url.openStream();
    try {
      return checkClassVersion(in, major, minor);
    } finally {
      in.close();
    }
  }
  
  /**
   * Determines the version of a given Java class.
   * @param in The input stream reader that is used to read the class file. This method will close the input stream automatically. 
   * @param major Returns as an Integer the major version of the compiler that built the class. Set to null if the class file could not be read.
   * @param minor Returns as an Integer the minor version the compiler that built the class. Set to null if the class file could not be read.
   * @return true if the file is a readable java class file and the fields were set.
   * @throws IOException
   */
  public static boolean checkClassVersion(final InputStream in, final SimpleReferenceWriteable<Integer> major, final SimpleReferenceWriteable<Integer> minor) throws IOException {
    // The holders are cleared first, so a magic mismatch or read failure leaves null in them
    // rather than an earlier result.
    if (null != major) {
      major.set(null);
    }
    if (null != minor) {
      minor.set(null);
    }
    
    DataInputStream is = new DataInputStream(in);
    try {
      final int magic = is.readInt();
      if (0xCAFEBABE != magic) {
        return false;
      }
      // In the class file header the minor version comes before the major version. A file shorter
      // than 8 bytes throws EOFException rather than returning false.
      final int min = is.readUnsignedShort();
      final int maj = is.readUnsignedShort();
      
      if (null != minor) {
        minor.set(convertMinor(maj, min));
      }
      if (null != major) {
        major.set(convertMajor(maj, min));
      }
    } finally {
      // This closes the caller's stream on both success and failure. The file and URL overloads
      // close it again in their own finally blocks.
      in.close();
    }
    return true;
  }
  
  // Class file major versions 45 through 53 are reported as Java 1.x.
  @SuppressWarnings("boolean")
  static Integer convertMajor(int major, int minor) {
    // Below 45 both holders end up null, yet checkClassVersion still returns true.
    if (major < 45) {
      return null;
    } else if (major > 53) {
      // Later class file versions are reported by their release number, e.g. 54 as Java 10.0.
      return major - 44;
    } else {
      return 1;
    }
  }
  
  @SuppressWarnings("boolean")
  static Integer convertMinor(int major, int minor) {
    if (major < 45) {
      return null;
    } else if (major > 53) {
      return 0;
    } else {
      if (45 == major) {
        return 1;
      } else {
        // For example, 46 gives 1.2, 50 gives 1.6, 52 gives 1.8 and 53 gives 1.9.
        return major - 45 + 1;
      }
    }
  }
}
