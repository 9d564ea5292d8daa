/*
 * Implemented by anything that can supply a GameApiClientManager to its callers.
 */
package me.zalbevex.gameutils;

public interface GameApiClientManagerProvider {

    GameApiClientManager getApiClientManager();
}
