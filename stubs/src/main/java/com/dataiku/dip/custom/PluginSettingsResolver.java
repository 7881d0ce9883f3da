// Stand-in for the host's settings resolver: the connection's and the plug-in's resolved settings.
package com.dataiku.dip.custom;

import com.google.gson.JsonObject;

public class PluginSettingsResolver {
	public static class ResolvedSettings {
		public JsonObject config;
		public JsonObject pluginConfig;
	}
}
