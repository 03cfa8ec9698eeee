/*
 * Escapes every regex metacharacter by putting a backslash before it, so the result matches the
 * input literally.
 */
package com.brirolor.util;

/**
 * 字符转义
 */
public final class EscapeChars {

    /** 正则表达式中的元字符 */
    private static final String REGEX_META_CHARS = "\\.[]{}()*+?^$|";

    /**
     * 将正则表达式的元字符转义, 使其按字面匹配
     * <p>每个元字符 \ . [ ] { } ( ) * + ? ^ $ | 之前加一个反斜杠
     * @param text
     * @return
     */
    public static String forRegex(String text) {
        // Twice the length covers the case where every character is escaped, such as "a.b"
        // becoming a\.b; null text throws NullPointerException.
        StringBuilder sb = new StringBuilder(text.length() * 2);
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (REGEX_META_CHARS.indexOf(ch) != -1) {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
