/*
 * Holds one decoded reading as a numeric value plus a state flag; a new instance reads 0.0 and
 * INVALID until package code sets both through the protected setters.
 */
package com.ralvinor.bleframework;

import java.io.Serializable;

public class SensorData implements Serializable {
    private static final long serialVersionUID = 1L;
    public enum SensorState {NORMAL, OVERLLIMIT, BELOWLIMIT, INVALID}

    private double value = 0.0;
    private SensorState state = SensorState.INVALID;

    public double getValue() {
        return value;
    }

    protected void setValue(final double value) {
        this.value = value;
    }

    public SensorState getState() {
        return state;
    }

    protected void setState(final SensorState state) {
        this.state = state;
    }
}
