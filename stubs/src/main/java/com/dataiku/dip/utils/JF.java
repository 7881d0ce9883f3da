// Stand-in for the host's JSON object builder.
package com.dataiku.dip.utils;

import com.google.gson.JsonObject;

public class JF {
	public static ObjectBuilder obj() {
		return new ObjectBuilder();
	}

	public static class ObjectBuilder {
		private final JsonObject o = new JsonObject();

		public ObjectBuilder with(String key, Object value) {
			o.add(key, JSON.gson.toJsonTree(value));
			return this;
		}

		public JsonObject get() {
			return o;
		}
	}
}
