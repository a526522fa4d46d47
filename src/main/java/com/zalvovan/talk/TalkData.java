package com.zalvovan.talk;

import org.json.JSONObject;

/**
 * A talk data class that can be written as JSON (to the local store, or to the game).
 */
public interface TalkData {
    JSONObject toJSONObject();
}
