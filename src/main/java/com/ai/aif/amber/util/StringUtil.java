package com.ai.aif.amber.util;

import org.apache.commons.lang.StringUtils;

/**
 * 给一些公用的字符串工具类的方法
 */
public final class StringUtil {
    /**
     * 判断两个字符串是否满足: a,ab,c 包含 ab
     *
     * @param lhs 连接字符串
     * @param rhs 字符串元素
     * @param separator 分隔符
     * @return 是否包含
     */
    public static boolean contains(String lhs, String rhs, String separator) {

        if (StringUtils.isEmpty(lhs) || StringUtils.isEmpty(rhs)) {
            return false;
        }

        // 为了确保增加的字符串是独立
        String fullStr = separator + lhs + separator;
        // Wrapping both sides in separators matches whole elements only: "a,ab,c" contains "ab"
        // but not "b".
        String containStr = separator + rhs + separator;

        return fullStr.contains(containStr);
    }
}
