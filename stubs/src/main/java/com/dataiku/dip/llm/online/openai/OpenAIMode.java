// Stand-in for the host's OpenAI API flavours.
package com.dataiku.dip.llm.online.openai;

public enum OpenAIMode {
	AZURE_OPENAI
}
