package com.dornevan.app.network;

/**
 * Made by AccountManagerServiceModule; no call of the app goes through it.
 */
public interface AccountManagerService {
}
