/*
 * Static helpers for reading and writing whole files as bytes or text, computing CRC32 and MD5
 * checksums, and splitting or swapping file-name extensions. They also replace or detect
 * characters that are invalid in file names, using one shared map of replacement lookalikes, so
 * purifyFilename and isValidPath agree on which characters are bad. copyFile picks the destination
 * name with splitFileNameAndExt, resolves clashes according to CopyFileOption flags, then copies
 * and optionally deletes the source.
 */
package com.brirolor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * 文件工具类
 */
public class FileUtils {
    
    /**
     * 拷贝文件选项
     */
    public static enum CopyFileOption {
        /** 移动 */
        move
        /** 不执行实际拷贝操作... 应该跟move一起用 */
        , dontcopy
        /** 如果目标文件存在, 自动重命名 */
        , existsAutoRename
        /** 如果目标文件存在, 跳过, 不处理 */
        , existsSkip
        /**
         * 目标是一个目录
         * <p> target参数是一个目录名
         */
        , targetIsDir
    }
    
    /**
     * 保存一个二进制文件
     * @param file
     * @param buf
     * @throws IOException
     */
    public static void writeBinaryFile(File file, byte[] buf) throws IOException {
        // The stream is opened, and an existing file truncated, before the null check, so a null
        // buffer leaves an empty file.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (buf == null) {
                buf = new byte[0];
            }
            fos.write(buf);
        }
    }
    
    /**
     * 将一个二进制文件读出为字节数组
     * @param file
     * @return
     * @throws IOException
     */
    public static byte[] readBinaryFile(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            // Sizes the array from the file's length as an int and fills it with one read call.
            byte[] buf = new byte[(int) file.length()];
            fis.read(buf);
            return buf;
        }
    }
    
    /**
     * 将文件读出为字符串
     * @param file
     * @param charset
     * @return
     * @throws IOException
     */
    public static String readTextFile(File file, String charset) throws IOException {
        byte[] buf = readBinaryFile(file);
        // charset is a name; an unknown one raises UnsupportedEncodingException, which is an
        // IOException.
        return new String(buf, charset);
    }
    
    /**
     * 保存一个字符串文件
     * @param file
     * @param text
     * @param charset
     * @throws IOException
     */
    public static void writeTextFile(File file, String text, String charset) throws IOException {
        
        // A null text writes an empty file, the same as writeBinaryFile with a null buffer.
        if (text == null) {
            text = "";
        }
        
        writeBinaryFile(file, text.getBytes(charset));
    }
    
    /**
     * 获取文件的crc32值
     * @param file
     * @return
     * @throws IOException
     */
    public static long getFileCRC32(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            CRC32 crc32 = new CRC32();
            byte[] buf = new byte[10240];
            int len;
            // Streams the file in 10 KB chunks, so memory use does not grow with the file size.
            while ((len = fis.read(buf)) != -1) {
                crc32.update(buf, 0, len);
            }
            // The unsigned 32-bit checksum is returned in a long, from 0 to 4294967295.
            return crc32.getValue();
        }
    }
    
    /**
     * 获取指定文件的MD5
     * @param file
     * @return
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static byte[] getFileMD5(File file) throws IOException, NoSuchAlgorithmException {
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte buf[] = new byte[10240];
            int len;
            while ((len = fis.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
            // Returns the raw 16-byte digest, not a hex string.
            return md.digest();
        }
    }
    
    /**
     * 获取文件扩展名
     * <p>带点号
     * @param filename
     * @return
     */
    public static String getFileExtName(String filename) {
        // The last dot wins: "a.tar.gz" gives ".gz", "README" gives "" and ".bashrc" gives
        // ".bashrc".
        int p = filename.lastIndexOf('.');
        if (p == -1) {
            return "";
        }
        
        return filename.substring(p);
    }
    
    /**
     * 替换文件扩展名称
     * <p>扩展名必须带点号
     * @param filename
     * @param newextname
     * @return
     */
    public static String renameFileExtName(String filename, String newextname) {
        int p = filename.lastIndexOf('.');
        if (p == -1) {
            // With no dot the new extension is appended: "a" with ".txt" gives "a.txt"; "a.tar.gz"
            // with ".zip" gives "a.tar.zip".
            return filename + newextname;
        }
        
        return filename.substring(0, p) + newextname;
    }
    
    /**
     * 将文件名和扩展名分离
     * <p>扩展名带点号
     * @param filename
     * @return
     */
    public static String[] splitFileNameAndExt(String filename) {
        // Joining the two parts always restores the input: "a.b.c" splits into "a.b" and ".c", and
        // a name without a dot into itself and "".
        int p = filename.lastIndexOf('.');
        if (p == -1) {
            return new String[]{filename, ""};
        }
        
        return new String[]{filename.substring(0, p) , filename.substring(p)};
    }
    
    /**
     * 路径中的非法字符及其替换字符
     */
    private static final Map<Character, Character> path_invalidchar_map;
    static {
        // Each invalid character maps to a full-width or typographic lookalike; the map is wrapped
        // unmodifiable after filling.
        Map<Character, Character> map = new HashMap<Character, Character>();
        map.put('<', '《');
        map.put('>', '》');
        map.put('\\', '、');
        map.put('/', '／');
        map.put('?', '？');
        map.put('*', '×');
        map.put('"', '“');
        map.put(':', '：');
        map.put('|', '｜');
        
        path_invalidchar_map = Collections.unmodifiableMap(map);
    }
    
    /**
     * 将非法的字符替换掉
     * @param filename
     * @return
     */
    public static String purifyFilename(String filename) {
        StringBuilder sb = new StringBuilder();
        int len = filename.length();
        char ch;
        Character ch2;
        // Example: "a:b?" becomes "a：b？"; characters not in the map, control characters included,
        // pass through unchanged.
        for (int i = 0; i < len; ++i) {
            ch = filename.charAt(i);
            ch2 = path_invalidchar_map.get(ch);
            if (ch2 == null) {
                ch2 = ch;
            }
            
            sb.append(ch2);
        }
        return sb.toString();
    }
    
    /**
     * 校验路径中是否不含非法字符
     * <p>回车\r不检测
     * @param path  可以是一个目录名或文件路径名
     * @return
     */
    public static boolean isValidPath(String path) {
        
        int len = path.length();
        Character ch2;
        char ch;
        // Both slash and backslash are in the map, as is the colon, so any path with separators or
        // a drive letter returns false.
        for (int i = 0; i < len; ++i) {
            ch = path.charAt(i);
            ch2 = path_invalidchar_map.get(ch);
            
            if (ch2 != null) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 拷贝文件
     * <p> 根据{@link CopyFileOption}处理目标文件已存在的情况
     * @param src           原始文件
     * @param target        目标文件名
     * @param options  {@link CopyFileOption}
     * @return dstfile      最终目标文件
     */
    public static File copyFile(File src, File target, CopyFileOption ... options) throws IOException {
        
        int len = options.length;
        
        // Duplicate options collapse in the set, so passing a flag twice has no extra effect.
        Set<CopyFileOption> opts = new HashSet<CopyFileOption>(len + 3);
        
        if (len > 0) {
            for (CopyFileOption opt : options) {
                opts.add(opt);
            }
        }
        
        // -------------------------------------------------------------------------------------------
        // 判别目标文件名
        // -------------------------------------------------------------------------------------------
        String[] desnames;
        File targetdir;
        // With targetIsDir the source's name is placed inside target; otherwise target's own name
        // is used, and getAbsoluteFile gives a relative name a parent.
        if (opts.contains(CopyFileOption.targetIsDir)) {
            desnames = splitFileNameAndExt(src.getName());
            targetdir = target;
        } else {
            desnames = splitFileNameAndExt(target.getName());
            targetdir = target.getAbsoluteFile().getParentFile();
        }
        File desfile;
        int c = 0;
        while (true) {
            // Candidate names go name.ext, then name(1).ext, name(2).ext and so on, with the
            // counter before the extension.
            desfile = new File(targetdir
                    , String.format("%s%s%s", desnames[0]
                    		, c == 0 ? "" : "(" + c + ")" 
                    		, desnames[1]));
            
            // The loop continues only while the candidate exists, existsAutoRename is set and
            // existsSkip is not; existsSkip overrides auto-rename, and with neither flag an
            // existing file is overwritten.
            if (!desfile.exists() || !opts.contains(CopyFileOption.existsAutoRename)
                    || opts.contains(CopyFileOption.existsSkip)) {
                break; // 文件不存在或不需要找到不存在的文件名
            }
            
            ++c;
        }
        // -------------------------------------------------------------------------------------------
        // 最终如果目标存在且用户指定existsSkip时, 不需要拷贝
        // -------------------------------------------------------------------------------------------
        final boolean skipped = desfile.exists() && opts.contains(CopyFileOption.existsSkip);
        // dontcopy skips writing, so move together with dontcopy only deletes the source and
        // returns the computed name.
        if (!opts.contains(CopyFileOption.dontcopy) && !skipped) {
            // -----------------------------------------------------------------------------------
            // 以二进制的形式拷贝
            // -----------------------------------------------------------------------------------
            if (!targetdir.exists()) {
                targetdir.mkdirs();
            }
            
            // newOutputStream with no options creates the file or truncates an existing one before
            // the bytes are copied in.
            try (OutputStream os = Files.newOutputStream(desfile.toPath())) {
                Files.copy(src.toPath(), os);
            }
        }
        
        // The source is deleted only after the copy finished without an exception, since an
        // IOException above leaves the method first.
        if (opts.contains(CopyFileOption.move) && !skipped) { // 跳过时保留原始文件
            src.delete();
        }
        // -------------------------------------------------------------------------------------------
        // 返回最终的文件
        // -------------------------------------------------------------------------------------------
        return desfile; // 最终的目标文件
    }
}
