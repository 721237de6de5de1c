package com.dranotia.markvision.taskprovision;

/**
  This interface marks a VisualProxy that expects to be requested with a
  Map argument.  It signals to ProxyTaskProvider that it must use its
  request mechanism that takes a Map. */
public interface CheckedProxyTask
{
}
