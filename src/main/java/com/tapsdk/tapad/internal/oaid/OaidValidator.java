/*
 * Turns raw OAIDs into a trimmed value, or into "" when nothing meaningful is present.
 */
package com.tapsdk.tapad.internal.oaid;

/**
 * OaidValidator - OAID 规范化
 */
public final class OaidValidator {

    private OaidValidator() {
    }

    /**
     * @return 去除首尾空白后的 OAID；null、空白或只由 0 和分隔符组成（如全零 OAID）时返回空字符串
     */
    public static String sanitize(String oaid) {
        if (oaid == null) {
            return "";
        }
        String trimmed = oaid.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            // Any letter or digit other than '0' keeps the value: "00-00" gives "", while " 0a-00
            // " gives "0a-00".
            if (c != '0' && Character.isLetterOrDigit(c)) {
                return trimmed;
            }
        }
        return "";
    }
}
