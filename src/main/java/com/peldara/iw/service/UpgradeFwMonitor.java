/*
 * Drives firmware upgrades of devices through a database-backed wait queue and an in-memory run
 * queue keyed by MAC address. A periodic call to firmwareUpgradeChecking does three things: it
 * moves waiting records into the run queue when the device's TCP thread is connected and idle, it
 * handles database rows marked running that the run queue no longer holds, and it writes each
 * run-queue entry's status back to the database. Device reports reach the run queue through the
 * static setters, which take the same lockUpgradeRunQ that guards each monitor phase. Failures
 * that may be transient get a per-device retry record with a wait time and a limit. Other
 * failures, success and used-up retries persist the final status and drop the device from both
 * maps.
 */
package com.peldara.iw.service;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.dao.UpgradeFwProcDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadTCP;
import com.peldara.iw.dsci.header.tcp.UpgradeFwReport;
import com.peldara.iw.model.UpgradeFwProc;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 在MoxaIcon 內部做韌體更新處理
 */
public class UpgradeFwMonitor {

	/**
	 * Status values stored in UpgradeFwProc. Positive values mean waiting or in progress and
	 * negative values mean failures. FRM_CHECK_OK and FRM_UPGRADE_OK share 0, so every status
	 * check below treats 0 as a finished upgrade.
	 */
	public static final int FRM_WAIT_START = 99;
	public static final int FRM_WAIT_RETRY = 88;

	public static final int FRM_RX_PROGRESSING = 2;
	public static final int FRM_CHECK_WRITE_FLASH = 1;
	public static final int FRM_CHECK_OK = 0;
	public static final int FRM_UPGRADE_OK = 0;

	public static final int FRM_HEADER_ERR = -1;
	public static final int FRM_FORMAT_ERR = -2;
	public static final int FRM_CKS_ERR = -3;
	public static final int FRM_UNKNOWN_ERR = -4;

	public static final int FRM_TIMEOUT = -5;

	public static final int FRM_KRN_LOGO_ERR = -11;
	public static final int FRM_KRN_LEN_ERR = -12;
	public static final int FRM_KRN_CKS_ERR = -13;
	public static final int FRM_KRN_PLATFORM_ID = -14;

	public static final int FRM_FS_NOTSUPPORT = -21;
	public static final int FRM_FS_FORMAT_ERR = -22;
	public static final int FRM_FS_FILE_OPEN = -23;

	public static final int FRM_USER_CANCEL = -24;

	public static final int FRM_CONNECT_NULL = -96;
	public static final int FRM_UP_FAIL = -97;

	public static final int FRM_NO_CONNECT_SERVER = -98;
	public static final int FRM_NO_CONNECT_ONCELL = -99;
	public static List<UpgradeFwProc> upgradingDevice = null;
	/**
	 * Retry records keyed by MAC address. A record exists only between a device's first retry and
	 * its finish, success or terminal failure, which all remove it.
	 */
	public final HashMap<String, RetryStruct> retryMap = new HashMap<String, RetryStruct>();

	/**
	 * Retry bookkeeping for one device: at most retryLimit retries, each started only after
	 * retryWaitTime seconds have passed since the last doRetry.
	 */
	public class RetryStruct {
		public int retryLimit = 2;
		public int retryWaitTime = 30;
		public int retryCount = 0;
		public long retryStartTime = System.currentTimeMillis();
		public boolean isMoreThan = false;

		/**
		 * With the default limit of 2, this returns true for counts 0 and 1 and false from 2 on.
		 */
		public boolean isCanRetry() {
			if (retryLimit <= this.retryCount) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Counts one retry and restarts the wait period measured by isRetryTimeOut.
		 */
		public void doRetry() {
			this.retryCount++;
			this.retryStartTime = System.currentTimeMillis();
		}
		
		public boolean isRetryTimeOut() {
			// Elapsed milliseconds are truncated to whole seconds before the strict comparison.
			// For example, 30,999 ms gives 30, which is not greater than 30, while 31,000 ms gives
			// 31, so the wait effectively lasts 31 seconds.
			if ((System.currentTimeMillis() - this.retryStartTime) / 1000 > retryWaitTime) {
				return true;
			}
			return false;
		}

		public void setRetryStartTime() {
			retryStartTime = System.currentTimeMillis();
		}
	}

	public void firmwareUpgradeChecking() {

		// The run queue is the live map shared with the static setters, not a copy.
		HashMap<String, UpgradeFwProc> runDeviceMap = getUpgradeFwDeviceRunQueue();
		UpgradeFwProcDAO upFwDao = new UpgradeFwProcDAO();
		//若UpgradeRun queue 還未初始化, 則不會執行Monitor 的動作
		if( runDeviceMap == null ){
			LazyLog.warning(this,"Empty running Q" );
			return;
		}

		// Skips all work only when the wait queue, the in-memory run queue and the database run
		// records are all empty.
		if (upFwDao.getWaitQuantityOf(1).size() <= 0 && runDeviceMap.size() <= 0 && upFwDao.getRunQuantityOf(1).size() <= 0) {
			LazyLog.trace(this, "[upFw]== wait  queue size ==0 and run queue == 0");
			return;
		}

		// The three phases take the lock separately, so device reports can update run-queue
		// entries between phases. The order matters: newly started devices are in the map before
		// the database check, which would otherwise mark them as lost.
		synchronized (lockUpgradeRunQ) {

			LazyLog.trace(this, "[upFw][check][Wait->Run]");

			// Wait -> RunQueue
			moveWait2RunQueue(runDeviceMap, upFwDao);
		}

		synchronized (lockUpgradeRunQ) {
			// do finish the unfinish Run device
			LazyLog.trace(this, "[upFw][check][DB->runQ]");
			checkRuningInDBNotInQueue(runDeviceMap, upFwDao);
		}

		synchronized (lockUpgradeRunQ) {
			// update status check
			LazyLog.trace(this, "[upFw][check][runQ->DB]");
			updeteRunningQueueToDb(runDeviceMap, upFwDao);
		}
	}

	/**
	 * Walks a snapshot of the run-queue keys and picks an action from the entry's status and its
	 * TCP thread. Success and terminal failure persist the status and remove the entry. Transient
	 * trouble goes to checkRetryUpgradeFw. Progress with a live upgrading thread is simply written
	 * to the database.
	 */
	private void updeteRunningQueueToDb(HashMap<String, UpgradeFwProc> runDeviceMap, UpgradeFwProcDAO upFwDao) {
		String key;
		ProcessThreadTCP pt;
		RetryStruct retryCheck;
		List key_list = new ArrayList(runDeviceMap.keySet());
		UpgradeFwProc fwProc;

		for (int i = 0; i < runDeviceMap.size(); i++) {
			key = key_list.get(i).toString();
			fwProc = runDeviceMap.get(key);

			pt = DeviceStore.getInstance().getTCPThread(key);
			retryCheck = retryMap.get(key);

			// case, 已進入更新完成
			if (fwProc.getStatus() == UpgradeFwMonitor.FRM_UPGRADE_OK) {
				upgradeSuccess(key, fwProc, retryCheck);
				// upgradeSuccess removed this key from the map, so removing it from the snapshot
				// and stepping i back keeps the index and the loop bound (the map size) in step.
				key_list.remove(i);
				i--;
				continue;
			}

			if (pt == null) {
				// Without a thread, only the connection-loss and timeout codes get another chance;
				// every other negative status ends the upgrade here.
				if (fwProc.getStatus() < 0) {
					LazyLog.warning(this,
							"[upFw][" + fwProc.getMacAddress() + "][FW_FAIL][" + fwProc.getStatus() + "]update2DB pt is null");
					if (fwProc.getStatus() == FRM_NO_CONNECT_SERVER || fwProc.getStatus() == FRM_NO_CONNECT_ONCELL
							|| fwProc.getStatus() == FRM_TIMEOUT) {
						// case 短暫連線or 連線逾時後丟棄
						checkRetryUpgradeFw(key, fwProc, retryCheck,true);
					} else {
						upgradeTerminal(key, fwProc, retryCheck);
						key_list.remove(i);
						i--;
						continue;
					}
				} else {
					// A device that loses its thread while writing flash or receiving data is
					// marked FRM_NO_CONNECT_ONCELL, then passes through the retry logic. Waiting
					// statuses such as FRM_WAIT_RETRY reach the retry logic unchanged.
					if (fwProc.getStatus() == FRM_CHECK_WRITE_FLASH) {
						fwProc.setStatus(UpgradeFwMonitor.FRM_NO_CONNECT_ONCELL);
						LazyLog.warning(this,
								"[upFw][" + fwProc.getMacAddress() + "][W_FLASH]update2DB(WFLASH) pt is null");
					}
					if (fwProc.getStatus() == FRM_RX_PROGRESSING) {
						fwProc.setStatus(UpgradeFwMonitor.FRM_NO_CONNECT_ONCELL);
						LazyLog.warning(this,
								"[upFw][" + fwProc.getMacAddress() + "][FW_RX]update2DB pt is null");
					}
					checkRetryUpgradeFw(key, fwProc, retryCheck,true);
					upFwDao.update(fwProc);
				}
			} else {
				// Covers every negative code from -1 to -97, including FRM_TIMEOUT and
				// FRM_USER_CANCEL. Only FRM_NO_CONNECT_SERVER and FRM_NO_CONNECT_ONCELL fall
				// through to the connection checks.
				if (fwProc.getStatus() < 0 && fwProc.getStatus() > FRM_NO_CONNECT_SERVER) {
					// case status err except FRM_NO_CONNECT_SERVER,FRM_NO_CONNECT_ONCELL
					upgradeTerminal(key, fwProc, retryCheck);
				} else {
					if (pt.isFinishConnection() == false) {
						checkRetryUpgradeFw(key, fwProc, retryCheck,true);
					} else {
						// TCP 進行排程更新, 但TCP 並未更新(可能因為更新程序還沒起來), 丟棄並且等待重試
						if (pt.isInUpgradeProcess() == false) {
							checkRetryUpgradeFw(key, fwProc, retryCheck,true);
						} else {
							// status > 0 means used
							if (fwProc.getStatus() > 0) {
								upFwDao.update(fwProc);
							} else {
								checkRetryUpgradeFw(key, fwProc, retryCheck,true);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Persists a final failure status, then drops the device from the retry map and the run queue.
	 * Its steps are the same as upgradeSuccess, and only the caller's reason differs.
	 */
	private void upgradeTerminal(String key, UpgradeFwProc fwProc, RetryStruct retryCheck) {
		UpgradeFwProcDAO upFwDao = new UpgradeFwProcDAO();
		HashMap<String, UpgradeFwProc> runDeviceMap = getUpgradeFwDeviceRunQueue();

		if (retryCheck != null) {
			retryMap.remove(key);
		}
		upFwDao.update(fwProc);
		runDeviceMap.remove(key);
		LazyLog.debug(this,  "[upFw][" + key + "]upgrade fin status = " + fwProc.getStatus());
	}

	private void upgradeSuccess(String key, UpgradeFwProc fwProc, RetryStruct retryCheck) {
		UpgradeFwProcDAO upFwDao = new UpgradeFwProcDAO();
		HashMap<String, UpgradeFwProc> runDeviceMap = getUpgradeFwDeviceRunQueue();

		if (retryCheck != null) {
			retryMap.remove(key);
		}
		upFwDao.update(fwProc);
		runDeviceMap.remove(key);
		LazyLog.debug(this,  "[upFw][" + key + "]upgrade fin status = " + fwProc.getStatus());
	}

	/**
	 * Ends the upgrade for a user cancel, a kernel or file-system error, or a header, format,
	 * checksum or unknown error. Otherwise it runs the retry cycle. A first call creates the
	 * record, sets FRM_WAIT_RETRY and counts one retry. Later calls do nothing until the wait has
	 * passed, then either count another retry or finish. With the defaults, this gives two retry
	 * marks about 31 seconds apart, and the device finishes on the next timed-out call.
	 */
	private void checkRetryUpgradeFw(String key, UpgradeFwProc fwProc, RetryStruct retryCheck, boolean isRunQ) {
		UpgradeFwProcDAO upFwDao = new UpgradeFwProcDAO();
		HashMap<String, UpgradeFwProc> runDeviceMap = getUpgradeFwDeviceRunQueue();

		// check user cancel
		if (fwProc.getStatus() == FRM_USER_CANCEL) {
			LazyLog.debug(this, "[upFw][" + fwProc.getMacAddress() + "]user cancel");
			finishUpgradeFwInRetry(key, fwProc, isRunQ, upFwDao, runDeviceMap);
			return;
		}

		// The range from -11 to -23 holds the FRM_KRN_* and FRM_FS_* codes.
		if (fwProc.getStatus() <= -11 && fwProc.getStatus() >= -23) {
			LazyLog.debug(this, "[upFw][" + fwProc.getMacAddress() + "][retry][fin] fw kernel err");
			finishUpgradeFwInRetry(key, fwProc, isRunQ, upFwDao, runDeviceMap);
			return;
		}

		// The range from -1 to -4 holds the header, format, checksum and unknown error codes.
		if (fwProc.getStatus() <= -1 && fwProc.getStatus() >= -4) {
			LazyLog.debug(this, "[upFw][" + fwProc.getMacAddress() + "][retry][fin] rom err");
			finishUpgradeFwInRetry(key, fwProc, isRunQ, upFwDao, runDeviceMap);
			return;
		}

		if (retryCheck == null) {
			LazyLog.debug(this,"[upFw][" + fwProc.getMacAddress() + "][retry][null] new rety");
			retryCheck = new RetryStruct();
			retryMap.put(key, retryCheck);
			fwProc.setStatus(UpgradeFwMonitor.FRM_WAIT_RETRY);
			upFwDao.update(fwProc);
			retryCheck.doRetry();
			// The device is not restarted here. It stays as it is until a later check after the
			// wait period.
			return; // update in next check
		} else {
			if (retryCheck.isRetryTimeOut() != true) {
				return;
			}

			if (retryCheck.isCanRetry() == false) {
				// A status still positive after the last retry, such as FRM_WAIT_RETRY, is stored
				// as FRM_TIMEOUT so the database holds a failure code.
				if (fwProc.getStatus() > 0) {
					fwProc.setStatus(FRM_TIMEOUT);
				}
				finishUpgradeFwInRetry(key, fwProc, isRunQ, upFwDao, runDeviceMap);
				LazyLog.debug(this, "[upFw][" + key + "][retry] stop =" + retryCheck.retryCount + " ,status = "
						+ fwProc.getStatus());
				return;
			} else {

				retryCheck.doRetry();
				fwProc.setStatus(UpgradeFwMonitor.FRM_WAIT_RETRY);
				upFwDao.update(fwProc);

				LazyLog.debug(this,
						"[upFw][" + key + "][retry] add count=" + retryCheck.retryCount + " ,status = " + fwProc.getStatus());
			}

		}
	}

	/**
	 * Writes the final status and clears the device from the run queue and the retry map. For
	 * run-queue devices that still have a TCP thread, it also ends the thread's upgrade and sets
	 * its stop flag. Wait-queue callers pass isRunQ false and skip the thread step.
	 */
	private void finishUpgradeFwInRetry(String key, UpgradeFwProc fwProc, boolean isRunQ, UpgradeFwProcDAO upFwDao, HashMap<String, UpgradeFwProc> runDeviceMap) {
		LazyLog.debug(this, "[upFw][" + key + "][retry][fin]status = " + fwProc.getStatus());
		upFwDao.update(fwProc);

		UpgradeFwProc upProcInRunQueue = runDeviceMap.get(key);
		if (upProcInRunQueue != null) {
			runDeviceMap.remove(key);
		}

		retryMap.remove(key);
		if (isRunQ == false) {
			return;
		}
		ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(key);
		if (pt == null) {
			return;
		} else {
			pt.finishUpgradeFirmware();
			pt.stop = true;
		}
		retryMap.remove(key);
	}

	/**
	 * Finds database rows in the run state whose status is 0, 1 or 2 but that have no run-queue
	 * entry. The in-memory progress for these has been lost, so each is marked
	 * FRM_NO_CONNECT_ONCELL, stored, and handed to the retry logic.
	 */
	public void checkRuningInDBNotInQueue(HashMap<String, UpgradeFwProc> runDeviceMap, UpgradeFwProcDAO upFwDao) {
		List<UpgradeFwProc> RunListFwProc = upFwDao.getRunQuantityOf(runQueueMaxLen);
		Iterator<UpgradeFwProc> iterRun = RunListFwProc.iterator();
		UpgradeFwProc runProc, procInRunQueue;
		RetryStruct retryCheck;
		while (iterRun.hasNext()) {
			runProc = iterRun.next();
			procInRunQueue = runDeviceMap.get(runProc.getMacAddress());
			retryCheck = retryMap.get(runProc.getMacAddress());

			if (runProc.getStatus() <= UpgradeFwMonitor.FRM_RX_PROGRESSING
					&& runProc.getStatus() >= UpgradeFwMonitor.FRM_CHECK_OK && procInRunQueue == null) {
				runProc.setStatus(UpgradeFwMonitor.FRM_NO_CONNECT_ONCELL);
				upFwDao.update(runProc);
				LazyLog.debug(this,"[upFw][" + runProc.getMacAddress() + "][DB->runQ]runQ empty");
				checkRetryUpgradeFw(runProc.getMacAddress(), runProc, retryCheck,true);
			}
		}
	}

	/**
	 * Fills only the free run-queue slots. For example, with a limit of 10 and 7 running, it asks
	 * for at most 3 waiting records. A limit of 0 stops all promotion.
	 */
	public void moveWait2RunQueue(HashMap<String, UpgradeFwProc> runDeviceMap,UpgradeFwProcDAO upFwDao) {

		if (runDeviceMap.size() < runQueueMaxLen && runQueueMaxLen != 0) {

			List<UpgradeFwProc> ListFwProc = upFwDao.getWaitQuantityOf(runQueueMaxLen - runDeviceMap.size());
			
			if(ListFwProc.size() <=0){
				return;
			}
			
			ProcessThreadTCP pt;
			Iterator<UpgradeFwProc> iter = ListFwProc.iterator();
			UpgradeFwProc FwProc;
			RetryStruct retryCheck;
			while (iter.hasNext()) {
				FwProc = iter.next();
				pt = DeviceStore.getInstance().getTCPThread(FwProc.getMacAddress());
				retryCheck = retryMap.get(FwProc.getMacAddress());

				// A device without a TCP thread is not in the run queue, so it retries with isRunQ
				// false and no thread is touched when it finishes.
				if (pt == null) {
					checkRetryUpgradeFw(FwProc.getMacAddress(), FwProc, retryCheck,false);
					LazyLog.warning(this, "[upFw][" + FwProc.getMacAddress() + "][waitQ]empty pt");
					continue;
				}

				if (pt.isFinishConnection() == false) {
					LazyLog.warning(this, "[upFw][" + FwProc.getMacAddress() + "][waitQ]not fin");
					checkRetryUpgradeFw(FwProc.getMacAddress(), FwProc, retryCheck,true);
					continue;
				}

				// The thread is already in an upgrade, so this record is held back through the
				// retry logic instead of starting a second transfer.
				if (pt.isInUpgradeProcess()) {
					LazyLog.warning(this, "[upFw][" + FwProc.getMacAddress() + "][waitQ]not run");
					checkRetryUpgradeFw(FwProc.getMacAddress(), FwProc, retryCheck,true);
					continue;
				} else {
					// Replaces any older run-queue entry for the same MAC with this database
					// record before starting.
					if (runDeviceMap.get(FwProc.getMacAddress()) != null) {
						runDeviceMap.remove(FwProc.getMacAddress());
					}
					
					int dynamicUploadLen = FwProc.getDataLength()/(9);

					// The entry goes into the map before the transfer starts, so reports from the
					// thread can find it at once through the static setters.
					runDeviceMap.put(FwProc.getMacAddress(), FwProc);
					pt.startUpgradeFirmware(FwProc.getFileName(), FwProc.getDataLength());
					FwProc.setStatus(UpgradeFwMonitor.FRM_RX_PROGRESSING);
					FwProc.setLastUpdate(new Timestamp(System.currentTimeMillis()));
					upFwDao.update(FwProc);
					LazyLog.debug(this, "[upFw][" + FwProc.getMacAddress() + "][waitQ->runQ]start");
					continue;
				}
			}
		}
	}

	private boolean upgradeFlag = false;

	public boolean isUpgradeFlag() {
		return upgradeFlag;
	}

	public void setUpgradeFlag(boolean upgradeFlag) {
		this.upgradeFlag = upgradeFlag;
	}

	/**
	 * The most devices that may upgrade at once, used both as the wait-queue fetch bound and as
	 * the database run-record fetch bound.
	 */
	private int runQueueMaxLen = 10;
	private int fileUploadLenLimit = 0;

	// 等待執行佇列
	public static Object lockUpgradeWaitQ = new Object();
	private HashMap<String, UpgradeFwProc> upgradeFwDeviceWaitQueue = new HashMap<String, UpgradeFwProc>();

	// 執行中佇列
	public static Object lockUpgradeRunQ = new Object();
	private HashMap<String, UpgradeFwProc> upgradeFwDeviceRunQueue = new HashMap<String, UpgradeFwProc>();

	/**
	 * These static setters act on the run queue of the monitor held by DeviceStore.upgradeMonitor.
	 * Each returns false when the MAC has no run-queue entry, so reports for devices not being
	 * upgraded are ignored.
	 */
	public static boolean setRunQupgradeStatus(String mac, int status) {
		synchronized (lockUpgradeRunQ) {
			HashMap<String, UpgradeFwProc> runQ = DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
			UpgradeFwProc upProc = runQ.get(mac);
			if (upProc == null) {
				return false;
			}
			upProc.setStatus(status);
			return true;
		}
	}

	/**
	 * Copies the received index, status and percent from a device report. The status set here is
	 * what the next updeteRunningQueueToDb pass acts on, for example 0 to complete or a negative
	 * code to fail.
	 */
	public static boolean updateRunQStateFromRepo(UpgradeFwReport repo) {
		if(repo == null){
			LazyLog.warning("updateRunQStateFromRepo", "[upFw][runQ]empty repo" );
			return false;
		}
		
		synchronized (lockUpgradeRunQ) {
			HashMap<String, UpgradeFwProc> runQ = DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
			UpgradeFwProc upProc = runQ.get(repo.getMacArrdess());
			if (upProc == null) {
				LazyLog.warning("SetRunQPrecent", "[upFw][" + repo.getMacArrdess() + "][runQ][F_repo]UpProc null");
				return false;
			}
			upProc.setSendIndex(repo.getFwReceivedIndex());
			upProc.setStatus(repo.getUpgradeStatus());
			upProc.setPercent(repo.getUpgradeFWPercent100());
			return true;
		}
	}

	public static boolean setRunQupgradeProcent(String mac, int precent) {
		synchronized (lockUpgradeRunQ) {
			HashMap<String, UpgradeFwProc> runQ = DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
			UpgradeFwProc upProc = runQ.get(mac);
			if (upProc == null) {
				LazyLog.warning("SetRunQPrecent", "[upFw][" + mac + "][runQ][s_precent]UpProc null");
				return false;
			}
			upProc.setPercent(precent);
			return true;
		}
	}

	public static boolean setRunQupgradeSendIndex(String mac, int sendIndex) {
		synchronized (lockUpgradeRunQ) {
			HashMap<String, UpgradeFwProc> runQ = DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
			UpgradeFwProc upProc = runQ.get(mac);
			if (upProc == null) {
				LazyLog.warning("SetRunQSendIdx", "[upFw][" + mac + "][runQ][s_idx]UpProc null");
				return false;
			}
			upProc.setSendIndex(sendIndex);
			return true;
		}
	}

	/**
	 * @return the upgradeFwDeviceWaitQueue
	 */
	public synchronized HashMap<String, UpgradeFwProc> getUpgradeFwDeviceWaitQueue() {
		return upgradeFwDeviceWaitQueue;
	}

	/**
	 * @param upgradeFwFileMapping
	 *            the upgradeFwDeviceWaitQueue to set
	 */
	public synchronized void setUpgradeFwDeviceWaitQueue(HashMap<String, UpgradeFwProc> upgradeFwFileMapping) {
		this.upgradeFwDeviceWaitQueue = upgradeFwFileMapping;
	}

	/**
	 * @return the upgradeFwDeviceRunQueue
	 */
	public synchronized HashMap<String, UpgradeFwProc> getUpgradeFwDeviceRunQueue() {
		return upgradeFwDeviceRunQueue;
	}

	/**
	 * @param upgradeFwDeviceRunQueue
	 *            the upgradeFwDeviceRunQueue to set
	 */
	public synchronized void setUpgradeFwDeviceRunQueue(HashMap<String, UpgradeFwProc> upgradeFwDeviceRunQueue) {
		this.upgradeFwDeviceRunQueue = upgradeFwDeviceRunQueue;
	}

}
