/*
 * Tallies a set of devices into one shared StatisticData by bucketing each device's signal
 * strength, its cellular technology and its on-line state. Both entry points send every non-null
 * device through the same three classifiers in a fixed order. Each device therefore bumps exactly
 * one counter in each of the three groups. The counters accumulate across calls on the same
 * instance, and getStatisticData returns the live accumulator itself.
 */
package com.peldara.iw.model.parser;

import com.peldara.iw.def.ValueDefinition;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.StatisticData;

import java.util.List;

/**
 * <P>Description:  give a set of reference data and return a Statistic Data
 */

public class DeviceStatusStatisticParser {
    /**
     * Accumulator owned by this parser; every process method writes into it, and nothing here
     * resets it between calls.
     */
    private StatisticData statisticData = new StatisticData();
    public Object lockStatisticData = new Object();

    /**
     * Returns false only for a null device. Otherwise it recreates the accumulator if the field
     * has become null, runs all three classifiers and reports true.
     */
    public boolean addReferenceData2Statistic(Device device) {
        if (device == null) {
            return false;
        }

        if (statisticData == null) {
            statisticData = new StatisticData();
        }

        processRssiLevel(device);
        processCellularMode(device);
        processOnOffLine(device);

        return true;
    }

    /**
     * A null list yields false, and an empty list yields true with nothing counted. A null entry
     * inside a non-empty list is rejected by the single-device overload, and its false result is
     * ignored here.
     */
    public boolean addReferenceData2Statistic(List<Device> deviceList) {
        if (deviceList == null) {
            return false;
        }
        if (deviceList.size() == 0) {
            return true;
        }

        for (Device dev : deviceList) {
            this.addReferenceData2Statistic(dev);
        }
        return true;
    }

    /**
     * Buckets are tested top-down: 0 or below is unknown, 1 to 5 is bad, 6 to 12 is meh, 13 to 20
     * is good and 21 or more is awesome. For example, 12 passes the "<= 12" test and lands in meh,
     * while 13 falls through to good.
     */
    protected boolean processRssiLevel(Device device) {
        int rssiValue = device.getRssi();
        if (rssiValue <= 0) {
            statisticData.increaseRssiUnknown();
            return true;
        }
        if (rssiValue < 6) {
            statisticData.increaseRssiBad();
            return true;
        }
        if (rssiValue <= 12) {
            statisticData.increaseRssiMeh();
            return true;
        }
        if (rssiValue <= 20) {
            statisticData.increaseRssiGood();
            return true;
        }
        if (rssiValue >= 21) {
            statisticData.increaseRssiAwesome();
            return true;
        }
        statisticData.increaseRssiUnknown();
        return true;
    }

    protected boolean processCellularMode(Device device) {
        int cellularMode = device.getCellularMode();
        // Converts the raw integer into a ValueDefinition.CELLUAR_MODE constant; any mode without
        // its own case below goes to the unknown counter.
        ValueDefinition.CELLUAR_MODE mode = ValueDefinition.CELLUAR_MODE.getCellularMode(cellularMode);
        switch (mode) {
            case GSM: {
                statisticData.increaseCellularGsm();
                break;
            }
            case GPRS: {
                statisticData.increaseCellularGprs();
                break;
            }
            case EDGE: {
                statisticData.increaseCellularEdge();
                break;
            }

            case UMTS: {
                statisticData.increaseCellularModeUmts();
                break;
            }
            case UMTS_HSDPA: {
                statisticData.increaseCellularModeUmtsHsdpa();
                break;
            }
            case UMTS_HSPA: {
                statisticData.increaseCellularModeUmtsHspa();
                break;
            }
            case HSPA_PLUS: {
                statisticData.increaseCellularModeUmtsHspaPlus();
                break;
            }
            case LTE: {
                statisticData.increaseCellularModeLte();
                break;
            }

            case CDMA2000: {
                statisticData.increaseCellularModeCdma2000();
                break;
            }
            case EV_DO: {
                statisticData.increaseCellularModeEvdo();
                break;
            }
            case LTE_CAT1: {
                statisticData.increaseCellularLETcat1();
                break;
            }

            default: {
                statisticData.increaseCellularUnknown();
                break;
            }
        }
        return true;
    }

    /**
     * Each processed device adds one to exactly one of the on-line and off-line counters.
     */
    protected boolean processOnOffLine(Device device) {
        if (device.isOnLine()) {
            statisticData.increaseOnLine();
            return true;
        }
        statisticData.increaseOffLine();
        return true;
    }

    public StatisticData getStatisticData() {
        return statisticData;
    }


}
