/*
 * Stand-in for the device transport (com.dranotia.lst.LSTConstant), written from its only caller,
 * lst/application/Runner.java. The real transport talks to network printers and is not part of
 * this project.
 */
package com.dranotia.lst;

/**
 * Application ids a context is opened for, and the access-control user.
 */
public interface LSTConstant
{
  int NPA_APP_ID = 1;

  int PING_APP_ID = 2;

  /**
   * The ppa id under which the ObjectStore and NPA applications share one security context.
   */
  int OS_NPA_APP_ID = 3;

  /**
   * Xmlos opens its ObjectStore context with application id 4.
   */
  int OBJECTSTORE_APP_ID = 4;

  String ADMIN_NAME = "admin";
}
