/*
 * Maps message ids to Rule objects in a HashMap filled by setRules during construction. setRules
 * adds no entries, so getRuleFromMsgId returns null for every id.
 */
package com.eltatec.lib.network;

import java.util.HashMap;

public class EicsMessageRules______ {
	private HashMap<String,Rule> m_aMessageCorresp;

	
	public EicsMessageRules______(){
		m_aMessageCorresp = new HashMap<String,Rule>();
		setRules();
	}
	
	public Rule getRuleFromMsgId(String msgId){
		return m_aMessageCorresp.get(msgId); 
	}
	
	
	private void rule(String msgId, Boolean parseOwnCmd, RuleLines lines, int log, int typeFlags){
		Rule rule = new Rule(parseOwnCmd, lines, log, typeFlags);
		m_aMessageCorresp.put(msgId,rule);
	}

	/**
	 * This form uses typeFlags 0.
	 */
	private void rule(String msgId, Boolean parseOwnCmd, RuleLines lines, int log){
		this.rule(msgId, parseOwnCmd, lines, log, 0);
	}

	private void setRules(){
	}
}
