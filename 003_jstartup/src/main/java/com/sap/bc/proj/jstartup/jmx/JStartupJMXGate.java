/*
 * Final subclass of JMXGate that adds no members of its own.
 */
package com.sap.bc.proj.jstartup.jmx;

public final class JStartupJMXGate extends JMXGate {
}
