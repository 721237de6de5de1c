/*
 * Carries the rule name, its parameter list and an underlying exception for a failed rule call,
 * all returned unchanged by the getters. The second constructor also passes a message to the
 * parent exception; the first does not.
 */
package com.dranotia.clientui;

import core.ListElem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleException extends OutputConduitException {
    private static final Log log = LogFactory.getLog(RuleException.class);
    String _rule;
    ListElem _params;
    Exception _detail;

    public RuleException(String rule, ListElem params, Exception detail) {
	_rule = rule;
	_params = params;
	_detail = detail;
    }

    public RuleException(String rule, ListElem params, Exception detail, String msg) {
	super(msg);

	_rule = rule;
	_params = params;
	_detail = detail;
    }

    public Exception getDetail() {
	return _detail;
    }

    public String getRule() {
	return _rule;
    }

    public ListElem getParams() {
	return _params;
    }
}
