package com.brasanor.support.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a server answer, read as JSON on demand.
 */
public class Response {
	private final String body;

	public Response(String body) {
		this.body = body;
	}

	public JSONObject asJSONObject() throws ResponseException {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new ResponseException(body, e);
		}
	}

	public JSONArray asJSONArray() throws ResponseException {
		try {
			return new JSONArray(body);
		} catch (JSONException e) {
			throw new ResponseException(body, e);
		}
	}
}
