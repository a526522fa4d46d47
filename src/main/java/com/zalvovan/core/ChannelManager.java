package com.zalvovan.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sign-in channels linked to the player (channel key to the player's ID on that channel), as
 * the sign-in answer lists them.
 */
public class ChannelManager {

    private static final ChannelManager instance = new ChannelManager();

    private final Map<String, String> channels = new ConcurrentHashMap<>();

    public static ChannelManager getInstance() {
        return instance;
    }

    public Set<String> getChannelKeys() {
        return channels.keySet();
    }

    public String getChannelID(String key) {
        return channels.get(key);
    }

    public void setChannels(Map<String, String> channels) {
        this.channels.clear();
        this.channels.putAll(channels);
    }
}
