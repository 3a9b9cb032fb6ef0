/*
 * Runs ClassVersionChecker.main with System.out redirected to a buffer and compares the captured
 * text. For each path given, in argument order, the output has one line: the path followed by ":"
 * and the Java release for a class file, or a rejection line for anything else. The second test
 * writes only the eight-byte class header, which is enough for the checker to report a release.
 */
package com.priraro.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class ClassVersionCheckerTest {

  @Test
  public void mainPrintsTheVersionOfAClassFileAndRejectsOtherFiles() throws Exception {
    // This test's own compiled class is expected to report 1.8, so the assertion below holds only
    // when the tests are compiled for Java 8.
    String classFile = new File(ClassVersionCheckerTest.class.getResource("ClassVersionCheckerTest.class").toURI()).getPath();
    File text = File.createTempFile("not-a-class", ".txt");
    text.deleteOnExit();
    Files.write(text.toPath(), "hello".getBytes("UTF-8"));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // Autoflush and UTF-8 make every printed line reach the buffer, encoded the same way it is
    // decoded afterwards.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      ClassVersionChecker.main(new String[] {classFile, text.getPath()});
    } finally {
      System.setOut(old);
    }
    String nl = System.lineSeparator();
    // Each line ends with the platform separator, and the non-class file gives a message rather
    // than an exception.
    assertEquals(classFile + ":1.8" + nl + text.getPath() + " is not a valid java class file." + nl, out.toString("UTF-8"));
  }

  @Test
  public void mainPrintsTheReleaseOfALaterClassFile() throws Exception {
    File java17 = File.createTempFile("Java17", ".class");
    java17.deleteOnExit();
    // The header is the class-file magic, minor version 0 and major version 61, which the checker
    // must print as release 17.0.
    Files.write(java17.toPath(), new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 61});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      ClassVersionChecker.main(new String[] {java17.getPath()});
    } finally {
      System.setOut(old);
    }
    assertEquals(java17.getPath() + ":17.0" + System.lineSeparator(), out.toString("UTF-8"));
  }
}
