/*
 * Base for controls carrying variable info: when dirty and initialized, getUpdatedSettings appends
 * a setting/value map to the list for its target in conduitListCache, creating that list on first
 * use, and then clears the dirty flag.
 */
package com.dranotia.clientui.device.settings;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.HashMap;
import java.util.Hashtable;

abstract class VMControl extends Control {

  Element _variableInfo;

  protected VMControl() {}

  protected VMControl(String target, String subParam, Element variableInfo) {
    super(target, subParam);
    _variableInfo = variableInfo;
  }
  
  public void getUpdatedSettings(Hashtable dirtyConduits, HashMap conduitListCache) {
      if(_dirty && _initialized) {
        if(!conduitListCache.containsKey(_target)) {
          conduitListCache.put(_target, new ListElem());
        }
          
        MapElem settings = new MapElem();
        settings.addChild("setting", new StringElem(_subParam));
        settings.addChild("value", getCurrentValue());
        // The "info" child is added only for targets without ";".
        if(_target.indexOf(";") == -1) {
          settings.addChild("info", _variableInfo);
        }

        ((ListElem) conduitListCache.get(_target)).add(settings);
        _dirty = false;
      }
    }
}
