package com.dranotia.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;

/**
 * A classloader that loads com.dranotia classes from its own URLs instead of
 * delegating to the parent loader.
 */
public class MVPClassLoader extends URLClassLoader {

  public MVPClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  // com.dranotia classes are looked up locally first; everything else is
  // delegated to the default loading.
  @Override
public Class loadClass(String name, boolean resolve)
      throws ClassNotFoundException
  {
    // Classes under com.dranotia never go to the parent. One already defined here is reused;
    // otherwise findClass reads it from this loader's URLs and throws ClassNotFoundException if it
    // is absent.
    if (name.startsWith("com.dranotia")) {
      Class c = findLoadedClass(name);
      if (c != null)
      return c;
        else
      return findClass(name);
    }
    return super.loadClass(name, resolve);
  }

  @Override
protected PermissionCollection getPermissions(CodeSource codesource)
    {
        PermissionCollection permissioncollection;
        permissioncollection = super.getPermissions(codesource);
        // Every class this loader defines gets AllPermission on top of the permissions for its
        // code source.
        permissioncollection.add(new AllPermission());
        return permissioncollection;
    }

}
