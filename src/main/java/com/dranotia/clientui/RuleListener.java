/*
 * Reports a rule call's failure with its exception, or its success with its result.
 */
package com.dranotia.clientui;

import core.Element;
import core.ListElem;

public interface RuleListener {
    public void ruleFailed(RuleException e);

    public void ruleSucceeded(String rule, ListElem params, Element result);
}
