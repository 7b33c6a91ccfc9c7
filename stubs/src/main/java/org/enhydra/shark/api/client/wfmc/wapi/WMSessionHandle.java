package org.enhydra.shark.api.client.wfmc.wapi;

/**
 * Stands in for the workflow engine's client session handle, passed along by its callers.
 */
public class WMSessionHandle {
}
