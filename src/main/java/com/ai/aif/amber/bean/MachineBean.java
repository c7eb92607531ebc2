/*
 * Holds the state a machine writes back to its ZooKeeper machine node; RemoteModeTest reads these
 * fields back as the JSON keys ok, data and md5.
 */
package com.ai.aif.amber.bean;

/**
 * 机器节点回写ZK的状态: 是否成功, 更新时间, 配置的md5
 */
public class MachineBean {
    private boolean ok;
    private String data;
    private String md5;

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
