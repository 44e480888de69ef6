package com.dalvovik.acc;

/**
 * How AudioService plays a track; sent as its ordinal in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /**
     * Only the ordinal is sent, so reordering or inserting constants changes what sent values
     * mean.
     */
    STREAM
}
