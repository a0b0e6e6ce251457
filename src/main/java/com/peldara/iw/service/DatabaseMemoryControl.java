/*
 * Moves device, device-service, forwarding and block-list state between the database and the
 * in-memory DeviceStore in both directions. loadDatabase2Memory reads each table through its DAO
 * under lockDb2Mem, marks every loaded entry as already stored (add2Db false) and resets its live
 * status. updateMemory2Database, under lockMem2Db, writes the device, device-service and
 * forwarding maps back in that order, inserting entries whose add2Db flag is set and updating the
 * rest. Device rows go through batched prepared statements on two connections, with a commit every
 * SYNC_DB_RECORDS_NUMBER devices. eraseHistoryDatabase deletes old signal history on a rolling
 * window kept in the ini file.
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
	 * Held for the whole memory-to-database pass, so two writers cannot run at once.
	 */
	public static Object lockMem2Db = new Object();
	/**
	 * Held for the whole database-to-memory load.
	 */
	public static Object lockDb2Mem = new Object();
	/**
	 * Batch size for the device sync: each batch is executed and committed after this many devices
	 * have been processed.
	 */
	public static int SYNC_DB_RECORDS_NUMBER = 100;
	/**
	 * Cached erase start time; while null, the next erase call reads it from the ini file.
	 */
	private String eraseHistoryStartTime = null;
	
	public void loadDatabase2Memory()
	{
		long startTime = System.currentTimeMillis();
		
		synchronized (lockDb2Mem) {
			// All loaders share one try, so an exception in one skips every loader after it, and
			// the load is only logged.
			try {
				loadDevice2Memory();
				loadDeviceService2Memory();
				loadServiceForwarding2Memory();
				loadBlockList2Memory();
				loadSignalRecord2Memory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		LazyLog.trace("DatabaseMemoryControl", "Load DB 2 memory dt=" + (System.currentTimeMillis() - startTime));
	}

	public void updateMemory2Database()
	{
		long startTime 	= System.currentTimeMillis();
		long endTime 	= System.currentTimeMillis();
		// The three syncs run one after another inside the lock; the timings are logged only when
		// the memory-to-database debug flag is on.
		synchronized (lockMem2Db) {
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB))
				LazyLog.debug(this, "[DB][UPDATE][DEV][" + startTime + "]");
			updateDeviceMap2Database();
			endTime = System.currentTimeMillis();
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB))
				LazyLog.debug(this, "[DB][UPDATE][DEV]stop spend[" + (endTime - startTime) + "]");
			
			startTime = System.currentTimeMillis();
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB))
				LazyLog.warning(this, "[DB][UPDATE][DEV_SERV]Start[" + startTime + "]");
			updateDeviceServiceMap2Database();
			endTime = System.currentTimeMillis();
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB))
				LazyLog.debug(this, "[DB][UPDATE][DEV_SERV]stop spend[" + (endTime - startTime) + "]");
			
			startTime = System.currentTimeMillis();
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB))
				LazyLog.warning(this, "[DB][UPDATE][SERV_FR]Start[" + startTime + "]");
			updateForwardingMap2Database();
			endTime = System.currentTimeMillis();
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB))
				LazyLog.debug(this, "[DB][UPDATE][DEV_SERV]stop spend[" + (endTime - startTime) + "]");
		}		
	}
	
	private void loadSignalRecord2Memory() 
	{
		String enable = OcmConfig.getIniData("SERVER", "signal_record_enable");
		// Only a value that parses to exactly 1 enables recording; a missing or non-numeric value
		// throws NumberFormatException, which loadDatabase2Memory catches.
		SignalRecordDAO.enable = (Integer.parseInt(enable) == 1)? true:false;
	}

	private void loadBlockList2Memory()
	{
		BlockListDAO blockDAO = new BlockListDAO();
		List<BlockClient> blockLists = blockDAO.getAllBlockAction();
		// An empty table returns before the store is touched, so any block map already in memory
		// stays as it is.
		if (blockLists.size() <= 0) return;
		
		DeviceStore.getInstance().set2BlockList2BlockMap(blockLists);
		LazyLog.trace(this, "load BlockAction to mem");
	}
	
	private void loadDevice2Memory() 
	{
		DeviceDAO devDao = new DeviceDAO();
		List<Device> deviceList = devDao.getAll();
		Iterator<Device> devIter = deviceList.iterator();
		Device devNode = null;
		// An empty table returns here, before any store change.
		if (deviceList.size() <= 0) return;
		while (devIter.hasNext())
		{
			devNode = devIter.next();
			// A device loaded from the database always starts offline, whatever state was stored.
			devNode.setOnLine(false);
			DeviceCtrl deviceCtrl = new DeviceCtrl();
			
			deviceCtrl.setDeviceData(devNode);
			// Marks the device as already stored, so the next sync updates its row instead of
			// inserting it.
			deviceCtrl.setAdd2Db(false);
			System.out.println(devNode.macAddress);
			DeviceStore.getInstance().setDeviceCtrl2DeviceMap(deviceCtrl);
		}
	}
	
	private void loadDeviceService2Memory()
	{
		DeviceServiceDAO devServDao = new DeviceServiceDAO();
		List<DeviceService> devServList = devServDao.getAll();
		if (devServList.size() <= 0) return;
		Iterator<DeviceService> iter = devServList.iterator();	
		while (iter.hasNext())
		{
			DeviceService devServ = iter.next();
			devServ.setAdd2Db(false);
			// Services also start with status 0 on load.
			devServ.setStatus(0);
			DeviceStore.getInstance().setDeviceService2ServiceMap(devServ);

			LazyLog.debug(this, "load devServ to mem[" + devServ.getPortIdentify() + "]");
		}
	}

	private void loadServiceForwarding2Memory() 
	{
		ServiceForwardingDAO serviceForwardDao = new ServiceForwardingDAO();
		List<ServiceForwarding> forwardingList = serviceForwardDao.getAll();
		if (forwardingList.size() <= 0) return;
		Iterator<ServiceForwarding> iter = forwardingList.iterator();
		while (iter.hasNext())
		{
			ServiceForwarding serviceForwarding = iter.next();
			// Loaded forwardings are updated, not re-inserted, on the next sync.
			serviceForwarding.setAdd2Db(false);
			DeviceStore.getInstance().setServiceForwarding2FordingMap(serviceForwarding);
			LazyLog.trace(this, "load serFord to mem[" + serviceForwarding.getPortIdentify() + "]");
			
		}
	}

	public void eraseHistoryDatabase()
	{
		// Read from the ini file only once; later calls use the cached string.
		if (eraseHistoryStartTime == null)		
			eraseHistoryStartTime = OcmConfig.getIniData("SERVER", "record_erase_start_time");
		Timestamp recordTime = Timestamp.valueOf(eraseHistoryStartTime);	

		// A time before the epoch counts as unset: the current time is stored as the new start and
		// nothing is erased on this call.
		if (recordTime.getTime() < 0L)
		{
			recordTime = new Timestamp(System.currentTimeMillis());
			eraseHistoryStartTime = recordTime.toString();
			OcmConfig.setIniData("SERVER", "record_erase_start_time", eraseHistoryStartTime);
			return;
		}
		
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		// Verify current time and record start time.
		long intervalDay 	= (currentTime.getTime() - recordTime.getTime()) /86400000L;
		
		if (intervalDay > 30L)
		{
			// Example: with the start 40 days back, intervalDay is 40, history older than now
			// minus 15 days is erased, and that cut-off becomes the new start. The next erase then
			// comes once more than 30 whole days separate it from the cut-off, about 16 days
			// later.
			Timestamp newRecordTime = new Timestamp(currentTime.getTime() - 86400000L*15L);
			eraseHistoryStartTime = newRecordTime.toString();
			// Verify data is empty or not.
			SignalRecordDAO historyDAO = new SignalRecordDAO();
			// The count and the delete get the same two time bounds, so rows are deleted only
			// after the count finds some.
			if (historyDAO.getHistoryCount(newRecordTime, Timestamp.valueOf("1970-01-01 00:00:00")) > 0)
			{
				historyDAO.delHistoryByTime(newRecordTime, Timestamp.valueOf("1970-01-01 00:00:00"));
				LazyLog.info(this, "Erase history data before: " + newRecordTime.toString());
			}
				
			else
				LazyLog.warning(this, "History data empty before: " + newRecordTime.toString());
			
			// The new start is stored whether or not any rows were deleted.
			OcmConfig.setIniData("SERVER", "record_erase_start_time", eraseHistoryStartTime);
						
				
		}
	
	}

	
	/**
	 * @brief Only scan and sync devInfoMap.
	 */
	private void updateDeviceMap2Database()
	{
		ConcurrentHashMap<String, DeviceCtrl> devInfoMap = DeviceStore.getInstance().getDeviceMap();
		if (devInfoMap.size() <= 0) return;	
		
		// Inserts and history rows go through connectionAdd, updates through connectionUpdate.
		// Auto-commit is off on both, so rows are written only by the executeBatchAndCommit calls.
		DbUtil dbutilAdd = new DbUtil();
		DbUtil dbutilUpdate = new DbUtil();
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
		
		if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB))
			LazyLog.warning(this, "call dev info start");
		/**
		 * Separate into 3 basic processes:
		 * 
		 * Update (using for most case):
		 * 1. Get update or insert
		 * 2. Execute batches and commit every SYNC_DB_RECORDS_NUMBER records and at the end.
		 * 3. close all batch
		 * 
		 * Add (only online the first time):
		 * 1. Get update or insert
		 * 2. Execute batches and commit every SYNC_DB_RECORDS_NUMBER records and at the end.
		 * 3. close all batch
		 * 
		 * History (for add new signal state):
		 * 1. Try to add batch.
		 * 2. Execute batches and commit every SYNC_DB_RECORDS_NUMBER records and at the end.
		 * 3. close all batch.
		 * */
		
		PreparedStatement psAdd 		= null;
		PreparedStatement psUpdate 		= null;
		PreparedStatement psHistory 	= null;
		
		// Iteration runs under the DeviceStore map lock, and the finally block releases it even if
		// a device throws an unchecked exception. Batches still pending are flushed after the lock
		// is released.
		try {		
			// Constraint all modification in devInfoMap
			DeviceStore.getInstance().lockDeviceMap();	
			int syncCounter = 0;			
			/** -----------------------------------------------------------------
			 * Sync device info map into database.
			 */
			DeviceDAO devDao = new DeviceDAO();
			for (Map.Entry<String, DeviceCtrl> entry : devInfoMap.entrySet())
			{
				DeviceCtrl devCtrl = entry.getValue();
				// A null value is skipped and not counted toward the batch size.
				if (devCtrl == null) continue;
				
				/**
				 * Try 2 batch history in here.
				 * IMPORTANT: using devCtrl internal lock to constraint modification in devCtrl.
				 */
				synchronized (devCtrl) {
					/**
					 * 1. Update device information to database.
					 */
					devCtrl.updateDeviceNodeOnLineStatus();				
					if (syncCounter == 0)
						LazyLog.debug(this, "[DatabaseMemoryControl] Sync devCtrl start");					
					try {
						Device devInMem = devCtrl.getDeviceData();
						if (devInMem == null)
						{
							LazyLog.warning(this, "[DatabaseMemoryControl] Device not in mem, failed");
							continue;
						}	
						boolean ret 		= false;
						boolean needUpdate	= true;
						
						/**
						 * Get update or insert
						 * */
						if (devCtrl.isAdd2Db())
						{
							// Each flagged device costs one database read by MAC. If the MAC is
							// already in the table, needUpdate stays true and the device is
							// updated instead of inserted.
							Device devInDb = devDao.getDevice(devInMem.getMacAddress());
							if (devInDb == null)
							{
								LazyLog.debug(this,"[DatabaseMemoryControl][ADD][" + devInMem.getMacAddress() + "]");
								try {
									// Statements are prepared lazily, on the first device that
									// needs one, and reused for the whole pass.
									if (psAdd == null)
										psAdd = DeviceDAO.prepareAddDeviceStatement(connectionAdd);
								} catch (SQLException e1) {
									LazyLog.warning(this, "prepare add stm failed:" + e1.toString());
									psAdd = null;
								}		
								// If preparing fails, this device is skipped; a later device tries
								// to prepare again.
								if (psAdd == null) continue;
								ret = DeviceDAO.addDeviceBatch(psAdd, devInMem);
								needUpdate = false;
							}
							else
								LazyLog.warning(this,"[DatabaseMemoryControl][ADD][" + devInMem.getMacAddress() + "] Duplicate device in db.");
						}
						
						if (needUpdate)
						{
							LazyLog.trace(this,"[DatabaseMemoryControl][UPDATE][" + devInMem.getMacAddress() + "]");
							try {
								if (psUpdate == null)
									psUpdate = DeviceDAO.prepareUpdateDeviceStatement(connectionUpdate);
							} catch (SQLException e1) {
								LazyLog.warning(this, "prepare update stm failed:" + e1.toString());
								psUpdate = null;
							}
							if (psUpdate == null) continue;
							ret = DeviceDAO.updateDeviceBatch(psUpdate, devInMem);							
						}
						
						
						/**
						 * Add history batch.
						 */						
						if (ret || needUpdate)
							devCtrl.setAdd2Db(false);
						if (psHistory == null)
							psHistory = SignalRecordDAO.prepareAddHistoryStatement(connectionAdd);
						// A history row is batched only when the add or update reported success.
						if (ret)
							SignalRecordDAO.addHistoryBatch(psHistory, devInMem);
					} catch (SQLException e) {
						e.printStackTrace();
						continue;
					}	
					
					// Example: with 250 devices processed, batches are flushed at 100 and 200, and
					// the remaining 50 are flushed after the loop.
					if (++syncCounter % SYNC_DB_RECORDS_NUMBER == 0)
					{
						if (psAdd != null)
							DeviceDAO.executeBatchAndCommit(connectionAdd, psAdd, false);
						if (psUpdate != null)
							DeviceDAO.executeBatchAndCommit(connectionUpdate, psUpdate, false);
						if (psHistory != null)
							SignalRecordDAO.executeBatchAndCommit(connectionAdd, psHistory, false);					
					}
				}
			}
			
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB))
				LazyLog.warning(this, "call dev info end");

			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			DeviceStore.getInstance().unlockDeviceMap();
		}
		
		/**
		 * Execute remaining batches and close all statement.
		 * */
		if (psAdd != null) {
			// Flushes whatever is left after the last full batch, then closes the statement.
			DeviceDAO.executeBatchAndCommit(connectionAdd, psAdd, true);
			try {
				psAdd.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
		
		if (psUpdate != null) {
			DeviceDAO.executeBatchAndCommit(connectionUpdate, psUpdate, true);
			try {
				psUpdate.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
		
		if (psHistory != null) {
			SignalRecordDAO.executeBatchAndCommit(connectionAdd, psHistory, true);
			try {
				psHistory.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}

		
		// Close connections.
		try {
			// Statements are closed before their connections, and DbUtil is closed last.
			if (connectionAdd != null && !connectionAdd.isClosed())
				connectionAdd.close();
			if (connectionUpdate != null && !connectionUpdate.isClosed())
				connectionUpdate.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		dbutilAdd.close();
		dbutilUpdate.close();
	}
	
	private void updateDeviceServiceMap2Database()
	{
		DeviceServiceDAO devServDao = new DeviceServiceDAO();
		ConcurrentHashMap<String, DeviceService> devServMap	= DeviceStore.getInstance().getServiceMap();
		if (devServMap.size() <= 0) return;
		
		// Each entry is inserted or updated with its own DAO call, not batched.
		DeviceStore.getInstance().lockDevServMap();
		for (Map.Entry<String, DeviceService> entry : devServMap.entrySet())
		{
			DeviceService devServ = entry.getValue();
			if (devServ.isAdd2Db())
			{
				// The flag is cleared before the insert, so the entry is updated, not re-inserted,
				// on the next pass whatever the insert returns.
				devServ.setAdd2Db(false);
				devServDao.addDeviceService(devServ);
			}
			else
				devServDao.updateDeviceSerice(devServ);
		}
		DeviceStore.getInstance().unlockDevServMap();
	}
	
	private void updateForwardingMap2Database()
	{
		ServiceForwardingDAO forwardingDao = new ServiceForwardingDAO();
		ConcurrentHashMap<String, ServiceForwarding> forwardMap = DeviceStore.getInstance().getForwardingMap();
		if (forwardMap.size() <= 0) return;
		
		DeviceStore.getInstance().lockForwardingMap();
		try {
		for (Map.Entry<String, ServiceForwarding> entry : forwardMap.entrySet())
		{
			ServiceForwarding servForward = entry.getValue();
			if (servForward.isAdd2Db())
			{
				servForward.setAdd2Db(false);
				// New forwardings are inserted without computing a status.
				forwardingDao.add(servForward);
			}
			else
			{
				String key = servForward.getPortIdentify();				
				// Looks up the proxy's accept thread keyed by the forwarding's port identifier, to
				// derive the stored status.
				ClientAcceptWorkThread clientAcceptThread = (ClientAcceptWorkThread)SocketStart.getBehindProxy().getAcceptThread().getThreadsMap().get(key);
				// Status: 2 = user connected, 1 = accept thread without user, 0 = no accept thread
				if (clientAcceptThread != null)
				{
					if (clientAcceptThread.isUserConnected())					
						servForward.setStatus(2);
					else			
						servForward.setStatus(1);
				}
				else
					servForward.setStatus(0);
				
				forwardingDao.update(servForward);
			}
		}
		} finally {
			DeviceStore.getInstance().unlockForwardingMap();
		}
	}
}
