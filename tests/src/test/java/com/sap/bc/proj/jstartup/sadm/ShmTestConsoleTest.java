package com.sap.bc.proj.jstartup.sadm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import testutil.Launch;

/** The ShmTest console under the launcher stand-in, with commands piped in as a user types them. */
class ShmTestConsoleTest {
  /**
   * The number before each session id is the one the console's find uses, as in "f100" below.
   */
  static final String PROFILE = "host/sadm_applications = sap.com/demo\n"
      + "host/sadm_websessions = 100:JSID001,100:JSID002,200:JSID003:foreign\n";

  static String run(String input) throws Exception {
    return run(PROFILE, input);
  }

  static String run(String profile, String input) throws Exception {
    Launch run = Launch.start(Launch.tempDir(), profile, "com.sap.bc.proj.jstartup.sadm.ShmTest");
    run.process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    // Closing the input gives the console end-of-input once the script is used up; then it must
    // exit with 0 within 60 s.
    run.process.getOutputStream().close();
    assertEquals(0, run.waitFor(60));
    return run.out();
  }

  @Test
  void cachesAccessPointsApplicationsAndRemoteConnections() throws Exception {
    // Each line answers one console prompt; menu letters are followed by their arguments, and an
    // empty line ends a submenu before the next letter.
    String out = run("c\nnlcache1\napp\nLocal\nnscache2\napp\nShared\n"
        + "p0\n100\n10\n5\np1\n100\n10\n5\np1\n50\n5\n5\nm1\n100\n10\n120\n12\nr1\n50\n5\n5\ng1\ny\ng1\nn\no1\nu\nl\n\n"
        + "p\nn1\n8080\nn3\n5004\ng1\n\n"
        + "a\nnsap.com/demo\na0\n/demo\ny\ns0\nf/demo/index.html\nt0\nf/demo/index.html\n\n"
        + "r\nnconn1\n5000\n1\n3\ny\ni0\n4\ns0\n7\nl\n\nq\n");
    assertTrue(out.contains("cache 0 is ShmCache[idx=0,name=cache1,mode=1,size=100,attrSize=10,keysSize=5,count=1,usedCount=1,puts=1"), out);
    // Counters after the script: cache2 had two puts, one change, one remove, and two gets with
    // one hit.
    assertTrue(out.contains("cache 1 is ShmCache[idx=1,name=cache2,mode=2,size=120,attrSize=12,keysSize=5,count=1,usedCount=2,"
        + "puts=2,changes=1,removes=1,evictions=0,gets=2,hits=1"), out);
    assertTrue(out.contains("access point 0 is ShmAccessPoint[idx=-1,protoId=16,"), out);
    assertTrue(!out.contains("protoId=32,addr"), out);
    assertTrue(out.contains("application 0 started.\napplication> alias: /demo\n"), out);
    // The alias reads /demo while the application runs and null after it stops.
    assertTrue(out.contains("application 0 stopped.\napplication> alias: null\n"), out);
    assertTrue(out.contains(",proto=32,dir=3,nStub=7,nImpl=4,"), out);
  }

  @Test
  void ejbAndWebSessions() throws Exception {
    String out = run("a\nnsap.com/demo\ne0\nBean\n0\n\n"
        + "j\nf0\nS1\n1\n1\ns0\nalice\ne0\n1\n300\n12\nT1\nl\n\nj\no\n\n"
        + "w\nf100\nJSID001\n\ng\nT0\ns512\nytrue\nt60\n\ns0\no0\nl\n\nq\n");
    assertTrue(out.contains("ejbSession 0 is ShmEjbSession[idx=0,ejbId=0,sessionId=S1,flags=1,size=300,bstore=1,"), out);
    assertTrue(out.contains("1 orphaned ejbSessions\norphan 0 is ShmEjbSession[idx=0,ejbId=0,sessionId=S1,"), out);
    assertTrue(out.contains("WebSession 1 is ShmWebSession[idx=1,lost=false,alias=#64,jsessionId=JSID002,"), out);
    // JSID002 is entry 1 and no entry 2 is listed, because the foreign JSID003 is skipped.
    assertTrue(!out.contains("WebSession 2 is"), out);
    assertTrue(out.contains("webSession 0 is ShmWebSession[idx=0,lost=false,alias=#64,jsessionId=JSID001,flags=1,size=512,to=60,"), out);
  }

  @Test
  void aClosedWebSessionIsNotListedAgainAtApiVersion2() throws Exception {
    // With sadm_api_version 2, after closing session 0 the next listing shows JSID002 as entry 0,
    // while its idx stays 1.
    String out = run(PROFILE + "host/sadm_api_version = 2\n", "w\ng\nc0\ng\n\nq\n");
    String afterClose = out.substring(out.indexOf("webSession 0 closed."));
    assertTrue(afterClose.contains("WebSession 0 is ShmWebSession[idx=1,lost=false,alias=#64,jsessionId=JSID002,"), out);
    assertTrue(!afterClose.contains("JSID001"), out);
  }

  @Test
  void threadsAndTheLaunchersCallsIntoJava() throws Exception {
    int port = Launch.freePort();
    Launch run = Launch.start(Launch.tempDir(), "host/admin_port = " + port + "\n",
        "com.sap.bc.proj.jstartup.sadm.ShmTest");
    OutputStream in = run.process.getOutputStream();
    in.write("t\nn\nn\ne0\nuadmin\ntworking\n\np0\ns0\nc1\nd1\nl\n\n".getBytes(StandardCharsets.UTF_8));
    // Flushed but not closed, so the console waits for more input while the admin queries run.
    in.flush();
    // The admin queries are sent only after the console has removed thread 1.
    run.awaitOutput("thread 1 removed.");
    String thread = Launch.admin(port, "thread 0");
    assertTrue(thread.contains("ShmTest.mainLoop"), thread);
    assertTrue(thread.contains("working | none | --- | "), thread);
    // A removed thread gives the not-found line twice.
    assertEquals("ShmThread[1] not found.\nShmThread[1] not found.\n", Launch.admin(port, "thread 1"));
    // A shutdown command sent over the admin channel makes the console exit with 0, and
    // "shutdown() called." is its last line.
    Launch.admin(port, "shutdown");
    assertEquals(0, run.waitFor(30));
    String out = run.out();
    assertTrue(out.contains("chgd=0101000,pool=null,class=null,thread=null,user=admin,task=working:"), out);
    assertTrue(out.contains("thread 1 cleaned.\nthread> thread 1 removed."), out);
    assertTrue(out.endsWith("shutdown() called.\n"), out);
  }
}
