/*
 * Bundles one decoded weather record: current, minimum and maximum temperature, the same three for
 * humidity, each a SensorData, plus battery level, noise level and a validity flag. Public getters
 * expose it read-only to callers outside the package. The protected setters let package code fill
 * it, as iWeatherProtocol.parseSensorData does. A record that was never filled keeps null readings
 * and isValid false, so callers should check isValid before reading the sensor fields.
 */
package com.ralvinor.bleframework;

import java.io.Serializable;

public class WeatherData implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * Stays null until set; the same holds for the other five SensorData fields.
     */
    private SensorData temperatureCurrent;
    private SensorData temperatureMinimum;
    private SensorData temperatureMaximum;
    private SensorData humidityCurrent;
    private SensorData humidityMinimum;
    private SensorData humidityMaximum;

    /**
     * An unset battery level reads 0. In parseSensorData it is the packet byte XOR key byte 0, so
     * it falls in 0 to 255.
     */
    private int batteryLevel = 0;
    private int noiseLevel;
    /**
     * False by default; parseSensorData sets it true only after the checksum, id and length all
     * match.
     */
    private boolean mValid;

    public SensorData getTemperatureCurrent() {
        return temperatureCurrent;
    }


    protected void setTemperatureCurrent(final SensorData mTemperatureCurrent) {
        this.temperatureCurrent = mTemperatureCurrent;
    }

    public SensorData getTemperatureMinimum() {
        return temperatureMinimum;
    }


    protected void setTemperatureMinimum(final SensorData mTemperatureMinimum) {

        this.temperatureMinimum = mTemperatureMinimum;
    }

    public SensorData getTemperatureMaximum() {

        return temperatureMaximum;
    }


    protected void setTemperatureMaximum(final SensorData mTemperatureMaximum) {

        this.temperatureMaximum = mTemperatureMaximum;
    }

    public SensorData getHumidityCurrent() {

        return humidityCurrent;
    }


    protected void setHumidityCurrent(final SensorData mHumidityCurrent) {

        this.humidityCurrent = mHumidityCurrent;
    }

    public SensorData getHumidityMinimum() {

        return humidityMinimum;
    }


    protected void setHumidityMinimum(final SensorData mHumidityMinimum) {

        this.humidityMinimum = mHumidityMinimum;
    }

    public SensorData getHumidityMaximum() {

        return humidityMaximum;
    }


    protected void setHumidityMaximum(final SensorData mHumidityMaximum) {

        this.humidityMaximum = mHumidityMaximum;
    }

    public int getBatteryLevel() {

        return batteryLevel;
    }

    protected void setBatteryLevel(final int mBatteryLevel) {

        this.batteryLevel = mBatteryLevel;
    }

    public int getNoiseLevel() {
        return noiseLevel;
    }


    protected void setNoiseLevel(final int mNoiseLevel) {
        this.noiseLevel = mNoiseLevel;
    }


    public boolean isValid() {
        return mValid;
    }


    protected void setValid(boolean valid) {
        this.mValid = valid;
    }
}
