/*
 * Lists services, applications, libraries or interfaces as text rows, one per MBean, after a
 * header of the attribute names joined by # and ending in ID. Rows from the platform MBean server
 * come first, as tab-separated values ending in the ObjectName, and rows from the forwarder follow
 * with values only. Query patterns come from ComponentOperation.buildQuery; for services the
 * forwarder's MBeans are reached by walking from node MBeans through their group component to its
 * service parts. An unknown target yields neither header nor rows.
 */
package com.sap.bc.proj.jstartup.jmx;

import com.sap.bc.proj.jstartup.JStartupFramework;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Purpose   : Provide different list operation for cluster 
 *             element, libraries and interface.
 * Basically a list operation will reduce to a query over all existing
 * java mbeans (registered in a mbean-server) retrieving attribute 
 * values for some class (or a type in JavaEE).
 */

public class ListOperation extends ComponentOperation {

  private final String[] APPLICATION_ATTRS   = { "Name", "StatusDescriptions", "Caption", "ElementName" };
  private final String[] SERVICE_ATTRS    = {"Name","Core","LocalState","GlobalState","Caption","Vendor", "Description"};
  private final String[] LIBRARY_ATTRS   = {"Name","DisplayName","Status","Description","GroupName","MajorVersion","MinorVersion","ProviderName","MicroVersion"};
  private final String[] INTERFACES_ATTRS = {"Name","DisplayName", "Status","Description","GroupName","MajorVersion","MinorVersion","ProviderName","MicroVersion" };

  @Override
  public void execute() throws Throwable {
    JMXOperationResult out = new JMXOperationResult();    
    
    String[] attrNames = getAttributesNames();
    
    if (attrNames != null && attrNames.length > 0) {     
      for (int i=0; i<attrNames.length;i++) {
        // For applications the header reads Name#StatusDescriptions#Caption#ElementName#ID.
        out.print(attrNames[i] + '#');
      }
      out.print("ID");
      out.println();

      
      ObjectName on = new ObjectName (buildQuery());
      Set<ObjectName> set = mMBeanServerConnection.queryNames(on, null);
      
      for (ObjectName oname : set) {
        // getAttributes returns only the attributes it could read, so a row can have fewer columns
        // than the header.
        AttributeList l = mMBeanServerConnection.getAttributes(oname, attrNames);
        
        for (Object at : l) {
          if (at instanceof Attribute) {
            Object o = ((Attribute)at).getValue();
            
            if (o != null) {
              out.print(o.toString());
            } else {
              JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, "JMX ERROR:No value for attribute " + ((Attribute)at).getName() + " in " + oname);
            }
            
            // The tab follows a null value too, so that column stays in place.
            out.print('\t');
          }
        }
        
        out.print(oname.toString());
        out.println();
      }
      
      if (hasForwarder()) {
        JStartupFramework.dpTrace(3, "Forwarder was set");

        if (isTargetService ()) {

          // Matches node MBeans whose SAP_J2EEClusterNode key is an empty quoted string; the node
          // names stay in set, so the loop below also prints rows for them.
          set       = mMBeanForwarder.queryNames(new ObjectName("*:cimclass=SAP_ITSAMJ2eeNode,SAP_J2EEClusterNode=\"\",*"), null);

          JStartupFramework.dpTrace(3, "Query names returns " + set.size() + " elements");

          // Iterates over an array copy because addAll below grows set inside the loop; iterating
          // the set itself could throw ConcurrentModificationException.
          for (ObjectName nodeObjectName : set.toArray(new ObjectName[0])) {
            JStartupFramework.dpTrace(3, "ObjectName is :" + nodeObjectName);

                 
            // Only the first group component found is followed to its service parts.
            ObjectName[] ary = (ObjectName[])mMBeanForwarder.getAttribute(nodeObjectName, "SAP_ITSAMJ2eeInstanceJ2eeNodeGroupComponent");

            JStartupFramework.dpTrace(3, "getAttribute return :" + ary);

            if (ary != null && ary.length > 0) {
              ary = (ObjectName[])mMBeanForwarder.getAttribute(ary[0], "SAP_ITSAMJ2eeInstanceJ2eeServicePartComponent");
              if (ary != null && ary.length > 0) {
                JStartupFramework.dpTrace(3, "SAP_ITSAMJ2eeInstanceJ2eeServicePartComponent::getAttribute return :" + ary.length + " elements");
                set.addAll (Arrays.asList(ary));
              }
            } else {
                JStartupFramework.dpTrace(3, "getAttribute return :" + (ary != null ? ary : "null"));
            }
          }
        } else if (isTargetApplication ()) {          
          set = mMBeanForwarder.queryNames(new ObjectName(buildQuery ()), null);
          JStartupFramework.dpTrace(3, "Query names returns " + set.size() + " elements");
        } else {
          // Libraries and interfaces reuse the platform-server pattern on the forwarder.
          set = mMBeanForwarder.queryNames(on, null);
        }

        for (ObjectName oName : set) {
          try {
            // A failure for one MBean is logged and skipped so the others are still listed; its
            // row still ends with a line break, leaving an empty row.
            AttributeList l = getForwarderAttributes (oName, attrNames);
                          

            for (Object at : l) {
              if (at instanceof Attribute) {
                Object o = ((Attribute)at).getValue();

                if (o != null) {
                  out.print(o.toString());
                } else {
                  JStartupFramework.dpTrace(JStartupFramework.DPTRACE_ERROR, 
                    "JMX ERROR:No value for attribute " + ((Attribute)at).getName() + " in " + oName);
                  }

                out.print('\t');
              } else {
                  JStartupFramework.dpTrace(3, "Wrong object type in list operation [" + at + "]");
              }
            }
          } catch (Throwable t) {
              JStartupFramework.dpTrace (JStartupFramework.DPTRACE_ERROR,
                "ERROR retrieving attributes:" + Arrays.toString(attrNames) + " for " + oName);
              JStartupFramework.dpTrace (3, t);
          }

          // Unlike the platform-server rows, these rows have no ObjectName at the end.
          out.println();          
        } 
              
      } else {
          JStartupFramework.dpTrace(JStartupFramework.DPTRACE_WARNING, "No Forwarder was set");
      }
    }
    
    setResults(out.toString());    
  }

  /**
   * Applications read each attribute with its own getAttribute call, so one unreadable attribute
   * throws and drops that whole row's values; other targets use one getAttributes call, which
   * leaves out what it cannot read.
   */
  private AttributeList getForwarderAttributes (ObjectName oName, String [] attrNames) throws InstanceNotFoundException, ReflectionException, IOException, AttributeNotFoundException, MBeanException {
    AttributeList l = null;
    
    if (isTargetApplication ()) {      
      l = new AttributeList ();
      
      for (String atname : attrNames) {
        l.add(new Attribute(atname, mMBeanForwarder.getAttribute(oName, atname)));
      }      
    } else {
      l = mMBeanForwarder.getAttributes(oName, attrNames);
    }
    
    return l;
  }
  
  /**
   * Purpose   : Creates the attribute names according to the target name 
   *             passed like service or library.. 
   *             
   * @return String[]
   */
  private String[] getAttributesNames(){
    // library and libs share one attribute list, and the library and interface lists hold the same
    // names.
    if (isTargetService ()) {
      return SERVICE_ATTRS;
    } else if (isTargetApplication ()) {
      return APPLICATION_ATTRS;
    } else if (mTarget.equals("library") || mTarget.equals("libs")) {
      return LIBRARY_ATTRS;
    } else if (mTarget.equals("interface")) {
      return INTERFACES_ATTRS;
    }
    return null;
  }
}
