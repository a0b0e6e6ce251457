/*
 * Request handlers for a web console that manages networked devices. They cover account login and
 * user and group administration, dom4j XML trees of groups and devices, device grouping, config
 * export and import, firmware upgrade queuing, proxy and telnet ports, service-forwarding status,
 * port ranges and signal history. Persistent data goes through a fresh DAO created in each call,
 * while live per-device state comes from the DeviceStore singleton, which maps a MAC to its TCP
 * and UDP worker threads; most methods lowercase the MAC before that lookup. Long operations send
 * a command to the worker thread and then poll its status values, sleeping between checks, so
 * those calls block the request for up to tens of seconds. Updates that touch memory and database
 * together share DatabaseMemoryControl.lockMem2Db, upgrade queuing takes
 * UpgradeFwMonitor.lockUpgradeWaitQ, and in the methods that check user power, power 0 sees every
 * device while other users see only what their group links reach.
 */
package com.peldara.iw.service;

import com.peldara.iw.LangManager;
import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.DeviceGroupDAO;
import com.peldara.iw.db.dao.DeviceServiceDAO;
import com.peldara.iw.db.dao.GroupDAO;
import com.peldara.iw.db.dao.PropertyDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.db.dao.SignalRecordDAO;
import com.peldara.iw.db.dao.UpgradeFwProcDAO;
import com.peldara.iw.db.dao.UserDAO;
import com.peldara.iw.db.dao.UserGroupDAO;
import com.peldara.iw.db.dao.UserGroupDeviceDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadTCP;
import com.peldara.iw.dsci.ProcessThreadUDP;
import com.peldara.iw.dsci.header.tcp.UpgradeFwReport;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.Group;
import com.peldara.iw.model.Property;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.SignalRecord;
import com.peldara.iw.model.StatisticData;
import com.peldara.iw.model.UpgradeFwProc;
import com.peldara.iw.model.User;
import com.peldara.iw.model.UserPort;
import com.peldara.iw.model.filterContainer;
import com.peldara.iw.model.filterListContainer;
import com.peldara.iw.model.parser.DeviceStatusStatisticParser;
import com.peldara.iw.proxy.ClientAcceptWorkThread;
import com.peldara.iw.proxy.ExchangePort;
import com.peldara.iw.proxy.ServerConfig;
import com.peldara.iw.proxy.TelnetProxyServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Servlet whose public methods do the work of each request. The fields isLogin and loginName are
 * instance state, so every request handled by the same servlet instance sees and changes the same
 * values.
 */
public class RequestController extends HttpServlet implements Servlet
{

    /**
     * 30 Seconds
     */
    private final static int	TIME_OUT_INTERVAL			  = 30;
    
	/**
	 * Result codes shared with ProcessThreadTCP's config status and import result and handed back
	 * to callers. Zero is the waiting state that the export and import loops poll past, and the
	 * negative codes end a wait.
	 */
	private final static int STAT_CONFIG_RECV_FROM_ONCELL     =  2;
	private final static int STAT_SUCCESS				      =  1;
	private final static int STAT_WAIT					      = 0;
	private final static int STAT_FAIL					      = -1;
	private final static int STAT_USER_CANCEL				      = -2;
	private final static int STAT_TIME_OUT				      = -3;
	private final static int STAT_NO_CONNECT_DEVICE		      = -4;

	static final long serialVersionUID = 1L;
	/**
	 * Instance flag read by getDeviceInfo; login sets it to true after a successful credential
	 * check.
	 */
	private boolean isLogin = true;
	private String loginName = null;
	/**
	 * Static, so the version read by getVersion is cached once for all instances.
	 */
	private static String version = null;
	/**
	 * Placeholder MAC for which getDeviceInfo returns an empty Device instead of doing a database
	 * lookup.
	 */
	private static String NOCHILD = "No-Child";
	/**
	 * Returns null on a null account or password, or when both credential checks fail. On success
	 * it reloads the user by account, stamps loginSessionId with the current millisecond time and
	 * registers that stamp with DeviceStore through updateLoginSN.
	 */
	public static User DO_LOGIN(String account, String pwd)
	{
		if ((account == null) || (pwd == null))
			return null;
		LoginService ls = new LoginService();

		String pwdMD5_wrong = PacketUtil.getMD5_Wrong(pwd);
		String pwdMD5_ok = PacketUtil.getMD5(pwd);
		User userObj = new User();

		// Each password is checked in both PacketUtil digest forms, getMD5_Wrong first, so a
		// stored credential in either form is accepted; the user is rejected only when both
		// LoginService checks fail.
		if ((ls.login(account, pwdMD5_wrong) == false) && (ls.login(account, pwdMD5_ok) == false))
		{
			return null;
		}
		else
		{
			UserDAO dao = new UserDAO();
			userObj = dao.getUser(account);
			// This millisecond stamp is the value passed to DeviceStore.updateLoginSN, the same
			// call checkConnectionWithServer makes with its key.
			userObj.loginSessionId = System.currentTimeMillis();
			DeviceStore.getInstance().updateLoginSN(userObj.loginSessionId);
		}

		return userObj;
	}

	/**
	 * Instance wrapper over DO_LOGIN that also records the account name on this servlet instance.
	 * On failure it returns null and leaves isLogin and loginName unchanged.
	 */
	public User login(String account, String pwd)
	{
		User usr = DO_LOGIN(account, pwd);
		if (usr == null)
			return null;
		else
		{
			isLogin = true;
			this.loginName = new String(account);
			return usr;
		}
	}

	/**
	 * Returns true when the admin account still accepts the password admin in either digest form.
	 * It uses the same two-step check as DO_LOGIN but creates no session stamp.
	 */
	public boolean checkDefaultLogin()
	{
		String admin = "admin";
		String pwd = "admin";
		LoginService ls = new LoginService();

		String pwdMD5_wrong = PacketUtil.getMD5_Wrong(pwd);
		String pwdMD5_ok = PacketUtil.getMD5(pwd);

		if ((ls.login(admin, pwdMD5_wrong) == false) && (ls.login(admin, pwdMD5_ok) == false))
		{
			return false;
		}
		return true;
	}

	/**
	 * True means the account name is free, because no user row is found for it; a null account
	 * returns false.
	 */
	public boolean vaildAccount(String account)
	{

		if (account == null)
			return false;
		User userObj = null;
		UserDAO dao = new UserDAO();
		userObj = dao.getUser(account);
		if (userObj == null)
			return true;
		else
			return false;
	}
	
	/**
	 * The DeviceStore login stamp is refreshed only when isWebLogin accepts the key, so a rejected
	 * key leaves it as it was.
	 */
	public boolean checkConnectionWithServer(long key)
	{
		if (!DeviceStore.getInstance().isWebLogin(key))
			return false;
		DeviceStore.getInstance().updateLoginSN(key);
		return true;
	}

	/**
	 * Power levels add up here: 0 or more returns the power-0 users, and 1 or more adds the
	 * power-1 users. Example: userPower 3 gives the users of power 0 and 1, while a negative power
	 * gives an empty list.
	 */
	public List<User> getUsersByUserPower(int userPower)
	{
		List<User> userList = new ArrayList<User>();

		UserDAO userDao = new UserDAO();
		if (userPower >= 0)
		{
			userList.addAll(userDao.getUsersByUserPower(0));
		}
		if (userPower >= 1)
			userList.addAll(userDao.getUsersByUserPower(1));
		return userList;
	}

	/**
	 * The user for userTimeId must exist, since its stored power, read from the database, is what
	 * is passed to the DAO together with the id as parent.
	 */
	public List<User> getUserByParentIdAndPower(int userPower, long userTimeId)
	{
		List<User> userList = new ArrayList<User>();

		UserDAO userDao = new UserDAO();

		User user = userDao.getUserByTimeId(userTimeId);
		userList.addAll(userDao.getUsersByParentIdAndPower(userTimeId, user.getUserPower()));
		return userList;
	}

	public List<Group> getUserGroupList(long userTimeId)
	{
		UserGroupDAO userGroupDao = new UserGroupDAO();
		List<Group> userGroup = userGroupDao.getGroupsByUserTimeId(userTimeId);

		return userGroup;
	}

	/**
	 * Inserts the user, then links it to each group time id given as decimal text. Links are
	 * skipped when addUser returns 0. An empty groupList returns the id at once, and a non-numeric
	 * entry throws NumberFormatException partway, leaving the earlier links in place.
	 */
	public long addUserAndGroup(User user, String[] groupList)
	{
		UserDAO userDao = new UserDAO();
		UserGroupDAO userGroup = new UserGroupDAO();

		user.password = user.password;

		long timeId = userDao.addUser(user);

		if (groupList.length <= 0)
			return timeId;

		if (timeId != 0)
		{
			for (int i = 0; i < groupList.length; i++)
			{
				String time_id_str = groupList[i];
				userGroup.addUserGroup(timeId, Long.parseLong(time_id_str));
			}
		}
		return timeId;
	}

	/**
	 * Deletes depth-first: the user's group links go first, then each child user found by parent
	 * id is deleted the same way, and the user row comes last, so a tree of sub-users is removed
	 * bottom-up. The result is only that of the final deleteUser.
	 */
	public boolean deleteUserGByUserTimeId(long userTimeId)
	{
		UserGroupDAO userGrpDao = new UserGroupDAO();
		userGrpDao.delUser(userTimeId);

		UserDAO userDao = new UserDAO();

		List<User> userList = null;
		userList = userDao.getUserByParentId(userTimeId);
		if (userList.size() >= 0)
		{
			Iterator<User> it = userList.iterator();

			while (it.hasNext())
			{
				long childUserTimeId = it.next().getUserTimeId();
				deleteUserGByUserTimeId(childUserTimeId);
			}

		}

		return userDao.deleteUser(userTimeId);
	}

	/**
	 * Returns true whatever the DAO call did.
	 */
	public boolean updateUserProFile(User user)
	{
		UserDAO userDao = new UserDAO();
		userDao.updateUserProFile(user);
		return true;

	}

	/**
	 * Unlinks each listed group id from the user one at a time and returns true whether or not
	 * each delete matched a row.
	 */
	public boolean removeGroupFromUserGroup(long userTimeId, String[] groupIds)
	{
		UserGroupDAO userGrpDao = new UserGroupDAO();
		for (int i = 0; i < groupIds.length; i++)
		{
			String GrouptimeIdstr = groupIds[i];
			userGrpDao.delUserGroup(userTimeId, Long.parseLong(GrouptimeIdstr));
		}
		return true;
	}

	/**
	 * Replaces the user's group set. All existing links are deleted first, and the new ones are
	 * added only if that delete reports success, so an empty list clears every link and returns
	 * true.
	 */
	public boolean updateUserGroup(long userTimeId, String[] groupList)
	{
		UserGroupDAO userGroup = new UserGroupDAO();
		if (!userGroup.delUserGroupByUserTimeId(userTimeId))
			return false;

		if (groupList.length <= 0)
			return true;

		for (int i = 0; i < groupList.length; i++)
		{
			String time_id_str = groupList[i];
			userGroup.addUserGroup(userTimeId, Long.parseLong(time_id_str));
		}
		return true;
	}

	public List<User> getAllUsersData()
	{

		UserDAO userDao = new UserDAO();

		return userDao.getAll();
	}

	public List<User> getUserByParentTimeId(long parentTimeId)
	{

		UserDAO userDao = new UserDAO();

		return userDao.getUserByParentId(parentTimeId);
	}

	/**
	 * Unfiltered form that returns only the record list of the filtered overload; with a null
	 * filter a power-0 user gets every device ordered by status.
	 */
	public List getDevicesByUserTimeId(long userTimeId)
	{
		filterListContainer filterListObj = null;
		filterListObj = getDevicesByUserTimeId(userTimeId, null);
		
		return filterListObj.records;
	}

	/**
	 * Power 0 sees every device, either all ordered by status when the filter is null or through
	 * getAllFilter. Any other power sees only the devices reachable through its user-group links.
	 * The filter's sort class is set to Device before either path, and an unknown user returns
	 * null.
	 */
	public filterListContainer getDevicesByUserTimeId(long userTimeId, filterContainer filter)
	{
		UserDAO userDao = new UserDAO();
		User usr = userDao.getUserByTimeId(userTimeId);
		filterListContainer filterListObj = new filterListContainer();
			
		if (usr == null)
			return null;
		
		if(filter != null)
			filter.setSortClass("Device");
		
		if (usr.getUserPower() == 0)
		{
			DeviceDAO deviceDao = new DeviceDAO();
			if(filter == null)
			{
				filterListObj.records =  deviceDao.getAllorderbyStatus();
			}
			else
			{
				filterListObj = deviceDao.getAllFilter(filter);
			}
			
		}
		else
		{
			UserGroupDeviceDAO userGrpDeviceDao = new UserGroupDeviceDAO();
			filterListObj = userGrpDeviceDao.getDevicesByUserFilter(userTimeId, filter);
		}	
		return filterListObj;
	}

	/**
	 * Builds one UserPort view per device visible to the user, with the same rule that power 0
	 * sees all devices; the order follows the DAO list.
	 */
	public List<UserPort> getUserPortsByUserTimeId(long userTimeId)
	{
		UserDAO userDao = new UserDAO();
		User usr = userDao.getUserByTimeId(userTimeId);
		if (usr == null)
		{
			return null;
		}
		UserGroupDeviceDAO userGrpDeviceDao = new UserGroupDeviceDAO();

		List<Device> list = null;
		if (usr.getUserPower() == 0)
		{
			DeviceDAO deviceDao = new DeviceDAO();
			list = deviceDao.getAll();
		}
		else
		{
			list = userGrpDeviceDao.getDevicesByUser(userTimeId);
		}
		List<UserPort> newList = new ArrayList<UserPort>();
		for (Device obj : list)
		{
				UserPort vo = obj.getUserPortInstance();
				newList.add(vo);
		}
		return newList;
	}

	/**
	 * Filtered list at the level of device services. Power 0 reads every device service through
	 * the filter, and other users get only services on devices linked to their groups. An unknown
	 * user returns null.
	 */
	public filterListContainer getUserPortsByUserTimeId(long userTimeId, filterContainer filter)
	{
		UserDAO userDao = new UserDAO();
		User usr = userDao.getUserByTimeId(userTimeId);
		if (usr == null)
		{
			return null;
		}
		filterListContainer filterList = null;
		UserGroupDeviceDAO userGrpDeviceDao = new UserGroupDeviceDAO();

		@SuppressWarnings("unused")
		List<Device> list = null;
		DeviceServiceDAO devservDao = new DeviceServiceDAO();
		@SuppressWarnings("unused")
		List<DeviceService> opmodeList = null;
		if (usr.getUserPower() == 0)
		{
			// This is Administrator,has all Information

			filterList = devservDao.getAllByFilter(filter);
			return filterList;
		}
		
		filterList = userGrpDeviceDao.getDeviceServiceByUserTimeId(userTimeId, filter);
		
		return filterList;
	}

	/**
	 * Filtered service-forwarding list under the same power rule. Each record's status is
	 * rewritten by checkStatus from the live proxy threads before it is returned, and an unknown
	 * user gives null.
	 */
	public filterListContainer getUserServicesByUserTimeId(long userTimeId, filterContainer filter)
	{

		UserDAO userDao = new UserDAO();
		User usr = userDao.getUserByTimeId(userTimeId);
		
		List<ServiceForwarding> Services = null;
		filterListContainer filterList = null;
		if (usr == null)
		{
			return null;
		}
		if (usr.getUserPower() == 0)
		{
			ServiceForwardingDAO forwordingDao = new ServiceForwardingDAO();
			filterList = forwordingDao.getAllByfilter(filter);
			checkStatus(filterList.records);
			return filterList;
		}

		UserGroupDeviceDAO userGrpDeviceDao = new UserGroupDeviceDAO();
		filterList = userGrpDeviceDao.getServiceForwardingByUserTimeId(userTimeId, filter);
		checkStatus(filterList.records);
		
		return filterList;
	}

	/**
	 * Builds a dom4j document whose root holds one hidden Groups node with GROUP_TIME_ID -1. The
	 * DAO fills in the user's groups and devices below it and returns the XML text.
	 */
	public static String loadGroupTreeData(long userTimeId)
	{
		UserGroupDeviceDAO userGroupDeviceDao = new UserGroupDeviceDAO();
		Document document = DocumentHelper.createDocument();
		Element rootReal = document.addElement("root");
		Element GroupRoot = rootReal.addElement("group").addAttribute("GROUP_ID", "-1")
				.addAttribute("GROUP_NAME", "Groups").addAttribute("GROUP_TIME_ID", "-1")
				.addAttribute("PARENT_TIME_ID", "0").addAttribute("TREE_LEVEL", "0").addAttribute("VISABLE","false");

		return userGroupDeviceDao.addGroupAndDevice2ChildByUserXML(GroupRoot, userTimeId);
	}

	/**
	 * Same tree shape, but rooted at a hidden Devices node with time id 0. userTimeId 0 and
	 * power-0 users get every device, other users get only their own devices, and an unknown user
	 * returns null.
	 */
	public static String loadDeviceTreeData(long userTimeId)
	{
		String treeXML = "";
		UserGroupDeviceDAO userGroupDeviceDao = new UserGroupDeviceDAO();
		Document document = DocumentHelper.createDocument();
		Element rootReal = document.addElement("root");

		Element root = rootReal.addElement("group").addAttribute("GROUP_ID", "-1")
				.addAttribute("GROUP_NAME", "Devices").addAttribute("GROUP_TIME_ID", "0")
				.addAttribute("PARENT_TIME_ID", "0").addAttribute("TREE_LEVEL", "0").addAttribute("VISABLE","false");
        
		// For Root level Start
		if (userTimeId == 0)
		{
			userGroupDeviceDao.addAllDevice2ChildXML(root);
			treeXML = root.getDocument().asXML();
			return treeXML;
		}
		UserDAO userDao = new UserDAO();

		User usr = userDao.getUserByTimeId(userTimeId);
		if (usr == null)
		{
			return null;
		}
		if (usr.getUserPower() == 0)
		{
			userGroupDeviceDao.addAllDevice2ChildXML(root);

			treeXML = root.getDocument().asXML();
			return treeXML;
		}
		userGroupDeviceDao.addOwnDevice2ChildByUserXML(root, userTimeId);
		treeXML = root.getDocument().asXML();
		return treeXML;

	}

	/**
	 * Unlike the other builders, this top node carries no VISABLE attribute and is named
	 * mainGroup. GroupDAO fills the groups from level 1 down and returns the text.
	 */
	public static String getFullGroupTreeXML()
	{
		GroupDAO groupDao = new GroupDAO();
		Document document = DocumentHelper.createDocument();
		Element rootReal = document.addElement("root");

		Element root = rootReal.addElement("group").addAttribute("GROUP_ID", "0").addAttribute("GROUP_NAME", "mainGroup")
				.addAttribute("GROUP_TIME_ID", "0").addAttribute("PARENT_TIME_ID", "0").addAttribute("TREE_LEVEL", "0");
		String outStr = groupDao.getGroupFullTreeXMLByLevel(root, 1);
		return outStr;
	}

	public List<Group> getGroupsByLevel(int groupLevel)
	{
		GroupDAO groupDao = new GroupDAO();
		List<Group> groupList = groupDao.getGroupsByLevel(groupLevel);
		return groupList;
	}

	/**
	 * Same result as getUserGroupsFullList for the same arguments.
	 */
	public List<Group> getUserGroups(long userTimeId, int groupLevel)
	{
		return getUserGroupsFullList(userTimeId, groupLevel);
	}

	public List<Group> getUserAllGroups(long userTimeId)
	{
		UserGroupDAO userGroupDao = new UserGroupDAO();
		return userGroupDao.getGroupsByUserTimeId(userTimeId);
	}

	public List<Group> getUserGroupsFullList(long userTimeId, int groupLevel)
	{
		UserGroupDAO userGroupDao = new UserGroupDAO();
		List<Group> groupList = userGroupDao.getGroupsByOwnerAndLevel(userTimeId, groupLevel);
		return groupList;
	}

	/**
	 * userTimeId 0 returns the whole tree from getGroupTreeByLevel(1). Otherwise a fresh hidden
	 * Groups root is handed to the DAO, whose return value is the result.
	 */
	public String getGroupTreeXMLByLowestLevel(long userTimeId)
	{
		if (userTimeId == 0)
		{
			return getGroupTreeByLevel(1);
		}
		UserGroupDAO userGrpDao = new UserGroupDAO();
		Document document = DocumentHelper.createDocument();
		Element root = createRootNode(document, false, "Groups");
		return userGrpDao.getGroupTreeXMLByLowestLevel(root, userTimeId);
	}

	/**
	 * userTimeId 0 returns the whole tree. Otherwise the DAO fills a visible Groups root, and if
	 * nothing was added under it, the answer is replaced by a fresh document holding only a hidden
	 * Groups root.
	 */
	public String getGroupTreeXMLByUser(long userTimeId)
	{
		if (userTimeId == 0)
		{
			return getGroupTreeByLevel(1);
		}
		String outStr = "";
		UserGroupDAO userGrpDao = new UserGroupDAO();
		Document document = DocumentHelper.createDocument();
		Element rootData = createRootNode(document, true, "Groups");
		outStr = userGrpDao.getGroupTreeXMLByUser(rootData, userTimeId);
		// nodeCount counts the content nodes under the root, not its attributes, so 0 means the
		// DAO added no child group.
		if (rootData.nodeCount() <= 0)
		{
			document = DocumentHelper.createDocument();
			rootData = createRootNode(document, false, "Groups");
			outStr = document.asXML();
		}
		return outStr;
	}

	public String getReverseGroupTreeXMLByUser(long userTimeId)
	{
		if (userTimeId == 0)
		{
			return getGroupTreeByLevel(1);
		}
		String outStr = "";
		UserGroupDAO userGrpDao = new UserGroupDAO();
		Document document = DocumentHelper.createDocument();
		Element root = createRootNode(document, false, "Groups");
		outStr = userGrpDao.getReverseGroupTreeXMLByUser(root, userTimeId);
		return outStr;
	}

	/**
	 * Adds the top element to the document, named root when rootName is exactly root and group
	 * otherwise. GROUP_ID, GROUP_TIME_ID, PARENT_TIME_ID and TREE_LEVEL are all 0, GROUP_NAME is
	 * rootName and VISABLE is the text of the Boolean. A null document returns null, and a null
	 * rootName throws.
	 */
	public static Element createRootNode(Document document, Boolean defaulfVisable, String rootName)
	{
		if (document == null)
			return null;

		String rootStr = "group";
		if (rootName.equals("root"))
			rootStr = "root";
		return document.addElement(rootStr).addAttribute("GROUP_ID", "0").addAttribute("GROUP_NAME", rootName)
				.addAttribute("GROUP_TIME_ID", "0").addAttribute("PARENT_TIME_ID", "0").addAttribute("TREE_LEVEL", "0")
				.addAttribute("VISABLE", String.valueOf(defaulfVisable));
	}
	/**
	 * Adds a child element under node, always named group whatever rootName is, with the same
	 * attribute set as the Document overload. A null node returns null.
	 */
	public static Element createRootNode(Element node, Boolean defaulfVisable, String rootName)
	{
		if (node == null)
			return null;

		String rootStr = "group";
		if (rootName.equals("root"))
			rootStr = "root";
		return node.addElement("group").addAttribute("GROUP_ID", "0").addAttribute("GROUP_NAME", rootName)
				.addAttribute("GROUP_TIME_ID", "0").addAttribute("PARENT_TIME_ID", "0").addAttribute("TREE_LEVEL", "0")
				.addAttribute("VISABLE", String.valueOf(defaulfVisable));
	}

	/**
	 * Places a visible Groups group under a top-level root element, then lets GroupDAO fill it
	 * from level 1 and return the text.
	 */
	public static String getGroupTreeByLevel(int level)
	{
		GroupDAO groupDao = new GroupDAO();
		Document document = DocumentHelper.createDocument();
		Element root = createRootNode(document, true, "root");
		Element rootReal = createRootNode(root, true, "Groups");
		String outStr = groupDao.getGroupFullTreeXMLByLevel(rootReal, 1);
		return outStr;
	}

	public static String getGroupTreeXML()
	{
		String outStr = getGroupTreeByLevel(1);
		return outStr;
	}

	/**
	 * userInfo holds the old password at index 0, the new one at index 1 and the user time id as
	 * decimal text at index 2. The old password must match the stored one in either digest form.
	 * The new one is always stored in the getMD5 form, so a change moves the account to that form.
	 */
	public boolean updateAdminPwd(String[] userInfo)
	{
		UserDAO dao = new UserDAO();
		User userObj = dao.getUserByTimeId(Long.valueOf(userInfo[2]));
		if (userObj == null)
			return false;
		String wrongPwd = PacketUtil.getMD5_Wrong(userInfo[0]);
		String rightPwd = PacketUtil.getMD5(userInfo[0]);
		
		if(!userObj.getPassword().equals(wrongPwd) && !userObj.getPassword().equals(rightPwd))
			return false;
		if (dao.updatePassword(userObj.getLoginAccount(), PacketUtil.getMD5(userInfo[1])))
			return true;
		else
			return false;
	}

	/**
	 * The MAC is lowercased before the empty check, so a null MAC throws, while an empty one
	 * returns null.
	 */
	public List<DeviceService> getDeviceServiceList(String mac)
	{
		mac = mac.toLowerCase();
		if (mac.length() <= 0)
			return null;
		List<DeviceService> arrList = null;
		DeviceServiceDAO devServDao = new DeviceServiceDAO();
		arrList = devServDao.getOpmodeDeviceServiceByMac(mac);
		
		return arrList;
	}

	/**
	 * Returns an empty Device when isLogin is false or for the NOCHILD placeholder, and null for a
	 * null MAC. Otherwise it loads the device by lowercase MAC, runs detectStatus and joins the
	 * UDP thread's error messages into errorMsg.
	 */
	public Device getDeviceInfo(String mac)
	{
		if(!isLogin)
			return new Device();
		if(mac == null)
			return null;
		if(null != mac && mac.equals(NOCHILD))
			return new Device();
		
		mac = mac.toLowerCase();
		Device device = null;

		int dataPort = 0;
		int cmdPort = 0;
		DeviceDAO dao = new DeviceDAO();
		device = dao.getDevice(mac);
		device.detectStatus();
		try{
			// Messages are appended with no separator between them. A missing UDP thread or any
			// other error here is swallowed, leaving errorMsg as it was loaded.
			List list = DeviceStore.getInstance().getUDPThread(device.getMacAddress()).getErrorMsg() ;
			StringBuffer sb = new StringBuffer ();
			for(int i =0;i<list.size ();i++)
			 sb.append (list.get(i));
			 device.setErrorMsg (sb.toString());
		}catch(Exception e){}
		return device;

	}

	/**
	 * Returns the names of all groups in DAO order, or an empty array when there are none.
	 */
	public String[] getAllGroup()
	{
		GroupDAO dao = new GroupDAO();
		List<Group> list = dao.getAll();
		String[] str = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			Group g = list.get(i);
			str[i] = g.getName();
		}
		return str;
	}

	public long addGroup(String groupName)
	{
		GroupDAO dao = new GroupDAO();
		Group group = new Group(groupName);
		return dao.add(group);
	}

	/**
	 * Returns -1 when a positive parentTimeId names no group. A top-level group, with parentTimeId
	 * 0 or less, gets level 1. A child gets its parent's level plus one when the parent's own
	 * parent id is not negative, else level 1. Example: a parent at level 2 whose parent id is 5
	 * gives the child level 3.
	 */
	public long addGroup(String groupName, long parentTimeId)
	{
		GroupDAO dao = new GroupDAO();
		Group groupTmp = new Group();
		Group parentGroup = null;
		// Look for parent Group and check valid
		if (parentTimeId > 0)
		{
			parentGroup = dao.getGroupByTimeId(parentTimeId);
			if (parentGroup == null)
				return -1;
		}
		groupTmp.setName(groupName);
		groupTmp.setParent_time_id(parentTimeId);
		int childlevel = 1;
		if (parentTimeId > 0 && parentGroup.getParent_time_id() >= 0)
		{
			childlevel = parentGroup.getLevel() + 1;
		}
		groupTmp.setLevel(childlevel);
		return dao.add(groupTmp);
	}

	public boolean updateGroupName(long groupTimeId, String groupName)
	{
		GroupDAO gDao = new GroupDAO();
		return gDao.updateGroupName(groupTimeId, groupName);

	}

	/**
	 * Non-positive ids are refused with false; the removal itself is done by
	 * UserGroupDeviceDAO.delGroup.
	 */
	public boolean delGroup(long groupTimeId)
	{
		if (groupTimeId <= 0)
			return false;
		UserGroupDeviceDAO usrGrpDevDao = new UserGroupDeviceDAO();
		return usrGrpDevDao.delGroup(groupTimeId);
	}

	/**
	 * Holds DatabaseMemoryControl.lockMem2Db for the whole sequence, as the other combined memory
	 * and database updates in this class do. Group links are removed first, and the method stops
	 * with false if that fails. The device's service rows, its service forwardings and the
	 * in-memory DeviceCtrl follow.
	 */
	public boolean removeDevice(String mac)
	{
		mac = mac.toLowerCase();
		synchronized (DatabaseMemoryControl.lockMem2Db)
		{
			UserGroupDeviceDAO usrGrpdevDao = new UserGroupDeviceDAO();
			if (!usrGrpdevDao.delDevice(mac))
				return false;

			// Delete Device from Device Service Table
			DeviceServiceDAO devServDao = new DeviceServiceDAO();
			if (devServDao != null)
			{
				devServDao.delDeviceServiceByMAC(mac);
			}
			// Delete Mac from ServiceForWarding
			ServiceForwardingDAO serForDao = new ServiceForwardingDAO();
			if (serForDao != null)
			{
				serForDao.delAll(mac);
			}
			// Clear Device
			DeviceStore.getInstance().deleteDeviceCtrlFromMemory(mac);

		}
		return true;
	}

	/**
	 * Removes each MAC in turn and returns true even when a single removal reports false.
	 */
	public boolean removeMultiDevice(String[] mac)
	{
		for (int i = 0; i < mac.length; i++)
		{
			removeDevice(mac[i].toLowerCase());
		}
		return true;
	}

	/**
	 * Returns the pair {groupId, deviceId}; both stay 0 when no device matches the MAC.
	 */
	private int[] getGroupDeviceId(String groupName, String deviceMac)
	{
		int[] ids = new int[2];
		deviceMac = deviceMac.toLowerCase();
		Device device = null;
		DeviceDAO devDAO = new DeviceDAO();
		device = devDAO.getDevice(deviceMac);
		if (device != null)
		{
			GroupDAO gDao = new GroupDAO();
			int group_id = gDao.getGroupId(groupName);
			ids[0] = group_id;
			ids[1] = device.getDeviceId();
		}
		return ids;
	}

	public int moveGroup(String groupName, String deviceMac)
	{
		getGroupDeviceId(groupName, deviceMac);
		return 0;
	}

	/**
	 * Static synchronized, so these group queries are serialized on the class lock. Group 0
	 * returns the shared UpdateDataThread.allDevicesGroupData list itself rather than a new list,
	 * and any other id gives a new empty list.
	 */
	public static synchronized List<Device> getDevicesNotAssignByGroupTimeId(long groupTimeId)
	{
		List<Device> list = new ArrayList<Device>();
		if (groupTimeId == 0)
			list = UpdateDataThread.allDevicesGroupData;
		return list;
	}

	/**
	 * Appends the unassigned devices of each listed parent group without removing duplicates.
	 * Empty input returns an empty list, and a non-numeric id throws NumberFormatException.
	 */
	public static synchronized List<Device> getNotAssignedDevicesInEveryParent(String[] groupTimeIdStr)
	{
		List<Device> list = new ArrayList<Device>();
		if (groupTimeIdStr.length <= 0)
			return list;
		DeviceGroupDAO deviceGroupDao = new DeviceGroupDAO();
		for (int i = 0; i < groupTimeIdStr.length; i++)
		{
			long groupTimeId = Long.parseLong(groupTimeIdStr[i]);
			List<Device> retlist = deviceGroupDao.getNotAssignDevicesByGroupTimeId(groupTimeId);
			list.addAll(retlist);
		}
		return list;
	}

	public static synchronized filterListContainer getNotAssignedDevicesInGroup(long groupTimeId, filterContainer filter)
	{
		DeviceGroupDAO deviceGroupDao = new DeviceGroupDAO();
		return deviceGroupDao.getNotAssignDevicesByGroupTimeId(groupTimeId, filter);
	}

	public static synchronized List<Device> getNotAssignedDevicesInParent(long groupTimeId)
	{
		List<Device> list = new ArrayList<Device>();
		DeviceGroupDAO deviceGroupDao = new DeviceGroupDAO();
		list = deviceGroupDao.getParentNotAssignDevicesByGroupTimeId(groupTimeId);
		return list;
	}

	/**
	 * Non-positive ids return the shared allDevicesGroupData list directly, while positive ids
	 * query that group's devices.
	 */
	public static synchronized List<Device> getDevicesByGroupTimeId(long groupTimeId)
	{
		List<Device> list = null;
		if (groupTimeId <= 0)
		{
			list = UpdateDataThread.allDevicesGroupData;
		}
		else
		{
			DeviceGroupDAO deviceGroupDao = new DeviceGroupDAO();
			list = deviceGroupDao.getDevicesByTimeId(groupTimeId);
		}
		return list;
	}

	/**
	 * Same split with a filter: non-positive ids filter across all devices instead of one group.
	 */
	public static synchronized filterListContainer getDevicesByGroupTimeId(long groupTimeId, filterContainer filter)
	{
		filterListContainer list = new filterListContainer();
		DeviceDAO devDao = new DeviceDAO(); 
		
		if (groupTimeId <= 0)
		{
			list = devDao.getAllFilter(filter);
		}
		else
		{
			DeviceGroupDAO deviceGroupDao = new DeviceGroupDAO();
			list = deviceGroupDao.getDevicesByTimeId(groupTimeId, filter);
		}
		return list;
	}

	/**
	 * For every MAC, adds a link to each id in groupAddrs and then one to groupTimeId, so each
	 * device ends up in the target group plus the listed ones. MACs are used as given, without
	 * lowercasing, and only an empty MAC list returns false.
	 */
	public boolean addDevicesIntoGroup(List<String> macAddrs, List<String> groupAddrs, long groupTimeId)
	{
		if (macAddrs.size() <= 0)
			return false;
		DeviceGroupDAO deivceGDao = new DeviceGroupDAO();
		Iterator<String> it = macAddrs.iterator();
		while (it.hasNext())
		{
			String mac = it.next().toString();
			Iterator<String> itGrpId = groupAddrs.iterator();
			while (itGrpId.hasNext())
			{
				deivceGDao.add(mac, Long.parseLong(itGrpId.next()));
			}
			deivceGDao.add(mac, groupTimeId);
		}
		return true;

	}

	/**
	 * A MAC already held in DeviceStore returns true with no changes. Otherwise a bare DeviceCtrl
	 * marked setAdd2Db(false) is put into memory before the database insert, so the entry is not
	 * taken out of memory again when addDevice fails and false is returned. The result is that of
	 * the final link to groupTimeId.
	 */
	public boolean addNewDeviceInToGroup(String mac, List<String> groupAddrs, long groupTimeId)
	{
		mac = mac.toLowerCase();
		DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
		Device dev = null;
		if (devCtrl != null)
		{
			return true;
		}
		else
		{
			devCtrl = new DeviceCtrl();
			dev = new Device();
			dev.setMacAddress(mac);
			devCtrl.setDeviceData(dev);
			devCtrl.setAdd2Db(false);
		}
		DeviceDAO deviceDao;
		deviceDao = new DeviceDAO();
		DeviceStore.getInstance().setDeviceCtrl2DeviceMap(devCtrl);

		if (!deviceDao.addDevice(dev))
		{
			return false;
		}
		DeviceGroupDAO deivceGDao = new DeviceGroupDAO();
		Iterator<String> itGrpId = groupAddrs.iterator();
		while (itGrpId.hasNext())
		{
			deivceGDao.add(mac, Long.parseLong(itGrpId.next()));
		}
		return deivceGDao.add(mac, groupTimeId);
	}

	/**
	 * Moves a device by deleting all its group links and then adding the listed ones plus
	 * groupTimeId; the result is that of the last add.
	 */
	public boolean changeDeviceInToGroup(String mac, List<String> groupAddrs, long groupTimeId)
	{
		mac = mac.toLowerCase();
		DeviceGroupDAO deivceGDao = new DeviceGroupDAO();
		deivceGDao.delDevieGroupByMacAddress(mac);
		Iterator<String> itGrpId = groupAddrs.iterator();
		while (itGrpId.hasNext())
		{
			deivceGDao.add(mac, Long.parseLong(itGrpId.next()));
		}
		return deivceGDao.add(mac, groupTimeId);
	}

	/**
	 * Unlinks each MAC, used as given, from the one group. An empty list returns false; otherwise
	 * the result is true.
	 */
	public boolean delDevicesFromGroup(List<String> macAddrs, long groupTimeId)
	{
		if (macAddrs.size() <= 0)
			return false;
		DeviceGroupDAO deivceGDao = new DeviceGroupDAO();
		Iterator<String> it = macAddrs.iterator();
		while (it.hasNext())
		{
			deivceGDao.delDeviceFromGroup(it.next().toString(), groupTimeId);
		}
		return true;
	}

	/**
	 * Only the exact name All Devices is handled, and it returns the shared list; any other name
	 * returns null.
	 */
	public static synchronized List<Device> getDevicesByGroupName(String groupName)
	{
		List<Device> list = null;
		if ("All Devices".equals(groupName))
		{
			list = UpdateDataThread.allDevicesGroupData;
		}

		return list;
	}

	/**
	 * Sends the restart command only when the MAC has a TCP thread, and returns 1 either way.
	 */
	public int restart(String mac)
	{

		mac = mac.toLowerCase();
		ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);

		if (pt != null)
		{
			pt.sendRestartSystem();
		}
		return 1;
	}

	/**
	 * Resets the thread's config status to STAT_WAIT, sends the export request and then polls once
	 * a second. The loop ends on timeout, on a negative status such as a user cancel set from
	 * another request, or when isReadyToDownloadConf reports the file ready, which leaves the
	 * result at 1. The export stream is closed after the loop on every outcome.
	 */
	public static int sendDownloadConfigCmd(String mac)
	{
		mac = mac.toLowerCase();
		ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);
		if (pt == null)
			return STAT_NO_CONNECT_DEVICE;

		pt.setConfigStatus(STAT_WAIT);
		pt.sendConfExport();
		int	TimeOut		= 0;
		int result = 1;

		try
		{
			while (true)
			{
				Thread.sleep(1000);
				// Pre-incremented and compared with TIME_OUT_INTERVAL-1, so with 30 the loop times
				// out on the 30th check, about 30 seconds after the request was sent.
				if((++TimeOut) > (TIME_OUT_INTERVAL-1))
				{
					pt.setConfigStatus(STAT_TIME_OUT);
					result = STAT_TIME_OUT;
					break;
				}
				
				// Checked before the general negative test; both branches return the same value,
				// since STAT_USER_CANCEL is itself negative.
				if (pt.getConfigStatus() == STAT_USER_CANCEL)
				{
					result = STAT_USER_CANCEL;
					break;
				}
				
				if(pt.getConfigStatus() < 0)
				{
					result = pt.getConfigStatus();
					break;
				}
				if(pt.isReadyToDownloadConf())
					break;
			}
		}
		catch (Exception e)
		{
			result = STAT_FAIL;
		}
		pt.closeExportFileStream();
		return result;

	}

	/**
	 * Marks the export as cancelled so that sendDownloadConfigCmd's loop exits at its next check;
	 * returns 1 whether or not a thread was found.
	 */
	public int cancelConfigExport(String mac)
	{
		mac = mac.toLowerCase();
		ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);
		if (pt == null)
		{
			return 1;
		}
		else
		{
			pt.setConfigStatus(STAT_USER_CANCEL);
		}
		return 1;
	}

	/**
	 * Removes every colon, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
	 */
	public static String macStrip(String mac)
	{
		return mac.replaceAll(":", "");
	}

	/**
	 * Reads the export file named after the lowercase MAC without colons plus .txt under
	 * OcmConfig.TEMP_FILE_PATH. It reads once into an array sized from the channel's size. On an
	 * error the stack trace is printed and the array is returned as it stands, null if it was
	 * never allocated.
	 */
	public static byte[] downloadConf(String mac)
	{
		byte[] data = null;
		mac = mac.toLowerCase();
		try
		{
			File file = new File(OcmConfig.TEMP_FILE_PATH + mac.replaceAll(":", "") + ".txt");
			FileInputStream fis = new FileInputStream(file);
			FileChannel fc = fis.getChannel();

			data = new byte[(int) fc.size()];
			ByteBuffer bb = ByteBuffer.wrap(data);
			fc.read(bb);
			fc.close();
			fis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Imports the same bytes into each device one after another, so n devices can block the call
	 * for about n times the single timeout. The result codes are in input order.
	 */
	public static List<Integer> importConfMutiDevice(String[] mac, byte[] data)
	{
		List<Integer> resultList = new ArrayList<Integer>();
		for (int i = 0; i < mac.length; i++)
		{
			String macStr = mac[i].toLowerCase();
			int ret = importConf(macStr, data);
			resultList.add(ret);
		}
		return resultList;
	}

	/**
	 * Returns STAT_FAIL for null or empty data and STAT_NO_CONNECT_DEVICE when there is no TCP
	 * thread. Otherwise it sends the data, flags the import as in progress and polls once a second
	 * until the thread's import result becomes non-zero or the wait runs out. A user cancel also
	 * sets the thread's stop field, and other results are returned as they were set.
	 */
	public static int importConf(String mac, byte[] data)
	{
		mac = mac.toLowerCase();

		LazyLog.debug(RequestController.class, LangManager.STR("L_CONFIRM_IMPORT_MAC") + " " + mac);

		if (data == null || data.length == 0)
			return STAT_FAIL;

		ProcessThreadTCP ptTCP = DeviceStore.getInstance().getTCPThread(mac);

		if (ptTCP == null)
		{
			LazyLog.warning(RequestController.class, LangManager.STR("L_CONFIG_IMPORT_NOT_CONNECT") + " " + mac);
			return STAT_NO_CONNECT_DEVICE;
		}

		try
		{
			// The result must be cleared before sending, because the loop below treats any
			// non-zero value as the answer.
			ptTCP.setImportResult(0);
			ptTCP.sendImportConf(data);
			ptTCP.setInImportProcess(true);
			int waitTime = 0;
			while (true)
			{
				if (ptTCP.getImportResult() != 0)
					break;
				Thread.sleep(1000);

				waitTime++;
				// waitTime > 30 is reached after the 31st sleep, so the limit is about 31 seconds.
				if (waitTime > TIME_OUT_INTERVAL)
				{
					LazyLog.warning(RequestController.class, LangManager.STR("L_TIMEOUT_MAC") + " " + mac);
					ptTCP.setInImportProcess(false);
					return STAT_TIME_OUT;
				}
			}

			if (ptTCP.getImportResult() == STAT_USER_CANCEL)
			{
				ptTCP.setInImportProcess(false);
				ptTCP.stop = true;
				return STAT_USER_CANCEL;
			}

			LazyLog.debug(RequestController.class, "config import complete mac: " + mac + " " + "pt.getImportResult() ="
					+ ptTCP.getImportResult());
			ptTCP.setInImportProcess(false);
			return ptTCP.getImportResult();
		}
		catch (Exception e)
		{
			// An interrupted sleep or any other exception returns STAT_FAIL.
			return STAT_FAIL;
		}
	}

	/**
	 * Setting STAT_USER_CANCEL ends importConf's wait at its next check, since that value is
	 * non-zero; the method returns STAT_FAIL only when there is no TCP thread.
	 */
	public int cancelImport(String mac)
	{
		mac = mac.toLowerCase();
		ProcessThreadTCP ptTCP = DeviceStore.getInstance().getTCPThread(mac);
		if (ptTCP == null)
		{
			return STAT_FAIL;
		}

		ptTCP.setImportResult(STAT_USER_CANCEL);
		return 1;
	}

	/**
	 * Like restart, but reports STAT_FAIL when the device has no TCP thread.
	 */
	public static int saveNrestart(String mac)
	{
		mac = mac.toLowerCase();
		ProcessThreadTCP ptTCP = DeviceStore.getInstance().getTCPThread(mac);
		if (ptTCP == null)
		{
			return STAT_FAIL;
		}

		ptTCP.sendRestartSystem();
		return 1;
	}

	/**
	 * First checks the rom version against the device's hardware id and returns that code when it
	 * is not positive: -1 for an unknown device, -2 for a version below the minimum. It then
	 * queues a single-device upgrade, and any message in the returned list, including a failed
	 * file save, becomes STAT_FAIL. The MAC reaches checkFirmwareCanUpGrade as given.
	 */
	public int upgradeFW(String mac, byte[] data)
	{

		int ret =checkFirmwareCanUpGrade(mac, data);
		if(ret <= 0)
			return ret;
		
		
		LazyLog.debug(this, "upgradeFW1" + mac);
		String[] macArr = new String [1];
		macArr[0] = mac;
	
		LazyLog.debug(this, "upgradeFWmacArr" );
		List<String> errList = upgradeFwMutiDevice(macArr, "single.rom", data);
		if (errList != null && errList.size() > 0)
			return STAT_FAIL;
		return 1;
	}

	// Truncation
    public static int unsignedByteToInt(byte b) {
        // Masks off sign extension, so the byte 0xFF gives 255 rather than -1.
        return (int) b & 0xFF;
    }
	// Version number is read from bytes 7, 6 and 5 of the rom header
	public int getFirmwareVersionFromRomFile(byte [] data)
	{
		int first = unsignedByteToInt(data[7]);
		int second = unsignedByteToInt(data[6]);
		int third = unsignedByteToInt(data[5]);
		// Each byte forms a two-digit decimal group. Example: bytes 7, 6 and 5 holding 1, 6 and 2
		// give 1*10000 + 6*100 + 2 = 10602. Data shorter than 8 bytes throws
		// ArrayIndexOutOfBoundsException.
		int verNum = first * 10000 + second * 100 + third;
		return verNum;
	}
	/**
	 * Returns -1 when no device row matches the MAC, -2 when checkFwUpgradeByVerAndHwId refuses
	 * and 1 otherwise.
	 */
	public int checkFirmwareCanUpGrade(String mac, byte [] data)
	{
		int fwVersionNumber = getFirmwareVersionFromRomFile(data);
		DeviceDAO dao = new DeviceDAO ();
		Device device = dao.getDevice (mac);
		if(device == null)
			return -1;
		int hwId   = device.getHwId();
		if(!checkFwUpgradeByVerAndHwId(hwId , fwVersionNumber))
		{
			return -2;
		}
		return 1;
	}
	
	// Restrict Part: minimum firmware version per hardware id
	public boolean checkFwUpgradeByVerAndHwId (int hwId, int VersionFull)
	{
		// Versions use the encoding of getFirmwareVersionFromRomFile, and each listed pair of
		// hardware ids has its own floor. Example: hwId 5049 with version 10402 is refused because
		// 10402 < 10500, while any hardware id not listed passes at any version.
		if ((hwId == 50402 || hwId == 51402) && VersionFull < 10600)
		{
			return false;
		}
		else if ((hwId == 5049 || hwId == 5149) && VersionFull < 10500)
		{
			return  false;
		}
		else if ((hwId == 3514 || hwId == 3554) && VersionFull < 10400)
		{
			return  false;
		}
		else if ((hwId == 3513 || hwId == 3553) && VersionFull < 10200)
		{
			return  false;
		}
		return true;
	}
	/**
	 * Removes the finished upgrade records through the DAO's clearSuccessUp.
	 */
	public  void ClearUpgradeSuccess ()
	{
		UpgradeFwProcDAO upFwPrcDao = new UpgradeFwProcDAO ();
		upFwPrcDao.clearSuccessUp ();
	}
	/**
	 * Requests a retry for each online device that supports upgrades. Offline or unsupported
	 * devices are skipped, and the returned text is the message for the last skipped one, or empty
	 * when none were skipped.
	 */
	public String reTryFwUpgrade (String [] mac)
	{
		String errorStr ="";
		for(int i = 0 ;i < mac.length ; i++)
		{
			String macStr = mac[i].toLowerCase();
			ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(macStr);
			if(pt == null)
			{
				//Device offline
				errorStr = LangManager.STR("STR_SOME_DEVICE_OFFLINE");
			}
			else if(!pt.isUpgradeFwAbleFlag ())
			{
				// Device Don't Support UpgradeFW
				errorStr = LangManager.STR("STR_SOME_DEVICE_NO_SUPPORT_UPGRADE_FW");
			}
			else
			{
				LazyLog.info(this,  "-----------retry MAC = "+macStr);
				UpgradeFwProcDAO upFwPrcDao = new UpgradeFwProcDAO ();
				upFwPrcDao.retryUpgrade (macStr);
			}
		}
		return errorStr;
	}
	/**
	 * Saves the image once to TEMP_FILE_PATH under a time-based name. Then, for each MAC under
	 * UpgradeFwMonitor.lockUpgradeWaitQ, it either records an upgrade job and primes the TCP
	 * thread, or files the MAC under one of three error lists. An empty result means every device
	 * was queued; a failed file write returns only the upload-failure message.
	 */
	public List<String> upgradeFwMutiDevice(String[] mac, String fileName, byte[] data)
	{
		StringBuffer strBuf = new StringBuffer ();
		
		for(int i = 0 ;i < mac.length ; i++)
		{
			strBuf.append ("Start upgrade dev:");
			strBuf.append ("\n\t");
			strBuf.append (mac[i].toString ());
		}
		
		LazyLog.debug(this, strBuf.toString());
		
		StringBuffer fileLocation  = new StringBuffer ();
		String savefileName = "";
		// The name carries the current time to the second, and every device in one call shares
		// this single saved file.
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");   
		Date date = new Date();
		String strDate = sdFormat.format(date); 		
		savefileName =  strDate+".txt";
		
		String errorStr = "";
		List<String> errorStrList1  = new  ArrayList<String>();
		List<String> errorStrList2  = new  ArrayList<String>();
		List<String> errorStrList3  = new  ArrayList<String>();
		boolean errFlag1 = false;
		boolean errFlag2 = false;
		boolean errFlag3 = false;
		try
		{
			fileLocation.append (OcmConfig.TEMP_FILE_PATH);
			fileLocation.append (savefileName);
			FileOutputStream saveFile = new FileOutputStream(fileLocation.toString ());
			saveFile.write(data);
			saveFile.flush();
			saveFile.close();
			
		}
		catch (IOException e)
		{
			LazyLog.warning (this, "Can't open File");
			errorStrList1.add (LangManager.STR("STR_FILE_UPLOAD_FAIL"));
			return errorStrList1;
		}
		
		// The monitor's live run queue; each MAC's entry is read inside the lock below, together
		// with the other checks for that device.
		HashMap<String, UpgradeFwProc> runQueue =DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
		for(int i =0;i<mac.length;i++)
		{
			// To Add Lock Upgrade Monitor 
			synchronized(UpgradeFwMonitor.lockUpgradeWaitQ)
			{
				String macStr = mac[i].toLowerCase();
				LazyLog.debug(this, "[upFw][" +macStr+"]Trigger upFW["+macStr+"]");
				ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(macStr);
				UpgradeFwProcDAO upFwProcDAO = new UpgradeFwProcDAO ();
				UpgradeFwProc procInQueue = runQueue.get (macStr);
				UpgradeFwProc upgradeProcData = upFwProcDAO.findOneProc (macStr);
				upFwProcDAO.isUpgrading(macStr);
				
				// Checks run in this order: no TCP thread, connection not finished, a queued job
				// with a positive status, upgrade not supported, and thread already upgrading. The
				// first one that matches decides which list the MAC goes to.
				if(pt == null)
				{
					LazyLog.debug(this, "[upFw][" +macStr+"]Not found dev");
					// Each list gets its heading only once, before its first MAC, as tracked by
					// its errFlag.
					if(!errFlag1)
					{
						errorStr =  "These devices disconnected from OnCell Central during upgrade: ";
						errorStrList1.add (errorStr);
					}
					errFlag1 = true;
					errorStrList1.add (macStr);
				}
				else if(!pt.isFinishConnection())
				{
					LazyLog.debug(this, "[upFw][" +macStr+"]Not fin conn");
					
					if(!errFlag1)
					{
						errorStr =  "These devices disconnected from OnCell Central during upgrade: ";
						errorStrList1.add (errorStr);
					}
					errFlag1 = true;
					errorStrList1.add (macStr);
				}
				
				else if(procInQueue != null && procInQueue.getStatus()>0)
				{
					
					if(!errFlag2)
					{
						errorStr =  "These devices cannot upgrade firmware from OnCell Central:";
						errorStrList2.add (errorStr);
					}
					LazyLog.debug(this, "[upFw][" +macStr+"]In upgrading");
					errFlag2 = true;
					errorStrList2.add (macStr);
				}
				else if(!pt.isUpgradeFwAbleFlag ())
				{
					LazyLog.debug(this, "[upFw][" +macStr+"]un-supported");
					if(!errFlag3)
					{
						errorStr =  "These devices not support upgrade firmware:";
						errorStrList3.add (errorStr);
					}
					errFlag3 = true;
					errorStrList3.add (macStr);
				}
				else if(pt.isInUpgradeProcess ())
				{
					LazyLog.debug(this, "[upFw][" +macStr+"]is inUpgrading");
					if(!errFlag2)
					{
						errorStr =  "These devices cannot upgrade firmware from OnCell Central:";
						errorStrList2.add (errorStr);
					}
					errFlag2 = true;
					errorStrList2.add (macStr);
				}
				else
				{
					LazyLog.trace(this, "["+macStr+"]start");
						UpgradeFwProc upFwProc = new UpgradeFwProc ();
						{
							upFwProc.setDataLength(data.length);
							upFwProc.setFileName(fileLocation.toString());
							upFwProc.setMacAddress(macStr);
							upFwProc.setPercent(0);
							upFwProc.setReadIndex(0);
							upFwProc.setStatus(99);
							upFwProc.setLastUpdate (new Timestamp(System.currentTimeMillis ()));
							// A new MAC gets an inserted row. An existing row is overwritten with
							// this fresh job, with status 88 instead of 99 when the stored status
							// was negative.
							if(!upFwProcDAO.isProcExistInDb(macStr))
							{
								// Insert
							LazyLog.debug(this, "["+macStr+"]add 2 DB");
								upFwProcDAO.add (upFwProc);
							}
							else
							{
								// update 
								if(upgradeProcData.getStatus ()<0)
								{
									upFwProc.setStatus(88);
								}
							LazyLog.debug (this, "[upFw][" +macStr+"]update 2 DB");
								upFwProcDAO.update(upFwProc);
							}
							// The TCP thread gets the same file location and length as the job
							// row, with the start time taken now.
							pt.setFileLocation (fileLocation.toString ());
							pt.setFileLength (data.length);
							pt.setStartUpgradeTime (System.currentTimeMillis ());
					}
				}	
			}
		}
		// Joins the busy entries and then the unsupported entries after the disconnect entries, in
		// one list.
		for(int i = 0;i<errorStrList2.size ();i++)
		{
			errorStrList1.add (errorStrList2.get (i));
		}
		for(int i = 0;i<errorStrList3.size ();i++)
		{
			errorStrList1.add (errorStrList3.get (i));
		}
		return errorStrList1;
	}
	
	/**
	 * Returns every upgrade record joined with its device row, as the DAO returns them.
	 */
	public List<UpgradeFwProc> queryMutiUpgradeReport()
	{
		UpgradeFwProcDAO upFwProcDao = new UpgradeFwProcDAO ();
		List<UpgradeFwProc> upFwProcList =  upFwProcDao.getAllJoinDevice ();
		for(int i =0;i<upFwProcList.size ();i++)
		{
			UpgradeFwProc proc = upFwProcList.get (i);
		}
		return upFwProcList;
	}

	/**
	 * groupTimeId arrives as decimal text, and non-numeric text throws NumberFormatException.
	 */
	public List<UpgradeFwProc> queryMutiUpgradeReportByGroup(String groupTimeId)
	{
		UpgradeFwProcDAO upFwProcDao = new UpgradeFwProcDAO ();
		List<UpgradeFwProc> upFwProcList =  upFwProcDao.getAllJoinDeviceByGroup (Long.parseLong(groupTimeId));
		for(int i =0;i<upFwProcList.size ();i++)
		{
			UpgradeFwProc proc = upFwProcList.get (i);
		}
		return upFwProcList;
	}

	/**
	 * Power-0 users get every record; other users get the records the DAO finds through their user
	 * links. An unknown user returns null.
	 */
	public List<UpgradeFwProc> queryMutiUpgradeReportByUser(long userTimeId)
	{
		UserDAO userDao = new UserDAO();
		User usr = userDao.getUserByTimeId(userTimeId);
		if (usr == null)
		{
			return null;
		}
		if (usr.getUserPower() == 0)
		{
			return queryMutiUpgradeReport ();
		}
		
		UpgradeFwProcDAO upFwProcDao = new UpgradeFwProcDAO ();
		List<UpgradeFwProc> upFwProcList =  upFwProcDao.getAllJoinDeviceByUser (userTimeId);
		for(int i =0;i<upFwProcList.size ();i++)
		{
			UpgradeFwProc proc = upFwProcList.get (i);
		}
		return upFwProcList;
	}

/**
 * The run queries give the same results as the matching report queries.
 */
public List<UpgradeFwProc> queryMutiUpgradeRun()
{
	return queryMutiUpgradeReport ();
}

public List<UpgradeFwProc> queryMutiUpgradeRunByGroup(String groupTimeId)
{
	return queryMutiUpgradeReportByGroup (groupTimeId);
}

public List<UpgradeFwProc> queryMutiUpgradeRunByUser(long userTimeId)
{
	return queryMutiUpgradeReportByUser (userTimeId);
}

/**
 * Returns percent, sendIndex and status joined by commas, for example 40,120,1. The MAC is looked
 * up as given, without lowercasing, and a record for it must exist.
 */
public String queryUpgradeReport(String mac)
	{
		UpgradeFwProcDAO upFwProcDao = new UpgradeFwProcDAO ();
		UpgradeFwProc upFwProc = upFwProcDao.findOneProc (mac);
		
		StringBuffer strBuf = new StringBuffer ();
		
		strBuf.append (Integer.toString(upFwProc.getPercent ()));
		strBuf.append (",");
		strBuf.append (Integer.toString(upFwProc.getSendIndex ()));
		strBuf.append (",");
		strBuf.append (Integer.toString(upFwProc.getStatus ()));
		LazyLog. debug(this, "req.queryUpgradeReport = "+strBuf.toString ());
		
		return strBuf.toString();

	}

	/**
	 * Returns 0 when the device has no TCP thread, otherwise the capability value the thread
	 * reports.
	 */
	public int getDeviceCability(String mac)
	{
		mac = mac.toLowerCase();
		ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);
		if (pt == null)
		{
			return 0;
		}
		return pt.getDeviceCability();
	}

	public boolean getDeviceUpgradeFwAble(String mac)
	{
		mac = mac.toLowerCase();
		ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);
		if (pt == null)
		{
			return false;
		}
		return pt.isUpgradeFwAbleFlag();
	}

	/**
	 * Returns 0 when there is no thread or no report, so an offline device reads the same as 0
	 * percent.
	 */
	public int queryUpgradePercent(String mac)
	{
		UpgradeFwReport report = null;
		report = getThreadUpgradeReport(mac);
		if (report == null)
			return 0;
		return report.getUpgradeFWPercent();

	}
	/**
	 * Side effect: a report whose upgrade status is -5 sets the TCP thread's public stop field, so
	 * polling this method can change the thread's state.
	 */
	public UpgradeFwReport getThreadUpgradeReport(String mac)
	{
		mac = mac.toLowerCase();
		
		ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);
		UpgradeFwReport report = null;
		if (pt != null)
		{
			report = pt.getUpFwReporter();
			if(report != null && report.getUpgradeStatus() ==  -5)
			{
				pt.stop = true;
			}
		}
		return report;

	}

	/**
	 * Only kind 0 sends anything. With stop equal to 1 it clears the data-proxy flag and sends the
	 * enable request, and with any other value it sends the stop request. Whatever the kind, it
	 * then polls ServerConfig.queryPort(mac, 2) once a second, returning the port once it is not
	 * -1, or -1 after 31 checks. -1 is also returned when there is no TCP thread.
	 */
	public int enableProxyServer(String mac, int kind, int stop)
	{
		mac = mac.toLowerCase();
		ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);
		if (pt == null)
		{
			return -1;
		}
		switch (kind)
		{
		
		case 0:
			if (stop == 1)
			{
				pt.setDataProxyEnable(false);
				pt.sendEnableTcpProxy();
			}
			else
			{
				pt.sendEnableTcpProxyStop();
			}
			break;
		}
		int port = 0;
		int waitTime = 0;
		while (true)
		{
			port = ServerConfig.getInstance().queryPort(mac, 2);
			if (port != -1)
				return port;
			if (++waitTime > TIME_OUT_INTERVAL)
				return port;
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{

			}
		}
	}

	/**
	 * Stops the telnet proxy through ProcessThreadUDP's static helper and returns true.
	 */
	public boolean disableTelnet(String mac)
	{
		ProcessThreadUDP.stopTelnetProxyThread(mac.toLowerCase());
		return true;
	}

	/**
	 * Cancels any enable already running for the MAC, marks a new one in progress and queues pool
	 * command 11 on the UDP thread. It then checks once a second for
	 * TelnetProxyServer.connectionMap to gain an entry for the MAC, and returns that entry's
	 * proxyPort. -1 means no UDP thread, -2 a cancel seen during the wait, and -3 a 60-second
	 * timeout, which also cancels and stops all the device's connections.
	 */
	public int enableTelnet(String mac)
	{
		LazyLog.debug(this ,LangManager.STR("L_ENABLE_TELNET_MAC") + " " + mac);
		mac = mac.toLowerCase();
		ProcessThreadUDP udp = DeviceStore.getInstance().getUDPThread(mac);
		if (udp == null)
			return -1;
		
		if(udp.isInEnableTelnetProc())
			CancelEnableTelnet(mac);
		// Must follow the CancelEnableTelnet call above, which sets this flag to true; otherwise
		// the new wait would end at once with -2.
		udp.setCancelEnableTelnet(false);
		
		udp.setInEnableTelnetProc(true);
		udp.cmdPoolAccess(11);
		int waitSec = 0;
		int timeout = 60;
		try{
			while (true)
			{
				if(TelnetProxyServer.connectionMap.get (mac)!= null)
				{
					break;
				}
				// The map is checked before each sleep and the cancel flag after it, so a proxy
				// that is already connected wins over a cancel that comes at the same moment.
				Thread.sleep(1000);
				waitSec++;
				if(udp.isCancelEnableTelnet())
				{
					udp.setInEnableTelnetProc(false);
					udp.setCancelEnableTelnet(false);
					return -2;
				}
				
				if(waitSec >= timeout)
				{
					CancelEnableTelnet(mac);
					udp.setInEnableTelnetProc(false);
					
					DeviceStore.getInstance().stopAllConnection(mac);
					return -3;
				}
			}
		}catch(Exception e){}
		
		udp.setInEnableTelnetProc(false);
		int port = TelnetProxyServer.connectionMap.get(mac).proxyPort;
		return port;
	}

	/**
	 * Checks once a second for the TCP thread's telnet flag to go false, for about 31 seconds at
	 * most. Returns 1 whether it cleared or timed out, and -1 without a TCP thread.
	 */
	public int queryTelnet(String mac)
	{
		mac = mac.toLowerCase();
		ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);
		int sleepSec = 0;
		if (pt == null)
			return -1;
		try
		{
			while (true)
			{
				if(!pt.isTelnetEnable())
					break;
				Thread.sleep(1000);
				sleepSec++;
				if(sleepSec > 30)
				{
					System.out.println("time out");
					break;
				}
			}
		}
		catch (Exception e)
		{
		}
		return 1;
	}

	/**
	 * Sets the cancel flag that enableTelnet's loop checks. If a proxy entry already exists, it
	 * also stops the telnet server thread and removes the map entry. Returns 0 without a UDP
	 * thread and 1 otherwise.
	 */
	public int CancelEnableTelnet(String mac)
	{
		mac = mac.toLowerCase();
		ProcessThreadUDP udp = DeviceStore.getInstance().getUDPThread(mac);
		if (udp == null)
		{
			System.out.println("[Debug] empty udp thread!!");
			return 0;
		}
		
		udp.setCancelEnableTelnet(true);
		
		if(TelnetProxyServer.connectionMap.get(mac)!= null)
		{
			udp.stopTelnetServerThread();
			TelnetProxyServer.connectionMap.remove(mac);
		}
		return 1;
	}

	/**
	 * Reads all property rows and picks fourteen named port values into fixed slots. Slots 0 to 7
	 * hold the telnet, data, cmd and service start and end pairs, and 8 to 13 the server
	 * information, control, data, cmd and telnet ports and the service forwarding port. Without
	 * any property rows it returns null. updatePortRange reads slots 0 to 7 in this same order.
	 */
	public static int[] getPortRange()
	{
		int [] serverPortRange = null;
		PropertyDAO pDAO = new PropertyDAO ();
		List<Property> list = pDAO.getAll ();
		if(list.size ()<=0)
			return null;
		serverPortRange =  new int [list.size ()];
	    serverPortRange[0] = ServerConfig.lookUpProperty (list,"TELNET_PORT_START");
	    serverPortRange[1] = ServerConfig.lookUpProperty (list,"TELNET_PORT_END");
	    serverPortRange[2] = ServerConfig.lookUpProperty (list,"DATA_PORT_START");
	    serverPortRange[3] = ServerConfig.lookUpProperty (list,"DATA_PORT_END");
	    serverPortRange[4] = ServerConfig.lookUpProperty (list,"CMD_PORT_START");
	    serverPortRange[5] = ServerConfig.lookUpProperty (list,"CMD_PORT_END");
	    serverPortRange[6] = ServerConfig.lookUpProperty (list,"SERVICE_PORT_START");
	    serverPortRange[7] = ServerConfig.lookUpProperty (list,"SERVICE_PORT_END");
	    serverPortRange[8] = ServerConfig.lookUpProperty (list,"SERVER_INFORMATION_PORT");
	    serverPortRange[9] = ServerConfig.lookUpProperty (list,"SERVER_CONTROL_PORT");
	    serverPortRange[10] = ServerConfig.lookUpProperty (list,"SERVER_DATA_PORT");

	    serverPortRange[11] = ServerConfig.lookUpProperty (list,"SERVER_CMD_PORT");
	    serverPortRange[12] = ServerConfig.lookUpProperty (list,"SERVER_TELENT_PORT");
	    
	    serverPortRange[13] = ServerConfig.lookUpProperty (list,"SERVICE_FORWARDING_PORT");
		return serverPortRange;
	}

	/**
	 * ports must follow getPortRange's slot order. Only after a successful save and with remove
	 * set does it run the DAO's removePorts calls: slots 0 to 5 for the telnet, data and cmd port
	 * columns, and slots 6 and 7 for service forwarding.
	 */
	public boolean updatePortRange(int [] ports,boolean remove)
	{
		PropertyDAO dao = new PropertyDAO ();
		boolean result = dao.updateAllPort (ports);
		if(result && remove)
		{
			DeviceDAO ddao =new DeviceDAO ();
			ddao.removePorts ("TELNET_PORT", ports[0], ports[1]);
			ddao.removePorts ("DATA_PORT", ports[2], ports[3]);
			ddao.removePorts ("CMD_PORT", ports[4], ports[5]);
			
			ServiceForwardingDAO dbd = new ServiceForwardingDAO ();
			dbd.removePorts (ports[6] , ports[7]);
		}
		return result;
	}

	// Stop Multi Upgrade Firmware Channel 
public boolean CancelMultiUpgradeFw(String [] mac )
	 {
	  // Only devices whose TCP thread is currently in an upgrade are terminated; the others are
	  // skipped, and the result is true.
	  for(int i =0;i<mac.length;i++)
	  {
		  String macStr = mac[i].toLowerCase();
	   ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(macStr);
	   
	   if(pt != null && pt.isInUpgradeProcess())
	   {
		   LazyLog.debug(this, LangManager.STR("L_CANCEL_UPGRADE_DEVICE")+" "+macStr);
		   terminateChannel(macStr);
	   }
	  }
	  return true;
	 }
/**
 * If the run queue holds a job for the MAC, its status is set to -24 and saved to the database.
 * Every connection of the device is then stopped through DeviceStore.
 */
public void terminateChannel(String mac)
	 {
		  mac = mac.toLowerCase();
		  HashMap<String, UpgradeFwProc> upgradeFwDeviceRunQueue =DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
		  UpgradeFwProcDAO upFwDao = new UpgradeFwProcDAO ();
		  UpgradeFwProc upFwProc = upgradeFwDeviceRunQueue.get(mac);
		  if(upFwProc!=null)
		  {
			  upFwProc.setStatus (-24);
			  upFwDao.update (upFwProc);
		  }
		  LazyLog.config (this, "[upFw] user cancel: "+ mac);
		  DeviceStore.getInstance().stopAllConnection (mac);
	 }
	
/**
 * Synchronized on this servlet instance. Lists the forwardings whose parent is the MAC and fills
 * in each live status.
 */
public synchronized List getServiceForwarding(String mac)
	 {
		  mac = mac.toLowerCase();
		  ServiceForwardingDAO dao = new ServiceForwardingDAO();
		  List<ServiceForwarding> list = dao.getDeviceByParent(mac);
		  checkStatus(list);
		  return list;

	 } 
	/**
	 * Rewrites each record's status in place from the behind-proxy accept thread map, keyed by the
	 * record's port identify string. The status is 2 when a worker exists and a user is connected,
	 * 1 when a worker exists with no user, and 0 when there is no worker. A null list throws.
	 */
	public static void checkStatus(List<ServiceForwarding> list)
	{
		
		for(int i=0;i<list.size();i++)
		{
			ServiceForwarding obj = list.get(i);
			String key = obj.getPortIdentify();
			ClientAcceptWorkThread rwt = SocketStart.getBehindProxy().getAcceptThread().getThreadsMap().get(key);
			if(rwt != null)
			{
				if (rwt.isUserConnected())
				{
					obj.setStatus(2);
					 // Connecting
				}
				else
				{
					obj.setStatus (1);
					// Enable
				}
			}
			else
			{
				obj.setStatus(0);
				// disable
			}
		}
	}
	/**
	 * The id is passed to the DAO's getServiceByGroup as decimal text, and the result gets live
	 * statuses from checkStatus.
	 */
	public List<ServiceForwarding> getServicesByUserTimeId(long UserTimeId)
	{
		
		String grouptimeIdStr = String.valueOf(UserTimeId);
		ServiceForwardingDAO dao = new ServiceForwardingDAO();
		List<ServiceForwarding> list = null;
		list = dao.getServiceByGroup(grouptimeIdStr);
		checkStatus(list);
		return list;
	}

	/**
	 * Only the name All Devices returns data: the shared allServicesData list, whose status fields
	 * checkStatus then overwrites in place. Any other name gives an empty list.
	 */
	public List getServicesByGroupName(String groupName)
	{
		List<ServiceForwarding> list = new ArrayList<ServiceForwarding>();
		if (groupName.equals("All Devices"))
		{
			list = UpdateDataThread.allServicesData;
		}
		checkStatus(list);
		return list;
	}

	/**
	 * Returns true early when the thread already reports a successful login, the device needs no
	 * login, or it has logged in before. Otherwise it stores the trimmed password on the in-memory
	 * device, sends a test login and waits for the thread to finish checking. Only a success saves
	 * the password to the database. A non-empty loginname is set on the thread even when the
	 * method returns early.
	 */
	public boolean doDeviceLogin(String mac, String loginname, String pwd)
	{
		
		mac = mac.toLowerCase();

		ProcessThreadTCP ptt = DeviceStore.getInstance().getTCPThread(mac);
		if (ptt == null)
			return false;
		if(loginname.length ()>0)
		{
			ptt.setLoginName (loginname);
		}
		if (ptt.isLoginSuccess())
			return true;
		

		String trimPwd = pwd.trim();
		Device deviceNode = DeviceStore.getInstance().getDeviceNodeFromMemory(mac);

		if (deviceNode == null) {
			LazyLog.warning(this, "[REQ]["+mac+"]device is null");
			return false;
		}
		if(!deviceNode.isNeedLogin() )
			return true;
		if(deviceNode.isHasLogin() )
			return true;
		deviceNode.setWebConsolePwd(trimPwd);

		// The device node is attached to the thread only when the thread has none yet.
		if(ptt.getOnCellDevice()== null)
			ptt.setOnCellDevice(deviceNode);
		ptt.sendTestLogin();
		int loginTimeOut = 20;
		int tryTime = 0;
		try
		{
			// Sleeps 500 ms between checks, so 20 checks span about 10 seconds.
			while (tryTime++ < loginTimeOut && ptt.isFinishCheckLogin()==false)
			{
				Thread.sleep(500);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (tryTime >= loginTimeOut)
		{
			LazyLog.info(this, "[REQ][" + mac + "]Login time out");
			// device login time out
			return false;
		}
		else if (ptt.isLoginSuccess() == false)
		{
			deviceNode.setHasLogin(false);
			LazyLog.info(this, "[REQ][" + mac + "]Login failed");
			return false;
		}
		else
		{
			DeviceDAO devDao = new DeviceDAO();
			devDao.updateWebConsolePwd(mac, trimPwd);
			LazyLog.info(this, "[REQ][" + mac + "]Login success");
			return true;
		}

	}

	/**
	 * Removes the in-memory entry first, outside the lock. Then, under lockMem2Db, it deletes the
	 * row and, only if that delete succeeded, stops the accept worker keyed by mac, protocol, ip
	 * and port text. A missing worker throws inside the try and is logged. The result is true
	 * either way.
	 */
	public boolean delServiceForwarding(String mac, String ip, int devicePort, int protocol)
	{
		mac = mac.toLowerCase();
		
		String keyId = ServiceForwarding.genreatePortIdentify (mac, protocol, ip,devicePort);
		
		DeviceStore.getInstance().deleteServiceForwardingFromMemory(keyId);
		ServiceForwardingDAO dao = new ServiceForwardingDAO();

		// remove Service Port	
		synchronized (DatabaseMemoryControl.lockMem2Db)
		{	
			if (dao.del(mac, ip, devicePort, protocol))
			{	
				try
				{
					ClientAcceptWorkThread rwt = SocketStart.getBehindProxy().getAcceptThread().getThreadsMap().get(mac+","+protocol+","+ip+","+devicePort);
					rwt.setStop(true);
				
				}
				catch (Exception e)
				{
					e.printStackTrace ();
					LazyLog.debug(this, "keyId="+keyId+ " err: "+e.toString ());
				}
			}
		}
		return true;

	}

	/**
	 * Probes the port by opening and closing a ServerSocket on the address from
	 * PacketUtil.getIP(2). A backlog of 0 makes Java use its default. Any failure, such as the
	 * port already being bound, returns false.
	 */
	public boolean bindTest(int port)
	{
		try
		{
			String ip = PacketUtil.getIP(2);
			InetAddress lh = InetAddress.getByName(ip);
			ServerSocket server = new ServerSocket(port, 0, lh);
			server.close();
		}
		catch (Exception e)
		{

			return false;
		}
		return true;
	}

	/**
	 * Validates in order: ServerConfig's in-use table, the in-memory device, and then a real bind
	 * test; any failure returns a message instead of OK. Then, under lockMem2Db, it reserves the
	 * port in ServerConfig, updates the device's port field and row, updates the matching
	 * in-memory DeviceService if there is one, and stops the existing connection on the old port.
	 */
	public String changeUserPort(String mac, int serialPort, int kind, int socketPort)
	{
		boolean ret = false;
		mac = mac.toLowerCase();
		String portKindStr = ServerConfig.getKindStr (kind) +" port ";
		ret = ServerConfig.isSocketPortInUsed(socketPort);

		if(ret)
			return portKindStr+socketPort+" "+LangManager.STR("STR_IS_NOT_AVAILABLE");

		DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
		if (devCtrl == null)
			return "Cannot find device["+mac+"]";

		Device device = devCtrl.getDeviceData();
		if (device == null)
			return "Cannot find device["+mac+"]";
		if (!bindTest(socketPort))
		{
			return portKindStr + socketPort+" "+LangManager.STR("STR_IS_NOT_AVAILABLE");
		}
		

		synchronized (DatabaseMemoryControl.lockMem2Db)
		{
			// Set Port Identify

			String portIdentify = mac;

			// Kind 0 is keyed with serial port -1 whatever serialPort was passed; other kinds
			// include the serial port number in the identify.
			if (kind == 0)
			{
				portIdentify = DeviceService.generateIdentify (mac,kind,-1);
			}
			else
			{
				portIdentify = DeviceService.generateIdentify (mac,kind,serialPort);
			}
			
			ret = ServerConfig.getInstance().markPort(portIdentify, socketPort, kind);

			if (!ret)
				return portKindStr + socketPort+" "+LangManager.STR("STR_IS_NOT_AVAILABLE");

			DeviceDAO deviceDao = new DeviceDAO();
			if (kind == 0)
			{
				// serialPort is set to -1 here so that stopConnection below builds the same
				// identify that markPort received.
				serialPort = -1;
				device.setTelnetPort(socketPort);
			}
			else
			{
				device.setPort (kind, socketPort, serialPort);
			}
			deviceDao.updateDevice(device);
			// The in-memory service is updated while DeviceStore's device-service map lock is
			// held; the lock is taken and released by explicit calls, not by a synchronized block.
			DeviceStore.getInstance().lockDevServMap ();
			DeviceService devServMem = DeviceStore.getInstance().getDeviceServiceFromMemory(portIdentify);
			
			if(devServMem != null)
			{
				devServMem.setServerPort(socketPort);
				devServMem.setStatus(0);
				DeviceServiceDAO devServDao = new DeviceServiceDAO();
				devServDao.updateDeviceSerice(devServMem);
			}
			DeviceStore.getInstance().unlockDevServMap ();
			stopConnection(mac, kind, serialPort);
			return "OK";
		}

	}
	/**
	 * Kind 0 stops the telnet ExchangePort for the MAC. Other kinds mark the accept worker for the
	 * identify as stopping and wait for it through waittingThreadStop with 20. Returns false only
	 * when stopping the telnet port throws.
	 */
	public boolean stopConnection(String mac,int connType,int serialPortNumber)
	{
		String portIdentify = DeviceService.generateIdentify (mac, connType, serialPortNumber);
		if(connType == 0)
		{
			try
			{
				ExchangePort export = TelnetProxyServer.connectionMap.get(mac);

				if (export != null)
					export.setStop(true);

			}
			catch (Exception e)
			{
				e.printStackTrace();
				LazyLog.warning(this, "Stop connection failed["+mac+"]");
				return false;
			}
		}
		else
		{
			ClientAcceptWorkThread rwTh = ProcessThreadUDP.setStopReadWriteThread(portIdentify, connType);
			ProcessThreadUDP.waittingThreadStop(rwTh, 20);
		}
		
		return true;
	}
	/**
	 * Returns the shared UpdateDataThread list itself under the class lock, so callers see later
	 * changes made to it.
	 */
	public static synchronized List getAllUserPorts()
	{
		return UpdateDataThread.userPorts;
	}

	/**
	 * Collects the device services of every device in the group, with one DAO call per device and
	 * each MAC lowercased.
	 */
	public List getUserPortsBy(String groupTimeIdStr)
	{
		long groupTimeId = Long.parseLong(groupTimeIdStr);
		DeviceGroupDAO deviceGrpDao = new DeviceGroupDAO();
		List<Device> list = deviceGrpDao.getDevicesByTimeId(groupTimeId);
		List<DeviceService> newList = new ArrayList<DeviceService>();
		DeviceServiceDAO devservDao = new DeviceServiceDAO();
		List<DeviceService> opmodeList = null;
		for (Device obj : list)
		{
			opmodeList = devservDao.getDeviceServiceByMac(obj.getMacAddress().toLowerCase());
			newList.addAll(opmodeList);
		}
		return newList;
	}

	/**
	 * Reuses the container from the filtered group query and replaces its Device records with the
	 * DeviceService records of those devices, so the type of the records list changes.
	 */
	public filterListContainer getUserPortsBy(String groupTimeIdStr,filterContainer filter)
	{
		long groupTimeId = Long.parseLong(groupTimeIdStr);
		
		DeviceGroupDAO deviceGrpDao = new DeviceGroupDAO();
		
		filterListContainer filterlist = deviceGrpDao.getDevicesByTimeId(groupTimeId,filter);
		
		List<DeviceService> newList = new ArrayList<DeviceService>();
		
		DeviceServiceDAO devservDao = new DeviceServiceDAO();
		
		List<DeviceService> opmodeList = null;
		
		for(int i=0;i<filterlist.records.size();i++)
		{
			Device devObj = (Device)filterlist.records.get(i);
			opmodeList = devservDao.getDeviceServiceByMac(devObj.getMacAddress().toLowerCase());
			newList.addAll(opmodeList);
		}
		filterlist.records.clear();
		filterlist.setRecords(newList);
		
		return filterlist;
	}

	public filterListContainer getNotAssignedDevicesUserPortsInGroup(String groupTimeIdStr,filterContainer filter)
	{
		DeviceServiceDAO deviceDervDao = new DeviceServiceDAO();
		filterListContainer list = deviceDervDao.getNotAssignedDevicesServiceInGroup(groupTimeIdStr,filter);
		
		return list;
	}

	/**
	 * Parses the group id text and delegates; text that is not a number throws
	 * NumberFormatException.
	 */
	public filterListContainer getOneGroupDevice(String grouptimeIdStr,filterContainer filter)
	{
		long grouptimeId = Long.parseLong(grouptimeIdStr);
		filterListContainer list = getOneGroupDevice(grouptimeId,filter); 
		return list;
	}

	public filterListContainer getOneGroupDevice(long grouptimeId,filterContainer filter)
	{
		DeviceGroupDAO deviceGrpDao = new DeviceGroupDAO();
		filterListContainer list = deviceGrpDao.getDevicesByTimeId(grouptimeId,filter);
		return list;
	}

	public List<Device> getOneGroupDevice(String grouptimeIdStr)
	{
		long grouptimeId = Long.parseLong(grouptimeIdStr);
		DeviceGroupDAO deviceGrpDao = new DeviceGroupDAO();
		List<Device> list = deviceGrpDao.getDevicesByTimeId(grouptimeId);
		return list;
	}

	/**
	 * Service forwardings of the group, with live statuses filled in by checkStatus.
	 */
	public filterListContainer getOneGroupService(String grouptimeIdStr,filterContainer filter)
	{
		ServiceForwardingDAO dao = new ServiceForwardingDAO();
		filterListContainer filterList = dao.getServiceByGroup(grouptimeIdStr,filter);
		checkStatus(filterList.records);
		return filterList;
	}

	public filterListContainer getNotAssignedDevicesServiceInGroup(String grouptimeIdStr,filterContainer filter)
	{
		ServiceForwardingDAO dao = new ServiceForwardingDAO();
		filterListContainer filterList = null;
		filterList = dao.getNotAssignedDevicesServiceInGroup(grouptimeIdStr,filter);
		checkStatus(filterList.records);
		return filterList;
	}

	/**
	 * Returns true whether or not the MAC has a UDP thread.
	 */
	public boolean releaseAllSerialPortConnection(String mac)
	{
		mac = mac.toLowerCase();

		ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(mac);
		if (ptu == null)
			return true;
		ptu.stopAllSerialReadWriteThread();
		return true;
	}

	/**
	 * An unknown device returns true. Otherwise every connection is stopped and lastConnected is
	 * set to now before the row is saved.
	 */
	public boolean releaseUserPort(String mac)
	{
		mac = mac.toLowerCase();
		DeviceDAO deviceDao = new DeviceDAO();
		Device dev = deviceDao.getDevice(mac);
		if (dev == null)
			return true;
		
		DeviceStore.getInstance().stopAllConnection(mac);
		dev.setLastConnected(new Timestamp(System.currentTimeMillis()));
		deviceDao.updateDevice(dev);
		return true;
	}

	/**
	 * Any exception, including one from a null MAC, is swallowed without a log.
	 */
	public void releaseServicePort(String mac)
	{
		try
		{
			mac = mac.toLowerCase();
		
			ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(mac);
			if (ptu == null)
				return ;
			ptu.stopAllServiceForwardingThread();
			
		}catch(Exception e){}
	}

	/**
	 * Reads the version from OcmConfig on the first call and reuses the cached value afterwards.
	 */
	public String getVersion()
	{
		if(null == version)
			version = OcmConfig.getOcmVersion();
		return version;
	}

	/**
	 * Memory is searched with the MAC as given, and only when that misses is the database searched
	 * with the lowercase form; null means neither holds it.
	 */
	public Device checkIsDuplicateMac(String mac)
	{
		String macAddr = mac.toLowerCase();
		Device dev = DeviceStore.getInstance().getDeviceNodeFromMemory(mac);
		if(dev != null)
			return dev;
		DeviceDAO deviceDAO = new DeviceDAO ();
		dev = deviceDAO.getDevice (macAddr);
		
		return dev;
	}

	/**
	 * Scans the user's devices and compares each stored MAC with the lowercased one; each MAC
	 * visited is printed to standard output.
	 */
	public boolean checkIsInParentGroups(String mac,long userTimeId)
	{
		String macLow = mac.toLowerCase ();
		UserGroupDeviceDAO usrGrpDevDao = new UserGroupDeviceDAO ();
		List<Device> devicelist = usrGrpDevDao.getDevicesByUser(userTimeId);
		Iterator<Device> itDev = devicelist.iterator ();
		while(itDev.hasNext ())
		{
			Device dev = itDev.next ();
			System.out.println (dev.getMacAddress ());
			if(dev.getMacAddress ().equals (macLow))
				return true;
		}
				
		return false;
	}
	
	/**
	 * Statistics over the same device set that getDevicesByUserTimeId returns for that user and
	 * filter; an unknown user gives null.
	 */
	public StatisticData getStatisticData(long userTimeId, filterContainer filter)
	{
		filterListContainer container = getDevicesByUserTimeId(userTimeId, filter);
		if(container == null)
			return null;
		List<Device> deviceList = container.getRecords();
		DeviceStatusStatisticParser deviceStatistic = new DeviceStatusStatisticParser ();
		deviceStatistic.addReferenceData2Statistic (deviceList);

		return deviceStatistic.getStatisticData ();
	}
	
	/**
	 * Long.valueOf throws NumberFormatException on text that is not a number.
	 */
	public StatisticData getStatisticDataFilterGroup(String groupIdStr, filterContainer filter)
	{
		long groupId = Long.valueOf(groupIdStr);
		filterListContainer container = getOneGroupDevice(groupId, filter);
		if(container == null)
			return null;
		List<Device> deviceList = container.getRecords();
		
		DeviceStatusStatisticParser deviceStatistic = new DeviceStatusStatisticParser ();
		deviceStatistic.addReferenceData2Statistic (deviceList);

		return deviceStatistic.getStatisticData ();
	}
	
	public StatisticData getStatisticDataNotAssignedDevicesInGroup(String groupIdStr, filterContainer filter)
	{
		long groupId = Long.valueOf(groupIdStr);
		filterListContainer container = getNotAssignedDevicesInGroup(groupId, filter);
		if(container == null)
			return null;
		List<Device> deviceList = container.getRecords();
		
		DeviceStatusStatisticParser deviceStatistic = new DeviceStatusStatisticParser ();
		deviceStatistic.addReferenceData2Statistic (deviceList);

		return deviceStatistic.getStatisticData ();
	}
	/**
	 * Stops every socket service, then raises PacketUtil's restart flag, and returns true without
	 * waiting for either to take effect.
	 */
	public static boolean restartCentralManager ()
	{
		
		SocketStart.stopAllService();
		PacketUtil.setReStartFlag (true);
		return true;
	}
	/**
	 * The new timeout is saved first. Only if that succeeds are all the read and write threads of
	 * the cmd, data and behind-proxy accept servers stopped.
	 */
	public boolean setDataConnectionIdleTimeout(int timeout)
	{
		boolean ret = OcmConfig.setDataConnectionIdleTimeout (timeout);
		if(!ret)
			return ret;
		SocketStart.getDataServer ().getAcceptCmd ().stopAllReadWriteThread ();
		SocketStart.getDataServer ().getAcceptData ().stopAllReadWriteThread ();
		SocketStart.getBehindProxy ().getAcceptThread ().stopAllReadWriteThread ();

		LazyLog.debug(this, "Data connection idle timeout is changed to "+String.valueOf (timeout));
		return true;
	}
	public int getDataConnectionIdleTimeout()
	{
		return OcmConfig.getDataConnectionIdleTimeout ();
	}

	public List<SignalRecord> getHistorybyMAC(String mac) {
		SignalRecordDAO historyDao = new SignalRecordDAO();
		List<SignalRecord> list = historyDao.getHistorybyMAC(mac);
		return list;
	}

	/**
	 * Widens the range to whole days by changing the caller's Timestamps in place: maxTime moves
	 * to 23:59:59 and minTime to 00:00:00, with nanoseconds left as they were. Returns null rather
	 * than an empty list when nothing matches.
	 */
	public List<SignalRecord> getHistorybyMAC(String mac,Timestamp maxTime,Timestamp minTime){
		maxTime.setHours(23);
		maxTime.setMinutes(59);
		maxTime.setSeconds(59);

		minTime.setHours(0);
		minTime.setMinutes(0);
		minTime.setSeconds(0);

		SignalRecordDAO historyDao = new SignalRecordDAO();
		List<SignalRecord> list = historyDao.getHistorybyMACfilterTime(mac,maxTime,minTime);
		if(list.size()<=0)
			return null;
		return list;
	}

	// Drops a record when its RSSI stays within 5 of the previous one
	public void reducePointer(List<SignalRecord> list) {
		// Works in place on neighbours. When a record's RSSI is not 0, 1, 31 or 99 and the next
		// RSSI differs from it by less than 5, the next record is removed and i steps back, so the
		// same record is compared with its new neighbour. Example: 20, 23, 26 drops 23, then keeps
		// 26 because 26 is not below 25.
		for (int i = 0; i < list.size() - 1; i++) {
			SignalRecord record = list.get(i);
			SignalRecord nextrecord = list.get(i + 1);
			if (record.getRssi() != 0 && record.getRssi() != 1 && record.getRssi() != 31 && record.getRssi() != 99 ) {
			if (nextrecord.getRssi() > record.getRssi() - 5 && nextrecord.getRssi() < record.getRssi() + 5) {
				list.remove(i + 1);
				i = i - 1;
			}
			}
		}
	}

	/**
	 * Writes one line per record with time, RSSI, cellular mode text and online flag separated by
	 * commas, each line ending in CRLF. The bytes use the platform's default charset.
	 */
	public byte[] exportHistorybyMAC(String mac) {
		SignalRecordDAO historyDao = new SignalRecordDAO();
		List<SignalRecord> list = historyDao.getHistorybyMAC(mac);
		StringBuffer tmpdate = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			tmpdate.append(list.get(i).getRecordTime());
			tmpdate.append(",");
			tmpdate.append(list.get(i).getRssi());
			tmpdate.append(",");
			tmpdate.append(list.get(i).getCellularModeStr());
			tmpdate.append(",");
			tmpdate.append(list.get(i).getOnLine());
			tmpdate.append("\r\n");
		}
		return String.valueOf(tmpdate).getBytes();
	}

	public boolean delHistorybyMAC(String mac){
		SignalRecordDAO historyDao = new SignalRecordDAO();
		boolean ret = historyDao.delHistoryByMac(mac);
		return ret;
	}
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * Sends each device's id, LAN IP, RSSI as text and a YES or NO online flag to register on the
	 * singleton from getInstance, one call per device row.
	 */
	public void registertoAWS()
	{
		DeviceDAO dao = new DeviceDAO();
		List<Device>list = dao.getAll(); 
		
		for(int i =0; i< list.size();i++)
		{
			Device dev = list.get(i);
		
			OnCellIoT.getInstance().register(Integer.toString(dev.deviceId), dev.lanIP, Integer.toString(dev.rssi),dev.onLine?"YES":"NO");
		}
	}
	
}
