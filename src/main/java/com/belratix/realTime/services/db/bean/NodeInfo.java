/*
 * Describes one managed entry whose type holds a string such as the node_type_* values, with its
 * address, SSH access, status, flow counters and resource figures. Port and status are volatile
 * and have synchronized accessors, so a change made by one thread is visible to others; the other
 * fields carry no such guard. Identity rests on id alone through equals and hashCode, and info,
 * toString2, toString and log give text forms of differing detail.
 */
package com.belratix.realTime.services.db.bean;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 节点、api、server实体
 *
 */
public class NodeInfo {
    /**
     * One static logger is shared by all instances and used only by log().
     */
    static Logger logger = Logger.getLogger(NodeInfo.class);
    private int id;
    private int serverID;			// 节点所在的服务器ID

    private String type;
    private String name;
    private String ip;
    /**
     * port and status are both volatile and read or written through synchronized methods, so
     * concurrent readers see the latest value.
     */
    private volatile int port;
    private String key;
    private String rootPwd;			//SSH用户密码
    private int sshPort;			//SSH端口号
    private volatile String status;
    /**
     * startStopStatus is independent of status: status records success or failure, while this
     * field takes the node_startStopStatus_* values, spelled "stoped" as stored.
     */
    private String startStopStatus;        //启动停止状态:started:已启动;stoped:已停止

    private int flowNum;				// 节点上的流程数

    private int triggerNum;              // 节点上并发的trigger数

    private String createtime;
    private String createAccount;
    private String updatetime;
    private String updateAccount;
    /**
     * successTotal and faildTotal are plain counters set from outside; nothing here increments
     * them.
     */
    private int successTotal;		// 正常跑完的流程数
    private int faildTotal;			// 失败的流程数
    private int cpuResources;    //cpu数量
    private String memoryResources;//内存占用

    /**
     * _cpuResources and _memoryResources are int companions to cpuResources and the string
     * memoryResources; no conversion between them happens here.
     */
    private int _cpuResources;
    private int _memoryResources;

    public static final String node_status_success = "success";				//状态==成功（success）
    public static final String node_status_failure = "failure";				//状态==失败（failure）

    public static final String node_type_server = "server";					// 服务器
    public static final String node_type_api = "api";							// API
    public static final String node_type_node = "node";						// Node
    public static final String node_type_elasticsearch = "elasticsearch";		// ES数据库

    public static final String node_startStopStatus_started = "started";
    public static final String node_startStopStatus_stoped = "stoped";

    private String statusText;


    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public synchronized int getPort() {
        return port;
    }
    public synchronized void setPort(int port) {
        this.port = port;
    }
    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public synchronized String getStatus() {
        return status;
    }
    public synchronized void setStatus(String status) {
        this.status = status;
    }
    public int getFlowNum() {
        return flowNum;
    }
    public void setFlowNum(int flowNum) {
        this.flowNum = flowNum;
    }
    public String getCreatetime() {
        return createtime;
    }
    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }
    public String getCreateAccount() {
        return createAccount;
    }
    public void setCreateAccount(String createAccount) {
        this.createAccount = createAccount;
    }
    public String getUpdatetime() {
        return updatetime;
    }
    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }
    public String getUpdateAccount() {
        return updateAccount;
    }
    public void setUpdateAccount(String updateAccount) {
        this.updateAccount = updateAccount;
    }
    public String getStatusText() {
        return statusText;
    }
    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getRootPwd() {
        return rootPwd;
    }
    public void setRootPwd(String rootPwd) {
        this.rootPwd = rootPwd;
    }
    public int getSshPort() {
        return sshPort;
    }
    public void setSshPort(int sshPort) {
        this.sshPort = sshPort;
    }

    /**
     * id相同即视为同一个NodeInfo
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses only id: two nodes with the same id are equal whatever their name, address
        // or status, so a set or map keyed by NodeInfo keeps one entry per id.
        if (this.id == ((NodeInfo) obj).getId()) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returning id keeps hashCode consistent with equals; a node with id 7 hashes to 7.
        return id;
    }
    /**
     * 当显示在下拉复选框时，状态的颜色
     */
    public String getStatusWhenSelectOption() {
        if (status == null || StringUtils.isBlank(status)) {
            return "";
        }
        if (this.status.equals(node_status_failure)) {
            return "";
        } else {
            return "";
        }
    }

    public void log() {
        // Logs at debug level. The message string is built before the call, so the concatenation
        // runs even when debug output is off.
        logger.debug("id = " + this.id + ",address=" + this.ip + ":" + this.port + ",status=" + this.status);
    }

    public String info() {
        // Gives a short label such as "[n1]host1:8080" for name n1, ip host1 and port 8080; unset
        // fields print as null and 0.
        return "[" + this.name + "]" + this.ip + ":" + this.port;
    }
    public int getSuccessTotal() {
        return successTotal;
    }
    public void setSuccessTotal(int successTotal) {
        this.successTotal = successTotal;
    }
    public int getFaildTotal() {
        return faildTotal;
    }
    public void setFaildTotal(int faildTotal) {
        this.faildTotal = faildTotal;
    }
    public int getServerID() {
        return serverID;
    }
    public void setServerID(int serverID) {
        this.serverID = serverID;
    }
    public String getStartStopStatus() {
        return startStopStatus;
    }
    public void setStartStopStatus(String startStopStatus) {
        this.startStopStatus = startStopStatus;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * serverName is declared after its accessors and is not included in either toString form.
     */
    private String serverName;        // 节点/系统组件名称

    public int getCpuResources() {
        return cpuResources;
    }

    public void setCpuResources(int cpuResources) {
        this.cpuResources = cpuResources;
    }

    public String getMemoryResources() {
        return memoryResources;
    }

    public void setMemoryResources(String memoryResources) {
        this.memoryResources = memoryResources;
    }

    public String toString2() {
        // Compact form with id, type, status, name and ip:port, for contexts where toString is too
        // long.
        return "[id=" + this.id + ",type=" + this.type + ",status=" + this.status + ",name=" + this.name + ",ipPort=" + this.ip + ":" + this.port + "]";
    }

    @Override
    public String toString() {
        // Prints most fields; rootPwd appears as "******" when set and as null when not, while key
        // is printed as stored. triggerNum, serverName and the underscore resource fields are left
        // out.
        return "NodeInfo [id=" + id + ", serverID=" + serverID + ", type=" + type + ", name=" + name + ", ip=" + ip + ", port=" + port + ", key=" + key
                + ", rootPwd=" + (rootPwd == null ? null : "******") + ", sshPort=" + sshPort + ", status=" + status + ", startStopStatus=" + startStopStatus + ", flowNum="
                + flowNum + ", createtime=" + createtime + ", createAccount=" + createAccount + ", updatetime=" + updatetime + ", updateAccount="
                + updateAccount + ", successTotal=" + successTotal + ", faildTotal=" + faildTotal + ", statusText=" + statusText + ", cpuResources="
                + cpuResources + ", memoryResources=" + memoryResources + "]";
    }

    /**
     * Prints the info label of a fresh instance, which gives "[null]null:0" since no field is set.
     */
    public static void main(String[] args) {
        System.out.println(new NodeInfo().info());
    }
    public int get_cpuResources() {
        return _cpuResources;
    }

    public void set_cpuResources(int _cpuResources) {
        this._cpuResources = _cpuResources;
    }

    public int get_memoryResources() {
        return _memoryResources;
    }

    public void set_memoryResources(int _memoryResources) {
        this._memoryResources = _memoryResources;
    }

    public int getTriggerNum() {
        return triggerNum;
    }

    public void setTriggerNum(int triggerNum) {
        this.triggerNum = triggerNum;
    }
}
