/*
 * Holds a lantern's state as produced by parseAuxData: authentication flag, light state,
 * brightness, proximity flag, auto-off schedule, flash frequency and sensor readings. Its setters
 * are protected, so it is filled by code in this package or in subclasses, while receivers read it
 * through getters. It is Serializable so the service can attach it to an Intent as
 * EXTRA_LANTERN_STATUS.
 */
package com.ralvinor.bleframework;

import java.io.Serializable;

public class LanternStatus implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean keyAuthenticated;
    private LightState lightState;
    private int lightBrightness;
    private boolean isProximityOn;
    private LightAutoOff lightAutoOff;
    private int lightFlashFrequency;
    private double sensorTemperature;
    private double sensorPressure;

    public enum LightState
    {
        ALL_OFF,
        MAIN_LIGHT_ON,
        NIGHT_LIGHT_ON
    }

    public enum LightAutoOffOption
    {
        DISABLE,
        ONE_SHOOT,
        EVERY_DAY
    }

    /**
     * Holds the auto-off schedule. As a non-static inner class, an instance can only be created
     * through an enclosing LanternStatus, keeps a reference to it and serialises that object along
     * with itself. Its setters are public, so callers can fill one for setLightAutoOff on the
     * service.
     */
    public class LightAutoOff implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private LightAutoOffOption lightAutoOffOption;
        private int targetOffHour;
        private int targetOffMinute;

        public LightAutoOffOption getLightAutoOffOption()
        {
            return lightAutoOffOption;
        }

        public void setLightAutoOffOption(LightAutoOffOption lightAutoOffOption)
        {
            this.lightAutoOffOption = lightAutoOffOption;
        }

        /**
         * Maps the integer codes 0, 1 and 2 to DISABLE, ONE_SHOOT and EVERY_DAY; any other code
         * leaves the option unchanged, which is null if it was never set.
         */
        public void setLightAutoOffOption(int lightAutoOffOption)
        {
            switch (lightAutoOffOption)
            {
                case 0:
                    this.lightAutoOffOption = LightAutoOffOption.DISABLE;
                    break;
                case 1:
                    this.lightAutoOffOption = LightAutoOffOption.ONE_SHOOT;
                    break;
                case 2:
                    this.lightAutoOffOption = LightAutoOffOption.EVERY_DAY;
                    break;
            }
        }

        public int getTargetOffHour()
        {
            return targetOffHour;
        }

        public void setTargetOffHour(int targetOffHour)
        {
            this.targetOffHour = targetOffHour;
        }

        public int getTargetOffMinute()
        {
            return targetOffMinute;
        }

        public void setTargetOffMinute(int targetOffMinute)
        {
            this.targetOffMinute = targetOffMinute;
        }
    }

    public boolean isKeyAuthenticated()
    {
        return keyAuthenticated;
    }

    protected void setKeyAuthenticated(boolean keyAuthenticated)
    {
        this.keyAuthenticated = keyAuthenticated;
    }

    public LightState getLightState()
    {
        return lightState;
    }

    protected void setLightState(LightState lightState)
    {
        this.lightState = lightState;
    }

    /**
     * Maps 0 to ALL_OFF, 1 to MAIN_LIGHT_ON and 2 to NIGHT_LIGHT_ON; any other code keeps the
     * previous state, so getLightState can return null on a fresh object.
     */
    protected void setLightState(int lightState)
    {
        switch (lightState)
        {
            case 0:
                this.lightState = LightState.ALL_OFF;
                break;
            case 1:
                this.lightState = LightState.MAIN_LIGHT_ON;
                break;
            case 2:
                this.lightState = LightState.NIGHT_LIGHT_ON;
                break;
        }
    }

    public int getLightBrightness()
    {
        return lightBrightness;
    }

    protected void setLightBrightness(int lightBrightness)
    {
        this.lightBrightness = lightBrightness;
    }

    public boolean isProximityOn()
    {
        return isProximityOn;
    }

    protected void setProximityOn(boolean isProximityOn)
    {
        this.isProximityOn = isProximityOn;
    }

    public LightAutoOff getLightAutoOff()
    {
        return lightAutoOff;
    }

    protected void setLightAutoOff(LightAutoOff lightAutoOff)
    {
        this.lightAutoOff = lightAutoOff;
    }

    public int getLightFlashFrequency()
    {
        return lightFlashFrequency;
    }

    protected void setLightFlashFrequency(int lightFlashFrequency)
    {
        this.lightFlashFrequency = lightFlashFrequency;
    }

    public double getSensorTemperature()
    {
        return sensorTemperature;
    }

    protected void setSensorTemperature(double sensorTemperature)
    {
        this.sensorTemperature = sensorTemperature;
    }

    public double getSensorPressure()
    {
        return sensorPressure;
    }

    protected void setSensorPressure(double sensorPressure)
    {
        this.sensorPressure = sensorPressure;
    }
}
