package com.sap.bc.proj.jstartup.jmx;

/**
 * The text result of a JMX operation, handed back to the launcher. Lines end with "\n".
 */
public class JMXOperationResult {
  private final StringBuilder text = new StringBuilder();

  public JMXOperationResult() {
  }

  public void print(String s) {
    text.append(s);
  }

  public void print(char c) {
    text.append(c);
  }

  public void println() {
    text.append('\n');
  }

  public void println(String s) {
    text.append(s).append('\n');
  }

  public String toString() {
    return text.toString();
  }
}
