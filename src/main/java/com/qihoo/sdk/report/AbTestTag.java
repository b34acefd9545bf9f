/*
 * Names the two A/B test groups as enum constants.
 */
package com.qihoo.sdk.report;

/**
 * The A/B test group an event or session belongs to.
 */
public enum AbTestTag {
    A, B
}
