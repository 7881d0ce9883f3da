// Stand-in for the host's JSON helper, on Gson: camelCase fields are snake_case keys, nulls left out.
package com.dataiku.dip.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

public class JSON {
	static final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

	public static String json(Object o) {
		return gson.toJson(o);
	}

	public static <T> T parse(String s, Class<T> clazz) {
		return gson.fromJson(s, clazz);
	}

	public static <T> T parse(JsonElement e, Class<T> clazz) {
		return gson.fromJson(e, clazz);
	}
}
