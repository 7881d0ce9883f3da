// Stand-in for the host's reference to an LLM.
package com.dataiku.dip.llm;

public class LLMStructuredRef {
	public String connection;
	public String type;
	public String id;
}
