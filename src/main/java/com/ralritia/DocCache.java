/*
 * Caches converted documents on disk, one directory per document path under a base directory. Each
 * directory holds file "0", the document converted to xdoc form, plus numbered files for each
 * distinct set of parameters, indexed by an "id" file. Other formats are built from the cached
 * xdoc through a recursive call, so the conversions build on one another.
 */
package com.ralritia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import com.hg.util.FileLauncher;
import com.hg.util.FileOutput;
import com.hg.util.MapUtil;

public class DocCache {
	
	private String basePath;

	public String getBasePath() {
		return basePath;
	}
	
	private String prefix;
	
	/**
	 * The prefix is cut from the front of every path before the rest is appended to basePath.
	 */
	public DocCache(String prefix, String basePath) {
		this.basePath = FileOutput.normalizePath(basePath);
		this.prefix = prefix;
	}
	
	public void  ensureDirectory(String path) {
		FileLauncher.ensureDirectory(cacheDir(path));
	}

	/**
	 * Resolves the cache directory and rejects any path whose normalized absolute form falls
	 * outside basePath. For example, "../x" after the prefix would escape the base and throws
	 * IllegalArgumentException.
	 */
	private String cacheDir(String path) {
		String dir = basePath + path.substring(prefix.length());
		Path base = new File(basePath).toPath().toAbsolutePath().normalize();
		Path target = new File(dir).toPath().toAbsolutePath().normalize();
		if (!target.startsWith(base)) {
			throw new IllegalArgumentException("Invalid document path: " + path);
		}
		return dir;
	}

	public File getCachedFile(String path, Map param) throws Exception {
		String dir = cacheDir(path);
		if (!new File(dir).exists()) {
			new File(dir).mkdirs();
		}
		File file = null;
		if (param == null) {
			file = new File(dir + "/0");
			if (!file.exists()) {
				FileOutputStream out = null;
				try  {
					out = new FileOutputStream(file);
					DocLoader.writeXdoc(DocumentIO.readFile(path), out);
					out.close();
				} catch (Exception e) {
					try {
						if (out != null) {
							out.close();
						}
						file.delete();
					} catch (Throwable e2) {
					}
					throw e; 
				}
			}
		} else {
			// Keys are dropped and a scale of 1.0 is removed so that equivalent requests build the
			// same query line and share one cached file.
			param.remove("_dir");
			if (param.containsKey("_scale") && MapUtil.getDouble(param, "_scale", 1.0) == 1.0) {
				param.remove("_scale");
			}
			String idsPath = dir + "/id";
			String line = buildQuery(param);
			// each line of the id file holds one parameter query; its line number names the cached file
			int i = 1;
			try {
				BufferedReader in = new BufferedReader(new FileReader(idsPath));
				String s;
				while ((s = in.readLine()) != null) {
					if (s.equals(line)) {
						file = new File(dir + "/" + i);
						break;
					}
					i ++;
				}
				in.close();
			} catch (IOException e) {
			}
			
			// An unmatched query is appended, so i is the old line count plus one: with two lines
			// already present, the new file is "3". A missing id file leaves i at 1.
			if (file == null) {
				FileOutputStream out = new FileOutputStream(idsPath, true);
				out.write((line + "\n").getBytes());
				out.close();
				file = new File(dir + "/" + i);
			}
			
			if (!file.exists()) {
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file);
					String func = MapUtil.getString(param, "_func", "");
					if (func.equals("run")) {
						String format = MapUtil.getString(param, "_format", "");
						if (format.equals("xdoc")) {
							DocLoader.writeXdoc(XmlUtils.runDocument(null, loadDocument(path), param), out);
						} else {
							// Scale is taken out before the recursive call, so the xdoc variant is
							// cached without it; the ratio is applied to the loaded copy instead.
							param.put("_format", "xdoc");
							double ratio = 1;
							if (param.containsKey("_scale")) {
								ratio = MapUtil.getDouble(param, "_scale", ratio);
								param.remove("_scale");
							}
							XDoc doc;
							try (FileInputStream xin = new FileInputStream(getCachedFile(path, param))) {
								doc = DocLoader.readXdoc(xin);
							}
							doc.scale = ratio;
							DocumentIO.writeStreamWithOptions(doc, out, format, param);
						}
					} else if (func.equals("to")) {
						DocumentIO.writeStreamWithOptions(loadDocument(path), out, MapUtil.getString(param, "_format", ""), param);
					}
					out.close();
				} catch (Exception e) {
					try {
						if (out != null) {
							out.close();
						}
						file.delete();
					} catch (Throwable e2) {
					}
					throw e;
				}
			}
		}
		
		return file;
	}
	
	public XDoc loadDocument(String path) throws Exception {
		try (FileInputStream in = new FileInputStream(getCachedFile(path, null))) {
			return DocLoader.readXdoc(in);
		}
	}
	
	/**
	 * Keys are sorted so map order does not change the query: {b:"x y", a:"1"} becomes
	 * "&a=1&b=x+y".
	 */
	private String buildQuery(Map data) throws UnsupportedEncodingException {
		StringBuffer query = new StringBuffer();
		if (data != null) {
			ArrayList keys = new ArrayList();
			for (Object key : data.keySet()) {
				keys.add(key);
			}
			Collections.sort(keys);
			for (int i = 0; i < keys.size(); i++) {
				query.append("&").append(keys.get(i)).append("=")
					.append(URLEncoder.encode((String)data.get(keys.get(i)) ,"UTF-8"));
			}
		}
		return query.toString();
	}
	
}
