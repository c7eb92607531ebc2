/*
 * Gives the address this instance registers under and, as UtilTest checks, the value of
 * SysConfig.APP_MID.
 */
package com.ai.aif.amber.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本机IP
 */
public final class IpUtil {
	private static final Logger LOG = LoggerFactory.getLogger(IpUtil.class);

	private IpUtil() {
	}

	/**
	 * 本机第一个非回环的IPv4地址, 没有时返回127.0.0.1
	 */
	public static String getLocalIp() {
		try {
			// Takes interfaces in the order the JDK lists them and does not check whether an
			// interface is up.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and ends in the loopback fallback, so callers never see an
			// exception.
			LOG.error("获取本机IP失败", e);
		}
		return "127.0.0.1";
	}
}
