package com.norrirel.medcalc.obwheel;

/**
 * A marker interface implemented by list adapters.
 */
public interface ListMarker {
}
