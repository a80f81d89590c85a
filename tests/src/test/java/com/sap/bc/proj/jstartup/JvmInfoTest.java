/*
 * Runs JvmInfo.main with an id built from the pid, then reads JvmInfo_<id>.txt from the working
 * directory and checks some lines against system properties; the file is deleted in finally.
 */
package com.sap.bc.proj.jstartup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class JvmInfoTest {

  @Test
  void writesTheRunningJvmsValues() throws Exception {
    String id = "t" + ProcessHandle.current().pid();
    Path file = Path.of("JvmInfo_" + id + ".txt");
    try {
      JvmInfo.main(new String[] {id});
      List<String> lines = Files.readAllLines(file);
      assertEquals("name = " + System.getProperty("java.vm.name"), lines.get(0));
      assertEquals("vmVersion = " + System.getProperty("java.vm.version"), lines.get(2));
      // No native version is available in this setup, so the line reads -1.
      assertEquals("sapversion = -1", lines.get(3));
      assertEquals("version = " + System.getProperty("java.version"), lines.get(5));
      assertTrue(lines.get(6).startsWith("libPath = "));
    } finally {
      Files.deleteIfExists(file);
    }
  }
}
