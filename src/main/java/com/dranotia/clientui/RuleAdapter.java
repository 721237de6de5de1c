/*
 * Empty implementation of both rule callbacks; a subclass may override just the one it needs.
 */
package com.dranotia.clientui;

import core.Element;
import core.ListElem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleAdapter implements RuleListener {
    private static final Log log = LogFactory.getLog(RuleAdapter.class);

    public void ruleFailed(RuleException e) {
    }

    public void ruleSucceeded(String rule, ListElem params, Element result) {
    }
}
