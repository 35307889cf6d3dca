/*
 * A one-value enum of player modes, so STREAM is the only mode any code can pass around.
 */
package com.ixlerel.dev6842.app631074;

/**
 * Player mode; every PLAYER_TYPE extra sends 0.
 */
public enum PlayerType {
    STREAM
}
