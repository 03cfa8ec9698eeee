/*
 * Static helpers for text and number handling: readable byte sizes and time spans, filling $name
 * and ${name} placeholders from a map, splitting, trimming, wildcard matching, decimal rounding,
 * hex, MD5 and Base64 encoding, timing a call, and flattening nested arrays and collections. The
 * fields are only lookup tables read by the encoders. Some methods call one another. getJavaEnv
 * reuses the size formatter, and the three-argument wildcard match builds its regex through
 * wildmatchPattern. The rounding overloads funnel into the three-argument forms. toFlatten
 * recurses through toArray.
 */
package com.brirolor.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

/**
 * 一些常用的函数，不归类于此包的其他工具类，主要是包含一些字符串处理、转换等常用函数
 *
 */
public class Functions {
	/**
	 * One placeholder found by parseGString: the bound name and the start (inclusive) and end
	 * (exclusive) offsets of the whole match. Ordering by start merges the two regex passes into
	 * source order.
	 */
	private static final class GVariable implements Comparable<GVariable> {
		String name;
		int start, end;

		@Override
		public int compareTo(GVariable o) {
			// Offsets are non-negative string indexes, so the subtraction cannot overflow.
			return this.start - o.start;
		}
	}

	/**
	 * Indexed by the count of 1024 steps computed in humanreadableFilesize; its length caps that
	 * count at 4.
	 */
	private static final String[] sizeUnits = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * 类似于linux os下面的 ls -h功能，将文件大小转换成便于阅读的形式， 使用1024 为单位，单位为 B、KB、MB、GB、TB
	 *
	 * @param size
	 *            文件大小，单位:字节，支持负数运算
	 * @return 返回格式化的字符串类似：56.2 KB
	 */
	public static String humanreadableFilesize(long size) {
		boolean negative = false;
		if (size < 0) {
			// The magnitude is formatted and the sign prefixed afterwards, so -2048 gives "-2 KB".
			size *= -1;
			negative = true;
		}
		// Number of 1024 steps, e.g. 56000 gives log10(56000)/log10(1024) ≈ 1.57, so 1 and "54.7
		// KB". It is capped at the last unit, so 1024^5 bytes gives "1,024 TB".
		int digitGroups = (size == 0) ? 0 : (int) (Math.log10(size) / Math.log10(1024));
		digitGroups = Math.min(digitGroups, sizeUnits.length - 1);
		// The pattern keeps at most one decimal and groups thousands, so 1536 gives "1.5 KB" and
		// 500 gives "500 B".
		return (negative ? "-" : "") + new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " "
				+ sizeUnits[digitGroups];
	}

	/**
	 * 将相隔时间转换成人间常用的表示，形如 1d2h3m4.005s
	 * 
	 * @param msecond
	 *            毫秒单位
	 * @return 可读模式的字符串
	 */
	public static String humanreadableTimeInterval(long msecond) {
		int day, hr, min, sec;
		// Each unit is taken off in turn, so 93784005 ms leaves 1 day, 2 h, 3 min, 4 s and 5 ms,
		// giving "1d2h3m4.005s".
		day = (int) TimeUnit.MILLISECONDS.toDays(msecond);
		msecond -= TimeUnit.DAYS.toMillis(day);
		hr = (int) TimeUnit.MILLISECONDS.toHours(msecond);
		msecond -= TimeUnit.HOURS.toMillis(hr);
		min = (int) TimeUnit.MILLISECONDS.toMinutes(msecond);
		msecond -= TimeUnit.MINUTES.toMillis(min);
		sec = (int) TimeUnit.MILLISECONDS.toSeconds(msecond);
		msecond -= TimeUnit.SECONDS.toMillis(sec);

		final StringBuilder sb = new StringBuilder();
		if (day != 0) {
			sb.append(day);
			sb.append('d');
		}
		// Hours appear only when days or hours are nonzero and something at or below hours is
		// nonzero, so 3600000 ms gives "1h0s" and exactly one day gives "1d0s".
		if (((day + hr) != 0) && ((hr + min + sec) != 0)) {
			sb.append(hr);
			sb.append('h');
		}
		// Minutes follow the same rule, so gaps are filled with zeros: one day plus 5 s gives
		// "1d0h0m5s".
		if (((day + hr + min) != 0) && ((min + sec) != 0)) {
			sb.append(min);
			sb.append('m');
		}
		// Seconds are always written, so 0 ms gives "0s".
		sb.append(sec);
		// The leftover millis are zero-padded to three digits, so 4005 ms gives "4.005s".
		if (0 != msecond) {
			sb.append(".");
			sb.append(String.format("%03d", msecond));
		}
		sb.append('s');
		return sb.toString();
	}

	/**
	 * 将groovy可接受的GString表示转换成java String类型
	 * 
	 * @param gstr
	 *            形如 ${xxx} 或者 $xxx的字符串形式
	 */
	public static String parseGString(String gstr, Map<String, Object> binding) {
		List<GVariable> gstrvars = new ArrayList<GVariable>();
		// First pass finds bare $name, where the name is word characters; "${" never matches here
		// because a brace is not a word character.
		Pattern pattern = Pattern.compile("[\\$]\\w+");
		Matcher matcher = pattern.matcher(gstr);
		while (matcher.find()) {
			GVariable v = new GVariable();
			String name = matcher.group();
			v.name = name.substring(1);
			v.start = matcher.start();
			v.end = matcher.end();
			gstrvars.add(v);
		}
		// Second pass finds braced ${name} and takes the text between the braces as the key, so
		// "${a.b}" looks up "a.b".
		pattern = Pattern.compile("[\\$][\\\\{][^\\\\}]+[\\\\}]");
		matcher = pattern.matcher(gstr);
		while (matcher.find()) {
			GVariable v = new GVariable();
			String name = matcher.group();
			v.name = name.substring(2, name.length() - 1);
			v.start = matcher.start();
			v.end = matcher.end();
			gstrvars.add(v);
		}
		Collections.sort(gstrvars);
		StringBuilder sb = new StringBuilder();
		int idx = 0;
		for (int i = 0; i < gstrvars.size(); i++) {
			final GVariable v = gstrvars.get(i);
			// Copy the literal text since the previous match, then the bound value; an unbound
			// name or null value becomes empty, so "Hi $x!" with no x gives "Hi !".
			sb.append(gstr.substring(idx, v.start));
			idx = v.end;
			final Object val = binding.get(v.name);
			sb.append((val == null) ? "" : val.toString());
		}
		// Append the tail after the last placeholder, or the whole input when none was found.
		sb.append(gstr.substring(idx));
		return sb.toString();
	}

	/**
	 * 按照substr将str分开 (1)如果str==null，返回空列表 (2)如果substr==null或为空，则返回{str}
	 * (3)其他情况下，按照substr进行分割
	 * 
	 */
	public static List<String> splitStr(String str, String substr) {
		final List<String> ret = new ArrayList<String>();
		if (str == null) {
			return ret;
		}
		if (substr == null || substr.length() == 0) {
			ret.add(str);
			return ret;
		}
		int p, i, e;
		e = str.length();
		p = 0;
		// Each separator ends one piece. When the separator ends the string the loop exits with p
		// equal to e and a final empty piece is added, so ("a,", ",") gives ["a", ""] and ("",
		// ",") gives [""].
		do {
			i = str.indexOf(substr, p);
			if (i == -1) {
				ret.add(str.substring(p));
				return ret;
			} else {
				ret.add(str.substring(p, i));
				p = i + substr.length();
			}
		} while (p < e);
		ret.add("");
		return ret;
	}

	/**
	 * Lowercase digit table read by str2md5.
	 */
	private final static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

	/*
	 * 通过md5方式获取字符串的摘要信息
	 */
	public final static String str2md5(String s) {
		byte[] strTemp;
		try {
			if (s == null) {
				s = "";
			}
			// Null is hashed as the empty string; getBytes uses the platform default charset, so
			// the bytes hashed for non-ASCII text depend on that setting.
			strTemp = s.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			byte[] md = mdTemp.digest();
			final int length = md.length;
			final char hexChars[] = new char[length * 2];
			int charIndex = 0;
			for (int i = 0; i < length; i++) {
				final byte b = md[i];
				// Each digest byte becomes two lowercase hex digits, high nibble first, and
				// masking after the shift drops sign bits, so byte 0xAB gives "ab" and the 16-byte
				// digest gives 32 chars.
				hexChars[charIndex++] = hexDigits[(b >>> 4) & 0xf];
				hexChars[charIndex++] = hexDigits[b & 0xf];
			}
			return new String(hexChars);
		} catch (NoSuchAlgorithmException e) {
			// Reached only when the runtime provides no MD5 algorithm.
			return null;
		}
	}

	/**
	 * 返回当前Java运行环境的描述信息
	 * 
	 * @return
	 */
	public static String getJavaEnv() {
		InetAddress ip = null;
		try {
			// A failed host lookup leaves ip null, which is reported as "<null>" in the net field.
			ip = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
		}
		// Java define As: (FE=File Encoding, TZ=Timezone, net=DefaultAddress,
		// Mem=Memory)
		return String.format("Java runtime：Mem[max=%sB, total=%sB, free=%sB], FE=%s, TZ=%s, net=%s",
				humanreadableFilesize(Runtime.getRuntime().maxMemory()),
				humanreadableFilesize(Runtime.getRuntime().totalMemory()),
				humanreadableFilesize(Runtime.getRuntime().freeMemory()), Charset.defaultCharset().toString(),
				TimeZone.getDefault().getID(), (ip == null ? "<null>" : ip.toString()));
	}

	/** 将二进制表示转换成base64字符串显示 **/
	public static String toBase64(byte[] buf) {
		return DatatypeConverter.printBase64Binary(buf);
	}

	/** 将以base64编码表示的字符表示转换成二进制 **/
	public static byte[] toBinaryFromBase64(String text) {
		return DatatypeConverter.parseBase64Binary(text);
	}

	/**
	 * 判断字符串是否匹配wildmatch的模式匹配规则
	 * 
	 * @param pattern
	 *            匹配的模式，支持*为通配符
	 * @param string
	 *            输入字符串
	 * @param ignorecase
	 *            为true是忽略大小写，大小写都会转换成小写
	 * @return 返回true表示匹配成功，返回false表示失败
	 */
	public static boolean wildmatchString(String pattern, String string, boolean ignorecase) {
		// Lower-casing both sides before the regex is built gives a case-insensitive match; with
		// ignorecase set a null argument throws NullPointerException.
		if (ignorecase) {
			pattern = pattern.toLowerCase();
			string = string.toLowerCase();
		}
		return wildmatchString(wildmatchPattern(pattern), string);
	}

	public static Pattern wildmatchPattern(String pattern) {
		pattern = EscapeChars.forRegex(pattern);
		// The chain expects an escaped star as \* and turns it into .*, while the sequence \\* is
		// first set aside as $$ and restored so it is not turned into a wildcard.
		pattern = pattern.replace("\\\\*", "$$").replace("\\*", ".*").replace("$$", "\\\\*");
		return Pattern.compile(pattern);
	}

	public static boolean wildmatchString(Pattern pattern, String string) {
		// The pattern must match the whole string, so "ab" does not match "xaby".
		return pattern.matcher(string).matches();
	}

	/**
	 * 按指定小数位数对double取舍
	 */
	public static double scaleDouble(double value, int scale) {
		// HALF_UP rounds halves away from zero, so 1.25 to one place gives 1.3 and -1.25 gives
		// -1.3.
		return scaleDouble(value, scale, RoundingMode.HALF_UP);
	}

	public static double scaleDouble(double value, int scale, RoundingMode rm) {
		// valueOf takes the double's decimal form, so 2.675 rounds HALF_UP to 2.68, not to the
		// 2.67 its exact binary value (slightly below 2.675) would give.
		BigDecimal bd = BigDecimal.valueOf(value);
		// A negative scale rounds left of the point: 1234.5 with scale -2 gives 1200.0.
		bd = bd.setScale(scale, rm);
		return bd.doubleValue();
	}

	// 保留指定小数点
	public static double[] scaleDoubleList(int scale, double... values) {
		// Results keep input order; no values gives an empty array.
		double[] ret = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			ret[i] = scaleDouble(values[i], scale, RoundingMode.HALF_UP);
		}
		return ret;
	}

	public static String scaleDoubleString(double value, int scale) {
		return scaleDoubleString(value, scale, RoundingMode.HALF_UP);
	}

	public static String[] scaleDoubleStringList(int scale, double... values) {
		String[] ret = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			ret[i] = scaleDoubleString(values[i], scale, RoundingMode.HALF_UP);
		}
		return ret;
	}

	public static String scaleDoubleString(double value, int scale, RoundingMode rm) {
		BigDecimal bd = BigDecimal.valueOf(value);
		bd = bd.setScale(scale, rm);
		// toPlainString keeps trailing zeros and avoids exponent form, so 2.5 with scale 2 gives
		// "2.50" and 1234.5 with scale -2 gives "1200".
		return bd.toPlainString();
	}

	/**
	 * 去掉字符串的左边和右边的空白字符
	 */
	public static String stringTrim(CharSequence str) {
		// Only space, tab, newline and carriage return count as blank, unlike String.trim, which
		// strips every char up to U+0020.
		int p1 = 0, p2 = -1;
		for (int i = 0; i < str.length(); i++) {
			final char ch = str.charAt(i);
			if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
				p1 = i;
				break;
			}
		}
		for (int i = str.length() - 1; i >= 0; i--) {
			final char ch = str.charAt(i);
			if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r') {
				p2 = i;
				break;
			}
		}
		// When nothing trails, only the leading cut is needed; an empty input also lands here and
		// is returned as is.
		if (p2 == str.length() - 1) {
			if (p1 == 0) {
				return str.toString();
			}
			return str.toString().substring(p1);
		}
		// When every char is blank, p1 stays 0 and p2 stays -1, so this yields substring(0, 0), an
		// empty string.
		return str.toString().substring(p1, p2 + 1);
	}

	/**
	 * 测试指定函数的执行时间 Runnable以run方法调用，其他对象以doCall方法调用
	 */
	public static long performTime(Object run) throws Exception {
		// Wall-clock milliseconds; an exception from the call propagates and no time is returned,
		// and a reflective call wraps it in InvocationTargetException.
		long ticks = System.currentTimeMillis();
		if (run instanceof Runnable) {
			Runnable runnable = (Runnable) run;
			runnable.run();
		} else {
			// A non-Runnable object needs a declared doCall(Object). It is given one null
			// argument, as a closure called with nothing.
			Method callMethod = run.getClass().getDeclaredMethod("doCall", Object.class);
			callMethod.setAccessible(true);
			callMethod.invoke(run, (Object) null);
		}
		return System.currentTimeMillis() - ticks;
	}

	/**
	 * Same lowercase table as hexDigits, read by toHexString.
	 */
	private static char HEXCHAR[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * 将b转换成十六进制字符串形式
	 */
	public static String toHexString(byte b[]) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Masking before the shift keeps the sign bit of a negative byte out of the index, so
			// byte -1 gives "ff".
			sb.append(HEXCHAR[(b[i] & 0xf0) >>> 4]);
			sb.append(HEXCHAR[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * True as soon as any value is NaN or infinite; no values gives false.
	 */
	public static boolean hasInvalidDouble(final double... values) {
		for (final double d : values) {
			if (Double.isInfinite(d) || Double.isNaN(d)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expands arrays (primitive ones boxed through reflection) and collections at any depth into
	 * one list, keeping order and nulls, so {1, new int[]{2, 3}, Arrays.asList(4)} gives [1, 2, 3,
	 * 4]; null input returns null.
	 */
	public static List<Object> toFlatten(final Object[] values) {
		if (values == null) {
			return null;
		}
		final List<Object> ret = new ArrayList<Object>();
		for (final Object o : values) {
			if (o != null) {
				if (o.getClass().isArray()) { // 基本类型数组逐个取出元素
					final Object[] arr = new Object[Array.getLength(o)];
					for (int i = 0; i < arr.length; i++) {
						arr[i] = Array.get(o, i);
					}
					ret.addAll(toFlatten(arr));
				} else if (o instanceof Collection) {
					ret.addAll(toFlatten(toArray((Collection<?>) o)));
				} else {
					ret.add(o);
				}
			} else {
				ret.add(o);
			}
		}
		return ret;
	}

	public static Object[] toArray(final Collection<?> coll) {
		// Sizing the array to the collection lets toArray fill it in place.
		return coll.toArray(new Object[coll.size()]);
	}

}
