/*
 * Subclass that adds nothing, so it binds the same shared SyncAdapter as SyncService.
 */
package ru.pelraro.sync;

public class SyncServiceStub extends SyncService{
}
