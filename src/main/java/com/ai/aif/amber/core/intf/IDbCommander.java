package com.ai.aif.amber.core.intf;

/**
 * Builds objects of type T for IGetDbFilesValue.getDBConfig.
 */
public interface IDbCommander<T> {
}
