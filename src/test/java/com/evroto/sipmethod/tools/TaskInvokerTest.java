package com.evroto.sipmethod.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

public class TaskInvokerTest {
  // Runs a target of the test build file in a new Ant project, as a user's build does.
  private Project run(String name, String target, String methods) throws Exception {
    File buildFile = new File(getClass().getResource("/build.xml").toURI());
    Project project = new Project();
    project.init();
    // Surefire's basedir system property would put the build's relative paths in the project root.
    project.setBasedir(buildFile.getParent());
    if (target != null) {
      project.setUserProperty("target", target);
      project.setUserProperty("methods", methods);
    }
    ProjectHelper.configureProject(project, buildFile);
    project.executeTarget(name);
    return project;
  }

  private String invoke(String target, String methods) throws Exception {
    return run("invoke", target, methods).getProperty(TaskInvoker.class.getName() + ".retval");
  }

  @Test
  public void constructsAndCallsOneMethod() throws Exception {
    assertEquals("cba", invoke("java.lang.StringBuilder:abc", "reverse"));
  }

  @Test
  public void callsSeveralMethodsInOrderOnOneObject() throws Exception {
    assertEquals("[3, axbc, 4]", invoke("java.lang.StringBuilder:abc", "length;insert:1,x;length"));
  }

  @Test
  public void loadsTheClassFromTheGivenPath() throws Exception {
    Project project = run("classpath", null, null);
    for (String retval : new String[] {"attribute", "nested", "ref", "reverse"}) {
      assertEquals(retval, "given", project.getProperty(retval));
    }
  }

  @Test
  public void failsTheBuild() throws Exception {
    String[][] cases = {{"no.such.Class", "toString"}, {"java.lang.StringBuilder:true,1", "toString"},
        {"java.lang.StringBuilder", "noSuchMethod"}, {"java.lang.StringBuilder:abc", "charAt:9"}};
    for (String[] c : cases) {
      try {
        invoke(c[0], c[1]);
        fail(c[0] + " " + c[1]);
      }
      catch (BuildException expected) {
      }
    }
  }

  // Arguments are a boolean in any case, else an int, else a String, in target and methods alike;
  // static methods are called too, and a void method gives "null".
  @Test
  public void typesArgumentsAndResults() throws Exception {
    String[][] cases = {{"java.util.concurrent.atomic.AtomicBoolean:TRUE", "get", "true"},
        {"java.lang.StringBuilder:5", "length", "0"}, {"java.lang.StringBuilder:abc", "append:False", "abcfalse"},
        {"java.lang.String:abc", "valueOf:5", "5"}, {"java.util.ArrayList", "clear", "null"}};
    for (String[] c : cases) {
      assertEquals(c[0] + " " + c[1], c[2], invoke(c[0], c[1]));
    }
  }
}
