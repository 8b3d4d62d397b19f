/*
 * Packs a directory tree into a .zip beside it and extracts a .zip archive into a folder, and also
 * offers static helpers that deflate or gzip byte arrays and strings in memory. The instance
 * methods share one copy buffer and the zipIn, zipOut, zipEntry and zipBase fields, so doZip must
 * set zipBase and open zipOut before handleDir walks the tree, and two operations running on one
 * instance at once would overwrite each other's state. unZip reports failure both as a returned
 * code and, when given, through an ErrorReturn. The static helpers return null for null or empty
 * input and for any exception.
 */
package com.evrivex.util;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Android Zip 压缩
 *
 */

public class Zip {

    /**
     * bufSize fixes the length of the byte array that doZip and unZip reuse for every file and
     * entry copy.
     */
    public Zip(int bufSize) {
        this.bufSize = bufSize;
        buf = new byte[bufSize];
    }

    public Zip() {
        // Defaults to a 10240-byte copy buffer.
        this(10240);
    }

    private byte[] buf;
    private int bufSize;// 缓冲区大小
    private ZipInputStream zipIn = null;
    private ZipOutputStream zipOut = null;
    /**
     * Holds the entry unZip is currently extracting; it is null once the archive is exhausted.
     */
    private ZipEntry zipEntry = null;
    // the folder that holds the zipped directory, with its trailing separator; entry names are
    // relative to it
    private String zipBase;

    /**
     * Walks the directory depth first and writes through the zipOut field, not the out argument,
     * so doZip must open zipOut first; the argument is only passed down the recursion. An empty
     * folder is stored as a name ending in "/" so that extraction recreates it.
     */
    private void handleDir(File directory, ZipOutputStream out) throws Exception {
        FileInputStream in;
        // 得到目录中的文件列表
        File[] files = directory.listFiles();
        // 空文件夹
        if (files.length == 0) {
            // For example, zipping "/sd/a" with an empty "/sd/a/e" stores the entry "a/e/".
            zipOut.putNextEntry(new ZipEntry(directory.getAbsolutePath().substring(zipBase.length()) + "/"));
            zipOut.closeEntry();
        } else {
            // 压缩数组中的所有文件
            for (File file : files) {
                if (file.isDirectory()) {
                    handleDir(file, zipOut);
                } else {
                    in = new FileInputStream(file);
                    // Entry names keep the path below the zipped directory's parent: zipping
                    // "/sd/a" stores "/sd/a/b/x.txt" as "a/b/x.txt".
                    try {
                        zipOut.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(zipBase.length())));
                        int size;
                        // read returns -1 at end of file, and the loop stops on any non-positive
                        // count.
                        while ((size = in.read(buf)) > 0) {
                            zipOut.write(buf, 0, size);
                        }
                    } finally {
                        in.close();
                    }

                    // If a read or write throws, the finally block still closes the input file,
                    // closeEntry is skipped, and the exception reaches doZip, which returns 4.
                    zipOut.closeEntry();
                }
            }
        }
    }

    /**
     * 压缩目录 path 为 path.zip,返回错误码(0 为成功)
     */

    public int doZip(String path) {

        File file = new File(path);
        // The archive goes beside the directory, so "/sd/a" produces "/sd/a.zip".
        String fpath = path + ".zip";
        try {

            // For "/sd/a" this gives "/sd/", with the separator appended when it is missing.
            // Zipping the root has a null parent, which throws here and ends in code 4.
            zipBase = file.getAbsoluteFile().getParent();
            if (!zipBase.endsWith(File.separator)) zipBase += File.separator;
            zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fpath)));
            try {
                handleDir(file, zipOut);
            } finally {
                // Closing writes the archive's central directory and releases the output file,
                // even when handleDir has failed partway.
                zipOut.close();
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log2.v(Log2.tag, ex.getMessage());
            // Any failure returns 4. A path that names a plain file also ends here, because
            // listFiles gives null for it.
            return 4;
        }
    }

    /**
     * 解压文件 zfile:压缩包,throw_path:解压后存放路径,如果输入null，则输出文件所在路径后面去除.zip的目录
     */

    public int unZip(String zfile, String throw_path, ErrorReturn result) {
        try {
            String nowpath = "";
            if (throw_path == null) {
                // With no target, the last four characters are stripped, so "/sd/a.zip" extracts
                // into "/sd/a".
                nowpath = zfile.substring(0, zfile.length() - 4);
            } else {
                nowpath = throw_path;
            }

            FileUtilities.Dir_Create(nowpath);
            // This canonical path is the prefix that every extracted entry must stay under.
            String basepath = new File(nowpath).getCanonicalPath();

            BufferedInputStream in1 = new BufferedInputStream(new FileInputStream(zfile));
            try {
                zipIn = new ZipInputStream(in1);
            } catch (Exception e) {
                throw new ZipException("Zip初始化,new InputStream()出错!" + e.getMessage());
            }
            while (true) {
                File filedir;
                try {
                    zipEntry = zipIn.getNextEntry();
                } catch (Exception e) {
                    throw new ZipException("读Zip,getNextEntry出错!" + e.getMessage());
                }

                if (zipEntry == null) {
                    break;
                }
                String zipedfile = zipEntry.getName();

                int iread = 0;
                // Backslashes become "/" so that names stored with Windows separators land in
                // subfolders.
                String unzipfile = FileUtilities.PathConcat(nowpath, zipedfile.replace('\\', '/'));
                Log2.v(Log2.tag, unzipfile);
                filedir = new File(unzipfile);

                // 拒绝解压到目标目录之外的条目
                String canonpath = filedir.getCanonicalPath();
                // With base "/sd/a", the entry "../b/x" resolves to "/sd/b/x" and is refused. So
                // is a sibling such as "/sd/ab/x", because the separator is appended to the prefix
                // before matching.
                if (!canonpath.equals(basepath) && !canonpath.startsWith(basepath + File.separator)) {
                    throw new ZipException("Zip条目路径非法:" + zipedfile);
                }

                if (zipEntry.isDirectory()) {
                    filedir.mkdirs();
                } else {
                    // Any existing file at this path is removed first so the entry replaces it.
                    filedir.delete();
                    File fdir = filedir.getParentFile();
                    if (!fdir.exists()) {
                        fdir.mkdirs();
                    }

                    FileOutputStream out = new FileOutputStream(unzipfile);

                    try {
                        while (true) {
                            try {
                                iread = zipIn.read(buf);
                            } catch (Exception e) {
                                // The output file is closed (finally below) so its handle is not
                                // left open.
                                throw new ZipException("读Zip,read出错!" + e.getMessage());
                            }
                            // For the current entry, read returns -1 at the entry's end rather
                            // than at the archive's end.
                            if (iread <= 0) {
                                break;
                            }
                            out.write(buf, 0, iread);
                        }
                    } finally {
                        out.close();
                    }
                }

                // Closing the entry skips any unread data so that getNextEntry starts at the next
                // header.
                zipIn.closeEntry();
            }
            if (zipIn != null) {
                zipIn.close();
            }

        } catch (ZipException e) {
            Log2.e(Log2.tag, "ZipException:" + e.getMessage());
            if (result != null) {
                result.add("数据包有错，ZipException:" + e.getMessage());
                result.setErrorCode(1002026);
            }
            return 1002026;
        } catch (IOException e) {
            Log2.e(Log2.tag, "IOException:" + e.getMessage());
            if (result != null) {
                result.add("数据包有错，IOException:" + e.getMessage());
                result.setErrorCode(1002027);
            }
            return 1002027;
        } catch (Exception e) {
            Log2.e(Log2.tag, "Exception:" + e.getMessage());
            if (result != null) {
                result.add("未知错误，Exception:" + e.getMessage());
                result.setErrorCode(1002010);
            }
            return 1002010;
        } finally {
            // every path, errors included, lets go of the archive
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (IOException e) {
                }
            }
        }
        // The code reaches here only when every entry has been extracted.
        if (result != null) {
            result.setErrorCode(0);
        }
        return 0;
    }


    /**
     * Only the recorded number changes; buf keeps the length it was given in the constructor.
     */
    public void setBufSize(int Size) {
        bufSize = Size;
    }

    /**
     * 使用Deflate压缩
     *
     * @param bs
     *            需要压缩的数据
     * @return 压缩后的数据,失败返回null
     */
    public static byte[] DeflateCompress(byte[] bs) {
        try {
            if (bs == null || bs.length == 0) {
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DeflaterOutputStream gzos = new DeflaterOutputStream(baos);
            gzos.write(bs);
            // Closing finishes the deflate stream and writes its remaining output, so toByteArray
            // must come after it.
            gzos.close();
            baos.flush();
            baos.close();
            // The bytes are in zlib format, which is the format DeflateDecompress reads back.
            return baos.toByteArray();

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * 使用Deflate解压
     *
     * @param bs
     *            需要解压的数据
     * @return 解压后的数据,失败返回null
     */
    public static byte[] DeflateDecompress(byte[] bs) {
        try {
            if (bs == null || bs.length == 0) {
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ByteArrayInputStream bais = new ByteArrayInputStream(bs);
            InflaterInputStream gzis = new InflaterInputStream(bais);
            byte[] buf = new byte[1024];
            int readData = 0;
            // Output is copied in 1 KB chunks until read returns -1 at the end of the stream.
            while ((readData = gzis.read(buf, 0, 1024)) > 0) {
                baos.write(buf, 0, readData);
            }
            gzis.close();
            bais.close();
            baos.close();
            return baos.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * 使用gzip进行压缩 字符串形式
     */
    public static String GZIPCompress(String s) {
        try {
            if (s == null || s.length() == 0) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzipout = new GZIPOutputStream(out);
            // getBytes uses the platform default charset, and GZIPDecompress(String) decodes with
            // the same default, so the two pair up on one device.
            gzipout.write(s.getBytes());
            gzipout.close();

            // Taken after close so the gzip trailer is included.
            byte[] compressed = out.toByteArray();
            out.flush();
            out.close();

            // Base64.DEFAULT wraps lines, and GZIPDecompress(String) decodes the text with the
            // same flag.
            return Base64.encodeToString(compressed, Base64.DEFAULT);// 编码成Base64字符串

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * 使用gzip进行压缩
     */
    public static byte[] GZIPCompress(byte[] s) {
        try {
            if (s == null || s.length == 0) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzipout = new GZIPOutputStream(out);
            gzipout.write(s);
            gzipout.close();

            byte[] compressed = out.toByteArray();
            out.flush();
            out.close();

            return compressed;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * 使用gzip进行解压
     */

    public static String GZIPDecompress(String data) {
        try {
            if (data == null || data.length() == 0) {
                return null;
            }
            // Expects the Base64 text produced by GZIPCompress(String); malformed text or non-gzip
            // bytes throw and yield null.
            byte[] bs = Base64.decode(data, Base64.DEFAULT);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(bs);
            GZIPInputStream gunzip = new GZIPInputStream(in);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = gunzip.read(buffer, 0, 1024)) > 0) {
                out.write(buffer, 0, n);
            }
            gunzip.close();
            in.close();
            out.close();
            return out.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * 使用gzip进行解压
     */

    public static byte[] GZIPDecompress(byte[] bs) {
        try {
            if (bs == null || bs.length == 0) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayInputStream in = new ByteArrayInputStream(bs);
            GZIPInputStream gunzip = new GZIPInputStream(in);
            byte[] buffer = new byte[1024];
            int n;
            // The loop reads until the gzip stream reports its end; truncated input throws and the
            // method returns null.
            while ((n = gunzip.read(buffer, 0, 1024)) > 0) {
                out.write(buffer, 0, n);
            }
            gunzip.close();
            in.close();
            out.close();
            return out.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

}
