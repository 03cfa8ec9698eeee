/*
 * Extracts zip archives into a directory and adds a file or directory tree to a zip archive, using
 * the GBK charset for entry names. Callers can pass an object whose declared doCall(Object) is
 * found by reflection. In unZip it gets each ZipEntry, and a TRUE result skips that entry. In
 * addFile it gets each File and returns the stored name; a Map from relative path to name may be
 * used instead. For an existing archive, addFile copies its entries into a temp file, appends the
 * new tree through the recursive add2zip, then copies the result over the target.
 */
package com.brirolor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * zipfile的压缩和解压缩
 */
public final class ZipUtils {

	/**
	 * Writes each entry under destDir, skipping filtered entries and names that resolve outside
	 * it, and adds each written file to resultFiles when given.
	 */
	public static void unZip(final File zipfile, String destDir, Collection<File> resultFiles, Object filter_closure)
			throws Exception {
		destDir = destDir + "/";
		// 用于防止条目名通过 ../ 写到目标目录之外
		final String destPath = new File(destDir).getCanonicalPath() + File.separator;
		Method filterMethod = null;
		if (filter_closure != null) {
			try {
				filterMethod = filter_closure.getClass().getDeclaredMethod("doCall", Object.class);
				filterMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
				// An object without doCall(Object) is ignored and every entry is extracted.
				filterMethod = null;
			}
		}
		final byte[] buf = new byte[200 * 1024];
		ZipFile zipFile = new ZipFile(zipfile, Charset.forName("gbk"));
		try {
			Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
			while (enumeration.hasMoreElements()) {
				ZipEntry zipEntry = enumeration.nextElement();
				// 过滤处理
				if (filterMethod != null) {
					Object ret = filterMethod.invoke(filter_closure, zipEntry);
					if (ret != null) {
						// true 表示将忽略
						if (Boolean.TRUE.equals(ret)) {
							continue;
						}
					}
				}
				File loadFile = new File(destDir + zipEntry.getName());
				// Entries whose canonical path leaves destPath, for example "../x", are skipped
				// without error.
				if (!loadFile.getCanonicalPath().startsWith(destPath)) {
					continue;
				}
				if (zipEntry.isDirectory()) {
					loadFile.mkdirs();
					continue;
				}
				// Parents are created here because a file entry may come before its directory
				// entry or have none.
				if (!loadFile.getParentFile().exists()) {
					loadFile.getParentFile().mkdirs();
				}
				int length;
				OutputStream os = null;
				InputStream is = null;
				try {
					os = new FileOutputStream(loadFile);
					is = zipFile.getInputStream(zipEntry);
					while ((length = is.read(buf)) > 0) {
						os.write(buf, 0, length);
					}
					// Only fully copied files are recorded; directory entries are not.
					if (resultFiles != null) {
						resultFiles.add(loadFile);
					}
				} finally {
					if (os != null) {
						os.close();
					}
					if (is != null) {
						is.close();
					}
				}
			}
		} finally {
			zipFile.close();
		}
	}

	/**
	 * 添加文件到zip包中去
	 * <br/>如果zip文件已经存在，则先将原有条目复制到临时文件中，然后再将source添加
	 * @param target
	 *            要添加的zip文件
	 * @param source
	 *            要多添加的文件
	 * @param binding
	 *            目标文件名替换：Map(相对路径->目标文件名)或提供doCall方法的闭包
	 * @throws Exception
	 */
	public static void addFile(final File target, final File source, Object binding) throws Exception {
		boolean append = false;
		// 如果文件已经存在，先生成临时文件
		File zipfile = target;
		if (target.exists()) {
			append = true;
			// An existing target is rebuilt in a temp file in the same directory, because
			// ZipOutputStream cannot append to an existing archive.
			zipfile = File.createTempFile("tmp_", null, target.getParentFile());
		}
		ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(zipfile), Charset.forName("gbk"));
		try {
			// 采用deflate压缩
			zipout.setMethod(ZipOutputStream.DEFLATED);
			// 设置压缩级别
			zipout.setLevel(Deflater.BEST_COMPRESSION);
			if (append) {
				// 将原来的文件添加到输出文件中
				ZipFile zf = new ZipFile(target, ZipFile.OPEN_READ, Charset.forName("gbk"));
				try {
					Enumeration<? extends ZipEntry> entries = zf.entries();
					while (entries.hasMoreElements()) {
						ZipEntry e = entries.nextElement();
						zipout.putNextEntry(e);
						// Directory entries carry no data, so only file entries are copied.
						if (!e.isDirectory()) {
							copy(zf.getInputStream(e), zipout);
						}
						zipout.closeEntry();
					}
				} finally {
					zf.close();
				}
			}
			// 直接将文件添加了
			Method method = null;
			if (binding != null) {
				// A Map is used as given; any other object must declare doCall(Object), otherwise
				// it is dropped and original file names are kept.
				if (!(binding instanceof Map)) {
					try {
						method = binding.getClass().getDeclaredMethod("doCall", Object.class);
						method.setAccessible(true);
					} catch (NoSuchMethodException e) {
						method = null;
						binding = null;
					}
				}
			}
			// The source becomes a top-level entry, starting with an empty base path.
			add2zip(zipout, source, "", binding, method);
			// 将临时文件通过覆盖的方式更新最新的内容到目标文件中
			if (append) {
				// finish writes the central directory first, so the copied temp file is a complete
				// archive.
				zipout.finish();
				FileUtils.copyFile(zipfile, target);
			}
		} finally {
			zipout.close();
			// 删除临时文件
			if (append) {
				// The temp file is removed whether or not the rewrite succeeded.
				zipfile.delete();
			}
		}
	}

	private static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buf = new byte[1024 * 512];
		int bytesRead;
		while ((bytesRead = input.read(buf)) != -1) {
			output.write(buf, 0, bytesRead);
		}
	}

	/**
	 * 将File对象压缩成zip包
	 * 
	 * @param zipout
	 * @param file
	 * @param basedirname
	 */
	private static void add2zip(ZipOutputStream zipout, File file, String basedirname, Object varobj, Method method)
			throws Exception {
		String filename = null;
		// Name lookup order: the doCall result, then the Map keyed by the path so far plus the
		// file name (e.g. "dir/a.txt"), then the file's own name.
		if (method != null) {
			Object ret = method.invoke(varobj, file);
			if (ret != null) {
				filename = ret.toString();
			}
		} else if (varobj instanceof Map) {
			Map<String, String> map = (Map<String, String>) varobj;
			filename = map.get(basedirname + file.getName());
		}
		if (filename == null) {
			filename = file.getName();
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// A renamed directory changes the base path of its children, so their Map keys use the
			// new name.
			basedirname += filename + "/";
			ZipEntry entry = new ZipEntry(basedirname);
			zipout.putNextEntry(entry);
			for (int i = 0; i < files.length; i++) {
				add2zip(zipout, files[i], basedirname, varobj, method);
			}
		} else {
			// 写入文件内容
			ZipEntry entry = new ZipEntry(basedirname + filename);
			zipout.putNextEntry(entry);
			try (FileInputStream in = new FileInputStream(file)) {
				int len;
				byte[] buf = new byte[200 * 1024];
				while ((len = in.read(buf)) > 0) {
					zipout.write(buf, 0, len);
				}
			}
		}
	}

}
