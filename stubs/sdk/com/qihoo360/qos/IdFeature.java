/*
 * Stand-in for the device-id SDK that QhDottingHelper.Application_OnCreate asks for the OAID.
 * Compiled with the code as a provided dependency, left out of the jar.
 */
package com.qihoo360.qos;

public enum IdFeature {
    OAID
}
