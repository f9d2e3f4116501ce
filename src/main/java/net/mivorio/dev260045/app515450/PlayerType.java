package net.mivorio.dev260045.app515450;

/** How the screens play: STREAM, from the network or the cache as the player finds it. */
public enum PlayerType { STREAM }
