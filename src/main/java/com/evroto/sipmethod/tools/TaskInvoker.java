/*
 * An Ant task that loads a class through a configurable classpath, builds one instance from
 * string-encoded constructor arguments, calls a sequence of public methods on it and stores their
 * results in a project property. setTarget and setMethods parse attribute strings into typed
 * arguments; execute consumes them. init must run before the classpath setters, because they
 * forward to the delegate it creates.
 */
package com.evroto.sipmethod.tools;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.util.ClasspathUtils;

public class TaskInvoker extends Task {
  private ClasspathUtils.Delegate _cpDelegate;
  private String _class;
  private Object[] _constructorParamValues = new Object[0];
  private Class[] _constructorParamTypes = new Class[0];
  /**
   * These three lists are parallel: index i in each describes the same call, and setMethods only
   * appends, so repeated calls accumulate.
   */
  private List<String> _methods = new ArrayList<String>(1);
  private List<Object[]> _paramValues = new ArrayList<Object[]>(1);
  private List<Class[]> _paramTypes = new ArrayList<Class[]>(1);
  /**
   * The default uses the runtime class name, so a subclass gets its own default property name.
   */
  private String _retvalName = this.getClass().getName() + ".retval";
  
  @Override
  public void init() {
    _cpDelegate = ClasspathUtils.getDelegate(this);
    super.init();
  }

  public void execute() throws BuildException {
    try {
      ClassLoader loader = _cpDelegate.getClassLoader();
      Class clz = loader.loadClass(_class);
      // Lookup needs exact parameter types, so a parsed int matches only an int parameter, not
      // Integer or long; a target without ":" selects the public no-argument constructor.
      Constructor constructor = clz.getConstructor(_constructorParamTypes);
      Object o = constructor.newInstance(_constructorParamValues);
      List<Object> retval = new ArrayList<Object>();
      for (int i = 0; i < _methods.size(); i++) {
        Method m = clz.getMethod(_methods.get(i), _paramTypes.get(i));
        // The previous accessibility flag is saved so the finally block can restore it after the
        // call, even when invoke throws.
        boolean accessible = m.isAccessible();
        m.setAccessible(true);
        try {
          if (m.getModifiers() == Modifier.STATIC) {
            retval.add(m.invoke(clz, _paramValues.get(i)));
          }
          else {
            retval.add(m.invoke(o, _paramValues.get(i)));
          }
        }
        finally {
          m.setAccessible(accessible);
        }
      }
      // One call stores String.valueOf of its result, for example 42 gives "42" and null gives
      // "null"; otherwise List.toString joins them, for example "[42, null]", and no methods gives
      // "[]".
      if (_methods.size() == 1) {
        this.getOwningTarget().getProject().setProperty(_retvalName, String.valueOf(retval.get(0)));
      }
      else {
        this.getOwningTarget().getProject().setProperty(_retvalName, retval.toString());
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      // Class, constructor, method lookup and invocation failures all surface here as a single
      // BuildException.
      throw new BuildException(e);
    }
  }

  public void setClasspathRef(Reference r) {
    _cpDelegate.setClasspathref(r);
  }

  public void setClasspath(Path classpath) {
    _cpDelegate.setClasspath(classpath);
  }

  public Path createClasspath() {
    return _cpDelegate.createClasspath();
  }

  public void setReverseLoader(boolean reverseLoader) {
    _cpDelegate.setReverseLoader(reverseLoader);
  }
  
  public void setRetval(String retvalName) {
    _retvalName = retvalName;
  }
  
  // Format: className[:arg,arg,...]; each arg is taken as a boolean, an int or else a String.
  public void setTarget(String target) {
    int index = target.indexOf(":");
    if (index < 0) {
      _class = target;
    }
    else {
      _class = target.substring(0, index);
      // An empty argument list such as "Foo:" splits into one empty string, which fails int
      // parsing and is passed as the String "".
      String[] params = target.substring(index+1).split(",");
      _constructorParamValues = new Object[params.length];
      _constructorParamTypes = new Class[params.length];
      for (int i = 0; i < params.length; i++) {
        // The boolean test runs first, so "Foo:TRUE,7,abc" yields true, 7 and "abc"; "3000000000"
        // overflows int and falls through to String.
        if (params[i].equalsIgnoreCase("true") || params[i].equalsIgnoreCase("false")) {
          _constructorParamTypes[i] = boolean.class;
          _constructorParamValues[i] = Boolean.parseBoolean(params[i]);
          continue;
        }
        try {
          int number = Integer.parseInt(params[i]);
          _constructorParamTypes[i] = int.class;
          _constructorParamValues[i] = number;
        } 
        catch (Exception e) {
          _constructorParamTypes[i] = String.class;
          _constructorParamValues[i] = params[i];
        }
      }
    }
  }
  
  // Format: name[:arg,arg,...][;name[:arg,arg,...]]...; args are typed as in setTarget.
  public void setMethods(String m) {
    // Each ";"-separated entry becomes one call, so "a;b:1" calls a() then b(1).
    String [] methods = m.split(";");
    for (String method : methods) {
      int index = method.indexOf(":");
      if (index < 0) {
        _methods.add(method);
        // An entry without ":" gets empty type and value arrays, matching a no-argument method.
        _paramTypes.add(new Class[0]);
        _paramValues.add(new Object[0]);
      }
      else {
        _methods.add(method.substring(0, index));
        String[] params = method.substring(index+1).split(",");
        Class[] paramTypes = new Class[params.length];
        Object[] paramValues = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
          if (params[i].equalsIgnoreCase("true") || params[i].equalsIgnoreCase("false")) {
            paramTypes[i] = boolean.class;
            paramValues[i] = Boolean.parseBoolean(params[i]);
            continue;
          }
          try {
            int number = Integer.parseInt(params[i]);
            paramTypes[i] = int.class;
            paramValues[i] = number;
          } 
          catch (Exception e) {
            paramTypes[i] = String.class;
            paramValues[i] = params[i];
          }
        }
        _paramTypes.add(paramTypes);
        _paramValues.add(paramValues);
      }
    }
  }
}
