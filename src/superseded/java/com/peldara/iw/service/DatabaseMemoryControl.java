/*
 * Moves device state between the database and the in-memory DeviceStore. loadDatabase2Memory fills
 * the store, updateMemory2Database writes devices, device services and service forwardings back,
 * and eraseHistoryDatabase trims old signal history. An add2Db flag on each object chooses between
 * an insert and an update, and loading clears it so rows read from the database are later updated
 * rather than inserted again. Device writes are batched over two connections, one for inserts and
 * one for updates, with periodic commits and a final flush after the device map is unlocked.
 */
package com.peldara.iw.service;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.db.dao.BlockListDAO;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.DeviceServiceDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.db.dao.SignalRecordDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.model.BlockClient;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.proxy.ClientAcceptWorkThread;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseMemoryControl {
    /**
     * Static, so every instance shares the locks; a load and a sync hold different locks, so
     * neither waits for the other.
     */
    public static Object lockMem2Db = new Object();
    public static Object lockDb2Mem = new Object();
    /**
     * Entries counted between intermediate commits in updateDeviceMap2Database. With 100, a map of
     * 250 devices commits after the 100th and 200th entries, and the last 50 go in the final
     * flush.
     */
    public static int SYNC_DB_RECORDS_NUMBER=100;
    
    
    
    /**
     * Load status from DB into memory
     */
    public void loadDatabase2Memory() {
        long startTime = System.currentTimeMillis();

        synchronized (lockDb2Mem) {

            // All loaders share one try, so an exception in any of them skips the ones after it.
            // For example, a failed device-service load leaves forwardings, block rules and the
            // signal-record flag unloaded.
            try {
                this.loadDevice2Memory();
                this.loadDeviceService2Memory();
                this.loadServiceForwarding2Memory();
                this.loadBlockList2Memory();
                this.loadSignalRecord2Memory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LazyLog.trace("DatabaseMemoryControl", "Load DB 2 memory dt=" + (System.currentTimeMillis() - startTime));
    }
    
    /**
     * Sync status to DB
     */
    public void updateMemory2Database() {
        
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        synchronized (lockMem2Db) {
            
            if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB)){ 
               LazyLog.debug(this, "[DB][UPDATE][DEV]["+startTime+"]" );
            }

            // Devices, services and forwardings are written in that order. startTime is reset
            // before each step, so each logged span covers only that step.
            updateDeviceMap2Database();
            
            endTime = System.currentTimeMillis();
            if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB)){ 
                LazyLog.debug(this, "[DB][UPDATE][DEV]stop spend[" +( endTime - startTime)+"]" );
             }
            startTime = System.currentTimeMillis();
            if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB)){ 
                LazyLog.warning(this, "[DB][UPDATE][DEV_SERV]Start[" +startTime+"]" );
             }
            updateDeviceServiceMap2Database();
            
            endTime = System.currentTimeMillis();
            if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB)){ 
                LazyLog.debug(this, "[DB][UPDATE][DEV_SERV]stop spend[" +( endTime - startTime)+"]" );
             }
            startTime = System.currentTimeMillis();
            if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB)){ 
                LazyLog.warning(this, "[DB][UPDATE][SERV_FR]Start[" +startTime+"]" );
             }
            updateForwardingMap2Database();
            
            endTime = System.currentTimeMillis();
            if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB)){ 
                LazyLog.debug(this, "[DB][UPDATE][DEV_SERV]stop spend[" +( endTime - startTime)+"]" );
             }
        }
    }
    
    private void loadSignalRecord2Memory() {
        String enable = OcmConfig.getIniData("SERVER", "signal_record_enable");
        // Any integer other than 1 disables recording. A non-numeric value throws
        // NumberFormatException, which loadDatabase2Memory catches and prints.
        SignalRecordDAO.enable = (Integer.parseInt(enable)==1? true:false);
    }
    
    private void loadBlockList2Memory() {
        BlockListDAO blockDAO = new BlockListDAO();
        List<BlockClient> blockLists = blockDAO.getAllBlockAction();
        // An empty rule set returns before the store is touched, so any rules already in memory
        // are kept.
        if (blockLists.size() <= 0) { return; }
        DeviceStore.getInstance().set2BlockList2BlockMap(blockLists);
        LazyLog.trace(this, "load BlockAction to mem");
    }
    
    private void loadDevice2Memory() {
        DeviceDAO devDao = new DeviceDAO();
        List<Device> deviceList = devDao.getAll();
        Iterator<Device> devIter = deviceList.iterator();
        Device devNode = null;
        if(deviceList.size() <= 0){
           return; 
        }
        while (devIter.hasNext()) {
            devNode = devIter.next();
            // Every loaded device starts offline, and clearing add2Db sends its row to the update
            // path on the next sync.
            devNode.setOnLine(false);
            DeviceCtrl deviceCtrl = new DeviceCtrl();
            deviceCtrl.setDeviceData(devNode);
            deviceCtrl.setAdd2Db(false);
            DeviceStore.getInstance().setDeviceCtrl2DeviceMap(deviceCtrl);
        }
        
    }
    
    private void loadDeviceService2Memory() {
        DeviceServiceDAO devServDao = new DeviceServiceDAO();
        List<DeviceService> devServList = devServDao.getAll();
        if(devServList.size() <= 0){
            return; 
         }
        Iterator<DeviceService> iter = devServList.iterator();
        while (iter.hasNext()) {
            DeviceService devServ = iter.next();
            devServ.setAdd2Db(false);
            // Services are loaded with status 0 and add2Db cleared, so their next sync is an
            // update.
            devServ.setStatus(0);
            DeviceStore.getInstance().setDeviceService2ServiceMap(devServ);
            LazyLog.debug(this, "load devServ to mem[" + devServ.getPortIdentify() + "]");
        }
    }
    
    private void loadServiceForwarding2Memory() {
        ServiceForwardingDAO serviceForwardDao = new ServiceForwardingDAO();
        List<ServiceForwarding> forwardingList = serviceForwardDao.getAll();
        if(forwardingList.size() <= 0){
            return; 
        }
        Iterator<ServiceForwarding> iter = forwardingList.iterator();
        while (iter.hasNext()) {
            ServiceForwarding serviceForwarding = iter.next();
            serviceForwarding.setAdd2Db(false);
            DeviceStore.getInstance().setServiceForwarding2FordingMap(serviceForwarding);
            LazyLog.trace(this, "load serFord to mem[" + serviceForwarding.getPortIdentify() + "]");
        }
    }
    
    
    /**
     * Read from the ini file on first use, then replaced whenever a new erase point is chosen.
     */
    private String eraseHistoryStartTime = null;
    public void eraseHistoryDatabase() {
        if(eraseHistoryStartTime == null) {
            eraseHistoryStartTime = OcmConfig.getIniData("SERVER", "record_erase_start_time");
        }
       
        // Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] format and throws
        // IllegalArgumentException otherwise.
        Timestamp recordTime  =  Timestamp.valueOf(eraseHistoryStartTime);
        
        // A start time before the 1970 epoch counts as unset: the start is set to now and saved,
        // and nothing is erased on this call.
        if(recordTime.getTime() < 0) {
            recordTime = new Timestamp(System.currentTimeMillis());
            eraseHistoryStartTime = recordTime.toString(); 
            OcmConfig.setIniData("SERVER", "record_erase_start_time", eraseHistoryStartTime);
            
            return;
        }
        
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        
        // Whole days, truncated by integer division: 30 days and 23 hours gives 30, which does not
        // yet trigger an erase.
        long intervalDay = (( currentTime.getTime() - recordTime.getTime() ) /( 24*60*60*1000));
        
        // after more than 30 days, erase history older than 15 days
        if(intervalDay > 30) {
            // 15 days is 1,296,000,000 ms, which fits in an int. Example: with a start 40 days
            // ago, rows before now minus 15 days are deleted and that cutoff becomes the new
            // start. The next erase therefore waits until more than 30 days have passed since the
            // cutoff, about 16 days from now.
            Timestamp newRecordTime = new Timestamp(currentTime.getTime() - 15*24*60*60*1000);
            eraseHistoryStartTime = newRecordTime.toString();
            
            SignalRecordDAO historyDAO = new SignalRecordDAO();
            
            // The count only decides between deleting and logging an empty result; the same two
            // bounds go to the delete.
            if(historyDAO.getHistoryCount(newRecordTime, Timestamp.valueOf("1970-01-01 00:00:00")) > 0) {
                historyDAO.delHistoryByTime(newRecordTime, Timestamp.valueOf("1970-01-01 00:00:00"));
                LazyLog.info(this, "Erase history data before: "+newRecordTime.toString());
              
            }else {
                LazyLog.warning(this , "History data empty before: " + newRecordTime.toString());
            }
          
            // The new start point is saved whether or not any rows were deleted.
            OcmConfig.setIniData("SERVER", "record_erase_start_time", eraseHistoryStartTime);
            
        }
           
    }
    
    
    
    private void updateDeviceMap2Database() {
        DeviceDAO devDao = new DeviceDAO();
        ConcurrentHashMap<String, DeviceCtrl> devInfoMap = DeviceStore.getInstance().getDeviceMap();
        if(devInfoMap.size() <= 0){
            return; 
        }
        DbUtil dbutilAdd = new DbUtil();
        DbUtil dbutilUpdate = new DbUtil();
        // Inserts and updates use separate connections with auto-commit off, so each connection's
        // statements stay in an open transaction until they are committed.
        Connection connectionAdd = dbutilAdd.getConnection();
        try {
            connectionAdd.setAutoCommit(false);
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        Connection connectionUpdate = dbutilUpdate.getConnection();
        
        try {
            connectionUpdate.setAutoCommit(false);
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB)){ 
            LazyLog.warning(this, "call dev info start" );
         }
        // Statements are prepared on first need, so a sync with only updates never prepares the
        // insert pair. A failed prepare leaves the statement null and is tried again for the next
        // device that needs it.
        PreparedStatement psAdd = null, psUpdate = null, psHistory = null, psHistoryUpdate = null;
        
        try {
        
           // The device map is unlocked in finally even if the loop throws; the final flushes
           // below run after the unlock.
           DeviceStore.getInstance().lockDeviceMap();
           int syncCounter = 0;
           for (Map.Entry<String, DeviceCtrl> entry : devInfoMap.entrySet()) {
               
               DeviceCtrl devCtrl = entry.getValue();
               if (devCtrl == null) {
                   continue;
               }
               // Each DeviceCtrl is locked on its own while it is read and batched, so other
               // threads using that object wait only for this entry.
               synchronized (devCtrl) {
                   
                   
                   if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB)&&syncCounter == 0){ 
                       LazyLog.warning(this, "devCtrl start" );
                   
                   }
                   try {
                           // new devices go through the add connection, known ones through the update connection
                           boolean ret = false;
                           if (devCtrl.getDeviceData() == null) {
                               // This continue, like those after a failed prepare, skips
                               // syncCounter++, so skipped entries do not count toward the next
                               // intermediate commit.
                               continue;
                           }
                           Device devInDb = devDao.getDevice(devCtrl.getDeviceData().getMacAddress().toLowerCase());
                           
                           // An insert is chosen when the entry is flagged new or no row exists
                           // for its lower-cased MAC address; otherwise the row is updated.
                           if(devCtrl.isAdd2Db()|| devInDb == null) {
                           
                            
                               try {
                                   if(psAdd == null) {
                                       psAdd = DeviceDAO.prepareAddDeviceStatement(connectionAdd);
                                       psHistory = SignalRecordDAO.prepareAddHistoryStatement(connectionAdd);
                                   }
                               }catch(SQLException e) {
                                   LazyLog.warning(this, "prepare add stm failed:"+e.toString());
                                   psAdd = null;
                               }
                               if(psAdd == null) {
                                   continue;
                               }
                               
                               if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DB_SERVICE)){ 
                                   Device dev = devCtrl.getDeviceData();
                                   if(dev == null){
                                       LazyLog.warning(this, "[DB][ADD]Failed" );
                                   }else{
                                    LazyLog.warning(this, "[DB][ADD]["+dev.getMacAddress()+"]" );
                                   }
                               }
                            
                               // On success add2Db is cleared and a history row is batched on the
                               // same connection. On failure the flag stays set, so the next sync
                               // tries the insert again.
                               ret = DeviceDAO.addDeviceBatch(psAdd, devCtrl.getDeviceData());
                               if (ret) {
                                   devCtrl.setAdd2Db(false);
                                   SignalRecordDAO.addHistoryBatch(psHistory, devCtrl.getDeviceData());
                                   
                               } else {
                                   
                                   
                                   LazyLog.warning(this, "[DB] Add device failed mac=" + devCtrl.getDeviceData().getMacAddress()   );
                               } 
                           }else {
                               devCtrl.updateDeviceNodeOnLineStatus();
                               devCtrl.setAdd2Db(false);
                               if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DB_SERVICE)){ 
                                   Device dev = devCtrl.getDeviceData();
                                   if(dev == null){
                                       LazyLog.warning(this, "[DB][UP]Failed" );
                                   }else{
                                    LazyLog.warning(this, "[DB][UP]["+dev.getMacAddress()+"]" );
                                    if(dev.getServerName().length() <= 0){
                                        LazyLog.warning(this, "[DB][UP]["+dev.getMacAddress()+"] empty server name" );
                                    }
                                    if(dev.getRssi() == 0){
                                        LazyLog.warning(this, "[DB][UP]["+dev.getMacAddress()+"] rssi zero" );
                                    }
                                    if(dev.getServerName().length() == 0){
                                        LazyLog.warning(this, "[DB][UP]["+dev.getMacAddress()+"] server name empty" );
                                    }
                                   }
                                }
                               
                               try {
                                   if(psUpdate == null) {
                                   
                                       // update for another connection
                                       psUpdate = DeviceDAO.prepareUpdateDeviceStatement(connectionUpdate);
                                       psHistoryUpdate = SignalRecordDAO.prepareAddHistoryStatement(connectionUpdate);
                                   
                                   }
                               }catch(SQLException e) {
                                   LazyLog.warning(this, "prepare update stm failed:"+e.toString());
                                   psUpdate = null;
                               }
                               if(psUpdate == null) {
                                   continue;
                               }
                               
                               // The update and its history row both go to the update connection,
                               // and history is batched only when the update call returns true.
                               ret = DeviceDAO.updateDeviceBatch(psUpdate, devCtrl.getDeviceData());
                               if (ret) {
                                   SignalRecordDAO.addHistoryBatch(psHistoryUpdate, devCtrl.getDeviceData());
                               } 
                           }
                   } catch (SQLException e) {
                       e.printStackTrace();
                   }
                   
                   syncCounter++;
                   // Every SYNC_DB_RECORDS_NUMBER counted entries, both pending batch pairs are
                   // executed and committed, which bounds the size of each open batch.
                   if(syncCounter % SYNC_DB_RECORDS_NUMBER == 0) {
                       if(psAdd != null) {
                           DeviceDAO.executeBatchAndCommit(connectionAdd, psAdd,false);
                           SignalRecordDAO.executeBatchAndCommit(connectionAdd, psHistory,false);
                       }
                       if(psUpdate != null) {
                           DeviceDAO.executeBatchAndCommit(connectionUpdate, psUpdate,false);
                           SignalRecordDAO.executeBatchAndCommit(connectionUpdate, psHistoryUpdate,false);
                       }
                       
                       
                   }
               }
           }
           if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB)){ 
               LazyLog.warning(this, "call dev info end" );
            }

       } finally {
           DeviceStore.getInstance().unlockDeviceMap();
       }
        // The final flushes pass true instead of false and then close the statements. They run
        // only for connections whose statements were prepared.
        if(psAdd != null) {
            DeviceDAO.executeBatchAndCommit(connectionAdd, psAdd, true);
             SignalRecordDAO.executeBatchAndCommit(connectionAdd, psHistory,true);
            try {
                psAdd.close();
                psHistory.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if(psUpdate != null) {
            DeviceDAO.executeBatchAndCommit(connectionUpdate, psUpdate, true);
             SignalRecordDAO.executeBatchAndCommit(connectionUpdate, psHistoryUpdate,true);
            try {
                psUpdate.close();
                psHistoryUpdate.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        
        // Connections are closed before their DbUtil objects, each in its own try, so one failure
        // does not stop the other closes.
        try {
            if(connectionAdd != null) {
                connectionAdd.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if(connectionUpdate != null) {
                connectionUpdate.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        dbutilAdd.close();
        dbutilUpdate.close();
        
      
    }
    
    
    
    private void updateDeviceServiceMap2Database() {
        DeviceServiceDAO devServDao = new DeviceServiceDAO();
        
        ConcurrentHashMap<String, DeviceService> devServMap = DeviceStore.getInstance().getServiceMap();
        
        if(devServMap.size() <= 0){
            return; 
        }
        DeviceStore.getInstance().lockDevServMap();
        for (Map.Entry<String, DeviceService> entry : devServMap.entrySet()) {
            DeviceService devServ = entry.getValue();
            // The flag is cleared before the insert, so this service takes the update path on the
            // next sync whatever the insert's outcome.
            if (devServ.isAdd2Db()) {
                devServ.setAdd2Db(false);
                devServDao.addDeviceService(devServ);
            } else {
                devServDao.updateDeviceSerice(devServ); // sync
                                                        // status
            }
        }
        DeviceStore.getInstance().unlockDevServMap();
    }
    
    private void updateForwardingMap2Database() {
        ServiceForwardingDAO forwardingDao = new ServiceForwardingDAO();
        ConcurrentHashMap<String, ServiceForwarding> forwardMap = DeviceStore.getInstance().getForwardingMap();
        if(forwardMap.size() <= 0){
            return; 
        }
        // The unlock is in finally, so an exception from the DAO or the proxy lookup still
        // releases the forwarding map.
        DeviceStore.getInstance().lockForwardingMap();
        try {
        for (Map.Entry<String, ServiceForwarding> entry : forwardMap.entrySet()) {
            ServiceForwarding servForward = entry.getValue();
            if (servForward.isAdd2Db()) {
                servForward.setAdd2Db(false);
                forwardingDao.add(servForward);
            } else {
                String key = servForward.getPortIdentify();
                // Status comes from the proxy's accept thread for this port identifier: 2 when the
                // thread exists and a user is connected, 1 when it exists with no user, 0 when
                // there is none. Only entries already in the database get this refresh.
                ClientAcceptWorkThread clientAcceptThread = (ClientAcceptWorkThread) SocketStart.getBehindProxy()
                    .getAcceptThread().getThreadsMap().get(key);
                if (clientAcceptThread != null) {
                    if (clientAcceptThread.isUserConnected()) {
                        servForward.setStatus(2);
                    } else {
                        servForward.setStatus(1);
                    }
                } else {
                    servForward.setStatus(0);
                }
                forwardingDao.update(servForward);
            }
        }
        } finally {
            DeviceStore.getInstance().unlockForwardingMap();
        }
    }
}
