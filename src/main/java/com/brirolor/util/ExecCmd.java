/*
 * Runs an external command synchronously and returns its exit code. Each public exec overload
 * turns a command line into an argument list with toCmdlist, then calls the private exec. That
 * method sets up a ProcessBuilder, merges any environment overrides and joins stderr into stdout.
 * It then either discards the output or reads it line by line, decoded as GBK, into the
 * screenOutput sink. The exec2 variants throw IllegalStateException on a nonzero exit code, adding
 * captured output when the sink holds text.
 */
package com.brirolor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 执行一个系统命令
 * <p>1 将命令行按空格拆分为 Command List, 其中被双引号""包起来的为一个字符串
 * <p>2 保持命令中顺序不发生变化
 *
 */
public final class ExecCmd {
    
    /**
     * 执行指定命令
     * <p>同步执行, 忽略所有输出
     * @param cmdline
     * @return  返回值 = {@link Process#exitValue()}
     */
    public static int exec(final CharSequence cmdline) {
        // A null sink makes the private exec discard all output.
        final List<String> cmdlist = toCmdlist(cmdline.toString());
        return exec(cmdlist, null, null, null, false);
    }
    
    /**
     * 执行指定命令
     * <p>同步执行, 带有输出
     * @param cmdline           命令行
     * @param screenOutput      屏幕输出, 允许为null, 即忽略, 如果不为null则:
     *                  <ul><li>{@link IHandleScrmsg}: 逐行回调, 返回false时停止命令</li></ul>
     *                  <ul><li>Appendable: 屏幕输出内容追加到其中</li></ul>
     *                  <ul><li>Collection: 屏幕输出逐行填充到该集合中</li></ul>
     *                  <ul><li>其他: 当作一个Closure, 提供一个方法 Object doCall(Object scrline),
     *                      返回Boolean.FALSE时停止命令, 其他返回值当作true</li></ul>
     * @return  返回值 = {@link Process#exitValue()}
     */
    public static int exec(final CharSequence cmdline, final Object screenOutput) {
        final List<String> cmdlist = toCmdlist(cmdline.toString());
        return exec(cmdlist, screenOutput, null, null, false); 
    }

    /**
     * 执行指定命令
     * <p>同步执行, 带有输出
     * 
     * @param cmdline           命令行
     * @param screenOutput      屏幕输出, 见{@link #exec(CharSequence, Object)}
     * @param option            可选参数, 根据类型区分含义, 允许为null, 即忽略, 如果不为null, 则
     *                          <ul>
     *                              <li>字符串: workdir</li>
     *                              <li>Map: env</li>
     *                      </ul>
     *                          
     * @return  返回值 = {@link Process#exitValue()}
     */
    @SuppressWarnings("unchecked")
    public static int exec(final CharSequence cmdline, final Object screenOutput, final Object option) {
        final List<String> cmdlist = toCmdlist(cmdline.toString());
        
        // Option dispatch: null means no extras, a String is the working directory, and any other
        // value is cast to Map as the environment.
        if (option == null) return exec(cmdlist, screenOutput, null, null, false);
        else {
            // The Map cast happens here, outside the private exec's try, so a value of another
            // type fails with a plain ClassCastException.
            if (option instanceof String) return exec(cmdlist, screenOutput, option.toString(), null, false);
            else return exec(cmdlist, screenOutput, null, (Map<Object, Object>)option, false);
        }
    }
    /**
     * 执行指定命令
     * <p>同步执行, 带有输出
     * 
     * @param cmdline           命令行
     * @param screenOutput      屏幕输出, 见{@link #exec(CharSequence, Object)}
     * @param workDirectory     工作目录
     * @param env               环境变量(ProcessBuilder.enviroment())
     * @param uplevel           false: 只作为本次进程的环境变量设置; true: 将本次生效的环境变量写回env
     * @return                  返回值 = {@link Process#exitValue()}
     */
    public static int exec(final CharSequence cmdline, final Object screenOutput, final String workDirectory, final Map env, final boolean uplevel) {
        final List<String> cmdlist = toCmdlist(cmdline.toString());
        
        // Takes the raw Map directly instead of going through the option dispatch.
        return exec(cmdlist, screenOutput, workDirectory, env, uplevel);
    }
    
    /**
     * 执行指定命令
     * <p>同步执行, 带有输出, 屏幕输出按gbk编码读取
     * 
     * @param cmdlist
     * @param screenOutput      屏幕输出, 见{@link #exec(CharSequence, Object)}
     * @param workDirectory     工作目录, 为null时使用user.dir
     * @param env               环境变量(ProcessBuilder.enviroment())
     * @param uplevel           false: 只作为本次进程的环境变量设置; true: 将本次生效的环境变量写回env
     * @return                  返回值 = {@link Process#exitValue()}
     */
    private static int exec(final List<String> cmdlist, 
                  final Object screenOutput, 
                  final String workDirectory, 
                  final Map env, final boolean uplevel) {
        try {
            // With no working directory given, the child runs in the JVM's current directory
            // (user.dir).
            String wdir = workDirectory == null ? System.getProperty("user.dir") : workDirectory;
            final ProcessBuilder pb = new ProcessBuilder(cmdlist);
            
            pb.directory(new File(wdir));
            if (env != null) {
                // pb.environment() starts as a copy of this process's environment, and the
                // overrides are merged into it case-insensitively.
                Map curenv = pb.environment();
                mergeEnvironment(env, curenv);
                // With uplevel the caller's map is replaced by the whole effective environment,
                // inherited variables included, not just its own entries.
                if (uplevel) {
                    env.clear();
                    env.putAll(curenv);
                }
            }
            // Stderr is merged into stdout so a single reader sees both and the child cannot stall
            // on an unread error pipe.
            pb.redirectErrorStream(true);
            // Output is not read when there is no sink, so it is discarded to keep the child from
            // blocking on a full pipe.
            if (screenOutput == null) pb.redirectOutput(ProcessBuilder.Redirect.DISCARD); // 忽略所有输出
            final Process process = pb.start();
            if (screenOutput != null) {
                // Output is always decoded as GBK, whatever the platform charset is.
                InputStreamReader isr = new InputStreamReader(process.getInputStream(), "gbk");
                final BufferedReader br = new BufferedReader(isr);
                String line;
                
                // for closure
                Method closureCall = null;
                // Lines come without their terminator; the Appendable and Collection sinks get
                // "\n" added back to each line.
                while ((line = br.readLine()) != null) {
                    // Sink types are tested in a fixed order: IHandleScrmsg, then Appendable (for
                    // example StringBuilder), then Collection, then the reflective doCall.
                    if (screenOutput instanceof IHandleScrmsg) {
                        if (((IHandleScrmsg) screenOutput).handle(line) == false) { // 请求停止回调
                            // After destroy and break, waitFor below still runs and returns the
                            // killed process's exit code.
                            process.destroy();       // 停止命令
                            break;                  // 结束回调
                        }
                    } else {
                        if (screenOutput instanceof Appendable) {
                            ((Appendable) screenOutput).append(line + "\n");
                        } else if (screenOutput instanceof Collection) {
                            ((Collection) screenOutput).add(line + "\n");
                        } else {
                            if (closureCall == null) {
                                // Looked up once and cached for later lines; getDeclaredMethod
                                // finds only a doCall(Object) declared on the sink's own class,
                                // and if it is absent the NoSuchMethodException is wrapped below.
                                closureCall = screenOutput.getClass().getDeclaredMethod("doCall", Object.class);
                                closureCall.setAccessible(true);
                            }
                            Object r = closureCall.invoke(screenOutput, line);
                            // Only a Boolean false stops the command; null or any other return
                            // value lets it go on.
                            if (r != null && (r instanceof Boolean) && ((Boolean)r) == false) { // 请求停止回调, 如果没有返回值或返回值为其他则当作true
                                process.destroy();       // 停止命令
                                break;                  // 结束回调
                            }
                        }
                    }
                }
            }
            // Blocks until the child exits; when a sink is given, all output has been read or
            // reading was stopped by then.
            return process.waitFor();
        } catch (Exception e) {
            // Every failure, including exceptions thrown by the sink, is rethrown unchecked with
            // the argument list and the cause.
            throw new RuntimeException("执行cmd失败，cmd=" + cmdlist + "\n  Error=" + e,e);
        }
    }
    
    /**
     * 执行操作, 返回值不为0时抛出 <code>IllegalStateException</code>
     * @param cmdline
     */
    public static void exec2(CharSequence cmdline) {
        // Output is discarded, so the failure message carries only the command and its return
        // code.
        int rc = exec(cmdline);
        if (rc != 0) {
            throw new IllegalStateException("cmdlist: " + cmdline 
                    + "\n\tReturn code:" + rc);
        }
    }
    
    /**
     * <p>执行操作，如果<code>rc≠0</code>, 表示命令是失败的输出, 此时抛出一个异常 <code>IllegalStateException</code>
     * @param cmdline           命令行
     * @param screenOutput      屏幕输出, 允许为null
     */
    public static void exec2(CharSequence cmdline, Object screenOutput) {
        
        // Same as the three-argument form with no working directory or environment.
        exec2(cmdline, screenOutput, null);
        
    }
    
    /**
     * <p>执行操作，如果<code>rc≠0</code>, 表示命令是失败的输出, 此时抛出一个异常 <code>IllegalStateException</code>
     * @param cmdline           命令行
     * @param screenOutput      屏幕输出, 允许为null
     * @param option            可选参数, 根据类型区分含义, 允许为null, 即忽略, 如果不为null, 则
     *                          <ul>
     *                              <li>字符串: workdir</li>
     *                              <li>Map: env</li>
     *                      </ul>
     */
    public static void exec2(CharSequence cmdline, Object screenOutput, Object option) {
        
        int rc = exec(cmdline, screenOutput, option);
        
        if (rc != 0) {
            
            // Only CharSequence and Collection sinks yield text here; for the others the screen
            // message is left out.
            String scrmsg = extractScreenMsg(screenOutput);
            
            throw new IllegalStateException("cmdlist: " + cmdline 
                                            + "\n\tReturn code:" + rc
                                            + (scrmsg != null ? "\n\tScreen msg:" + scrmsg : ""));
        }
    }
    
    /**
     * <p>执行操作，如果<code>rc≠0</code>, 表示命令是失败的输出, 此时抛出一个异常 <code>IllegalStateException</code>
     * @param cmdline           命令行
     * @param screenOutput      屏幕输出, 允许为null, 即忽略, 可以将CharSequence当作输出Buffer
     * @param workDirectory     工作目录
     * @param env               环境变量(ProcessBuilder.enviroment())
     * @param uplevel           false: 只作为本次进程的环境变量设置; true: 将本次生效的环境变量写回env
     */
    public static void exec2(CharSequence cmdline, Object screenOutput, final String workDirectory, final Map env, final boolean uplevel) {
        
        // Passes the parsed list straight to the private exec with an explicit directory,
        // environment and uplevel flag.
        int rc = exec(toCmdlist(cmdline.toString()), screenOutput, workDirectory, env, uplevel);
        
        if (rc != 0) {
            String scrmsg = extractScreenMsg(screenOutput);
            throw new IllegalStateException("cmdlist: " + cmdline 
                                            + "\n\tReturn code:" + rc
                                            + (scrmsg != null ? "\n\tScreen msg:" + scrmsg : ""));
        }
    }
    
    /**
     * 提取Screen msg
     * @param screenOutput
     * @return
     */
    private static String extractScreenMsg(Object screenOutput) {
        String scrmsg = null;
        // A StringBuilder used as the Appendable sink matches here because it is also a
        // CharSequence.
        if (screenOutput instanceof CharSequence) {
            scrmsg = screenOutput.toString();
        } else if (screenOutput instanceof Collection) {
            scrmsg = "";
            // Elements filled in by exec already end in "\n", so each one ends up followed by a
            // blank line.
            for (Object c : (Collection) screenOutput) {
                scrmsg += c.toString() + "\n";
            }
        }
        return scrmsg;
    }
    
    /**
     * 将一个环境覆盖和并到另一个环境中
     * @param env  待合并的
     * @param target 目标
     */
    public static void mergeEnvironment(final Map env, final Map target) {
        // Keys are matched case-insensitively. Example: env {path=/x} with target {Path=/usr} sets
        // Path=/x and keeps the target's spelling, while env {foo=1} finds no match and adds
        // FOO=1.
        for(Object ent0 : env.entrySet()) {
            Map.Entry ent = (Map.Entry) ent0;
            String key = ent.getKey().toString().toUpperCase();
            String value = ent.getValue().toString();
            boolean found = false;
            for (Object tar0 : target.entrySet()) {
                Map.Entry targetent = (Map.Entry) tar0;
                // Linear scan per key, so each override is compared against every target entry.
                if (targetent.getKey().toString().toUpperCase().equals((key))) {
                    targetent.setValue(value);  // 覆盖更新
                    found = true;
                    break;
                }
            }
            if (!found) {             // 此环境中未找到已有的设置，添加！
                // A new key goes in upper-cased; if env holds two keys that differ only in case,
                // the one iterated later overwrites the earlier one.
                target.put(key, value);
            }
        }
    }
    
    /**
     * 拆分命令行, 首尾两个""之间的部分作为一个整体
     * @param cmdline
     * @return
     */
    private static List<String> toCmdlist(String cmdline) {
        // The delimiter is two double quotes in a row; the text from the first unescaped pair to
        // the last unescaped pair becomes one argument, passed on untouched.
        String delimiter = "\"\"";
        
        int len, pos = 0;
        
        len = cmdline.length();
        
        int le = delimiter.length(); //delimiter的长度
        // Finds the first "" not preceded by a backslash, or leaves pos at -1.
        while (true) {
            pos = cmdline.indexOf(delimiter, pos);
            if (pos != -1) {
                if (pos > 0 && cmdline.charAt(pos-1) == '\\') {
                    pos += le;
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        List<String> cmdlines = new ArrayList<String>();
        if (pos != -1) {//如果存在脚本的情况
            int p2 = len;
            while (true) {
                // Searches backwards for the last "" not preceded by a backslash; on an escaped
                // match it steps back one character and searches again.
                p2 = cmdline.lastIndexOf(delimiter, p2);
                if (p2 != -1) {
                    if (p2 > 0 && cmdline.charAt(p2 - 1) == '\\') {
                        p2--;
                        continue;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            // A single unescaped "" (p2 == pos), such as an empty quoted argument, cannot form a
            // block and is rejected.
            if (p2 == -1 || p2 == pos) {
                throw new IllegalArgumentException("Bat cmdline=" + cmdline);
            }
            // Example: for cmd /c ""x y"" end, pos is 7 and p2 is 12, giving the segments "cmd /c
            // ", the block from 7 to 14 and " end", which yields [cmd, /c, ""x y"", end].
            cmdlines.add(cmdline.substring(0, pos));
            cmdlines.add(cmdline.substring(pos, p2+le));
            cmdlines.add(cmdline.substring(p2+le));
        }
        
        // Without a delimiter block the whole line is one segment for the tokenizer.
        if (cmdlines.size() == 0) cmdlines.add(cmdline);
        List<String> cmdlist = new ArrayList<String>();
        
        
        for (int jj=0; jj < cmdlines.size(); ++jj) {
            cmdline = cmdlines.get(jj);
            
            // Segment 1 is the delimiter block and is kept as one argument, quotes included.
            if (jj == 1) {// delimiter块
                cmdlist.add(cmdline);
                continue;
            }
            // ------------------------------------------------------------------------------------
            // 非delimiter块
            // ------------------------------------------------------------------------------------
            char ch;
            boolean inquo = false;
            pos = 0;
            len = cmdline.length();
            for(int i=0; i<len; ++i) {
                ch = cmdline.charAt(i);
                
                // Inside quotes, text runs until the next double quote not preceded by a
                // backslash; the token keeps its surrounding quotes. Example: echo "a b" c gives
                // [echo, "a b", c].
                if (inquo) {
                    if (ch == '"'               // 如果是双引号，结束引用
                        && cmdline.charAt(i-1) != '\\') { // 且前面不是转义符号
                        inquo = false;
                        
                        cmdlist.add("\"" + cmdline.substring(pos, i) + "\"");
                        // i位置是引用结束点
                        pos = i+1;
                    }
                } else {
                    if (ch == '"') {
                        // A double quote after a backslash does not open a quote; both characters
                        // stay in the current token.
                        if (i > 0 && cmdline.charAt(i-1) == '\\' ) {
                        } else { //非转义的双引号，开始引用
                            inquo = true;
                            pos = i+1;
                        }
                    } else if(ch==' ' || ch=='\t') {// 如果是空格，且不是在引用之中，则上一段结束
                        // pos == i after consecutive separators, so runs of spaces or tabs produce
                        // no empty tokens.
                        if (pos != i) cmdlist.add(cmdline.substring(pos, i));
                        pos = i+1;
                    }
                }
            }
            // Adds the trailing token; an unclosed quote's remainder is added without its opening
            // quote.
            if (pos <= len-1) {
                cmdlist.add(cmdline.substring(pos));
            }
        }
        
        
        return cmdlist;
    }
    
    /**
     * Checked before every other sink type, so an object that is both this and an Appendable is
     * only called back.
     */
    public static interface IHandleScrmsg {
        /**
         * 处理屏幕消息
         * @param scrline
         * @return true 继续执行; false 停止命令
         */
        public boolean handle(String scrline);
    }
}
