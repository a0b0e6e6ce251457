/*
 * Background thread that starts four Timer tasks and then refreshes shared static snapshots in its
 * own loop. The tasks copy memory to the database every 10 s, check firmware upgrades every 10 s,
 * erase history every 7 days and poll SMS every 60 s; each first runs 10 s after start. The loop
 * rebuilds userPorts from the device map about every 20 s, and reloads allDevicesGroupData and
 * allServicesData from the DAOs. Stopping takes both setStop and a cancel of scheduleTimer, as
 * SocketStart.stopAllService does.
 */
package com.peldara.iw.service;

import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.UserPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateDataThread extends Thread {
    public static final int GENERAL_UPDATE_PERIOD_SECS = 20;

    public static final int UPDATE_MEMORY_TO_DB_PERIOD_MSECS = 10000;
    public static final int UPDATE_MEMORY_TO_DB_DELAY_MSECS = 10000;
    public static final int UPGRADE_FW_MONITOR_PERIOD_MSECS = 10000;
    public static final int UPGRADE_FW_MONITOR_DELAY_MSECS = 10000;
    public static final int ERASE_HISTORY_DB_PERIOD_MSECS = 604800000; // 7 days
    public static final int ERASE_HISTORY_DB_DELAY_MSECS = 10000;
    public static final int QUERY_TWILIO_SMS_PERIOD_MSECS = 60000;
    public static final int QUERY_TWILIO_SMS_DELAY_MSECS = 10000;

    /**
     * Rebuilt while the list's own monitor is held.
     */
    public static List<UserPort> userPorts = new ArrayList<UserPort>();
    /**
     * Both lists stay null until the first loop pass finishes.
     */
    public static List<Device> allDevicesGroupData = null;
    public static List<ServiceForwarding> allServicesData = null;

    private boolean stop = false;
    private boolean first = true;
    /**
     * All four tasks share this one Timer thread, so a slow task delays the others. Only the SMS
     * task catches its own exceptions; an exception escaping any other task ends the Timer thread.
     */
    public Timer scheduleTimer = new Timer();
    public DatabaseMemoryControl dbMemCtrl = new DatabaseMemoryControl();

    private void updateUserPort() {
        ConcurrentHashMap<String, DeviceCtrl> devInfoMap = DeviceStore.getInstance().getDeviceMap();
        // An empty device map returns early, so the previous userPorts contents stay as they are.
        if (devInfoMap.size() <= 0)
            return;
        synchronized (userPorts) {
            userPorts.clear();
            for (Map.Entry<String, DeviceCtrl> entry : devInfoMap.entrySet()) {
                DeviceCtrl devInfo = entry.getValue();
                UserPort vo = devInfo.getDeviceData().getUserPortInstance();
                UpdateDataThread.userPorts.add(vo);
            }
        }
    }

    private void initialScheduler() {
        scheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                dbMemCtrl.updateMemory2Database();
            }
        }, UPDATE_MEMORY_TO_DB_DELAY_MSECS, UPDATE_MEMORY_TO_DB_PERIOD_MSECS);

        scheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                DeviceStore.upgradeMonitor.firmwareUpgradeChecking();
            }
        }, UPGRADE_FW_MONITOR_DELAY_MSECS, UPGRADE_FW_MONITOR_PERIOD_MSECS);

        scheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                dbMemCtrl.eraseHistoryDatabase();

            }
        }, ERASE_HISTORY_DB_DELAY_MSECS, ERASE_HISTORY_DB_PERIOD_MSECS);

        scheduleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Catches everything so a failed SMS poll does not end the shared Timer
                    // thread.
                    SMSMessage.getInstance().reflash();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, QUERY_TWILIO_SMS_DELAY_MSECS, QUERY_TWILIO_SMS_PERIOD_MSECS);
    }

    public void run() {
        initialScheduler();
        long sec = System.currentTimeMillis();
        while (!stop) {
            try {
                // Waking every 100 ms is how often stop and the elapsed time are checked. An
                // interrupt is printed and the loop carries on.
                Thread.sleep(100);
            } catch (Exception e) {
                System.out.println("serviceDao.getAll() ERROR ");
                e.printStackTrace();
            }
            // Elapsed time is in whole seconds, so 20.9 s gives 20 and still waits. Passes
            // therefore run about every 21 s. The first pass runs at once, whatever the time.
            if ((((System.currentTimeMillis() - sec) / 1000) <= GENERAL_UPDATE_PERIOD_SECS) && !first)
                continue;

            if (first) {
                first = false;
            }

            // The timestamp is taken before the refresh work, so slow DAO calls shorten the wait
            // before the next pass.
            sec = System.currentTimeMillis();
            maintanceWebLogin();
            updateUserPort();
            allDevicesGroupData = new DeviceDAO().getAllorderbyStatus();
            allServicesData = new ServiceForwardingDAO().getAll();
        }
    }

    public void maintanceWebLogin() {
        DeviceStore.getInstance().maintanceWebLoginMap();
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

}
