/*
 * Registers a few DynamicMBeans on a private MBeanServer, hands that server to
 * MBeanServerForwarder, then sends command strings through JStartupFramework.callJmxOperation and
 * checks the text replies. The beans are linked by ObjectName-array attributes: two node beans
 * point to one group, and the group points to services a and b, which "list service" follows.
 * serviceA records the operations invoked on it, so the start test can see what was called.
 */
package com.sap.bc.proj.jstartup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.bc.proj.jstartup.jmx.MBeanServerForwarder;

/** The JMX gate as the launcher calls it (JStartupFramework.callJmxOperation). */
class JmxGateTest {

  /** An MBean with fixed attributes whose operations record their calls. */
  static class Bean implements DynamicMBean {
    /**
     * Fixed at construction; setAttribute and setAttributes change nothing.
     */
    final Map<String, Object> attrs;
    final List<String> calls = new ArrayList<>();

    Bean(Map<String, Object> attrs) {
      this.attrs = attrs;
    }

    public Object getAttribute(String name) {
      return attrs.get(name);
    }

    /**
     * Only names that exist are returned. Service b therefore yields just its Name, which is why
     * its list row is "b\t".
     */
    public AttributeList getAttributes(String[] names) {
      AttributeList l = new AttributeList();
      for (String n : names) {
        if (attrs.containsKey(n)) {
          l.add(new Attribute(n, attrs.get(n)));
        }
      }
      return l;
    }

    /**
     * Every operation returns TRUE, and its name is appended to calls.
     */
    public Object invoke(String op, Object[] args, String[] sig) {
      calls.add(op);
      return Boolean.TRUE;
    }

    public void setAttribute(Attribute a) {
    }

    public AttributeList setAttributes(AttributeList l) {
      return l;
    }

    public MBeanInfo getMBeanInfo() {
      // Describes no attributes or operations.
      return new MBeanInfo(Bean.class.getName(), "", null, null, null, null);
    }
  }

  /**
   * A separate server from the platform one; the dump test expects names from both.
   */
  static final MBeanServer server = MBeanServerFactory.newMBeanServer();
  static Bean serviceA;

  static ObjectName service(String name) throws Exception {
    return new ObjectName("sap:cimclass=SAP_ITSAMJ2eeService,SAP_ITSAMJ2eeInstance.J2eeInstanceID=0,"
        + "SAP_ITSAMJ2eeService.Name=" + name);
  }

  @BeforeAll
  static void registerClusterMBeans() throws Exception {
    serviceA = new Bean(Map.of("Name", "a", "Core", true, "LocalState", 1));
    server.registerMBean(serviceA, service("a"));
    server.registerMBean(new Bean(Map.of("Name", "b")), service("b"));
    ObjectName group = new ObjectName("sap:type=group");
    server.registerMBean(new Bean(Map.of("SAP_ITSAMJ2eeInstanceJ2eeServicePartComponent",
        new ObjectName[] {service("a"), service("b")})), group);
    // Both node beans reference the same group.
    for (int node = 1; node <= 2; node++) {
      server.registerMBean(new Bean(Map.of("SAP_ITSAMJ2eeInstanceJ2eeNodeGroupComponent", new ObjectName[] {group})),
          new ObjectName("sap:cimclass=SAP_ITSAMJ2eeNode,SAP_J2EEClusterNode=\"\",node=" + node));
    }
    server.registerMBean(new Bean(Map.of("Name", "app", "StatusDescriptions", "started", "Caption", "App",
        "ElementName", "el")), new ObjectName("sap:cimclass=SAP_ITSAMJ2eeApplicationInstance,SAP_J2EEClusterNode=1"));
    MBeanServerForwarder.getInstance().setMBeanServer(server);
  }

  @Test
  void dumpListsTheMBeanNamesOneALine() {
    Set<String> expected = new TreeSet<>();
    // The dump returns one name per line. It is compared as a set, so order and repeats do not
    // matter.
    for (ObjectName n : ManagementFactory.getPlatformMBeanServer().queryNames(null, null)) {
      expected.add(n.toString());
    }
    for (ObjectName n : server.queryNames(null, null)) {
      expected.add(n.toString());
    }
    String result = JStartupFramework.callJmxOperation("dump");
    assertEquals(expected, new TreeSet<>(Arrays.asList(result.split("\n"))));
  }

  @Test
  void listServiceFollowsEveryNodeToItsServices() {
    String result = JStartupFramework.callJmxOperation("list service");
    List<String> lines = Arrays.asList(result.split("\n"));
    // The header is '#'-separated and rows are tab-separated. Service a's row carries its three
    // attributes and b's row only its name; both end with a tab.
    assertEquals("Name#Core#LocalState#GlobalState#Caption#Vendor#Description#ID", lines.get(0));
    assertTrue(lines.contains("a\ttrue\t1\t"), result);
    assertTrue(lines.contains("b\t"), result);
  }

  @Test
  void listApplicationGivesItsAttributes() {
    String result = JStartupFramework.callJmxOperation("list application");
    // The app bean has all four attributes, and the row ends with a tab for the ID column.
    assertEquals("Name#StatusDescriptions#Caption#ElementName#ID\napp\tstarted\tApp\tel\t\n", result);
  }

  @Test
  void startInvokesEachNamedService() {
    // Service a exists, so Start is invoked and reports true. Service c is not registered and
    // reports 0, keeping the space after the comma in front of its name.
    assertEquals("a\ttrue\n c\t0\n", JStartupFramework.callJmxOperation("start service a, c"));
    assertEquals(List.of("Start"), serviceA.calls);
    // An unknown command gives the error text instead of throwing.
    assertEquals("*** ERROR: executing operation bogus failed!", JStartupFramework.callJmxOperation("bogus"));
  }

  @Test
  void theCallingThreadIsASystemThreadOnlyDuringTheOperation() {
    List<Boolean> flags = new ArrayList<>();
    // Records each setSystem flag, and isSystem returns the latest one.
    JStartupFramework.registerThreadManagerCallback(new ThreadManagerCallback() {
      public void setSystem(boolean onOff) {
        flags.add(onOff);
      }

      public boolean isSystem() {
        return flags.get(flags.size() - 1);
      }
    });
    JStartupFramework.callJmxOperation("list service");
    JStartupFramework.callJmxOperation("bogus");
    // Each of the two calls, including the failing one, turns the flag on and then off.
    assertEquals(List.of(true, false, true, false), flags);
  }
}
