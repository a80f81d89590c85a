package com.sap.bc.proj.jstartup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class JmxGateTest {

  @Test
  void dumpListsThePlatformMBeanNamesOneALine() {
    Set<String> expected = new TreeSet<>();
    for (ObjectName n : ManagementFactory.getPlatformMBeanServer().queryNames(null, null)) {
      expected.add(n.toString());
    }
    String result = JStartupFramework.callJmxOperation("dump");
    assertEquals(expected, new TreeSet<>(Arrays.asList(result.split("\n"))));
  }
}
