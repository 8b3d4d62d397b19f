package com.evrivex.util;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * REF: AndroidManifest.xml to add
 * 	    add while write file:
 * 		<uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"></uses-permission>
 */

/*
 * 2个主要byte 操作 : readTextFile=输入流读取成字符串  ;  InputStream_ToFile=输入流写入文件
 * 外部存储：
 *    写入：writeBytes(String,byte[],int,int) 和 InputStream_ToFile(InputStream,String)
 *    读出：readString(String) 和 readBytes(String)
 * 内部存储（带Context）：
 *    写入：writeString 和 writeBytes
 *    读取：readString 和 readBytes
 * assets和res目录：
 * 	  读内容到byte[]：ResAssets2Byte / ResRaw2Byte，或readTextFile(asset.open(xxx))
 *    文件：复制到存储 ResAssets2File / ResRaw2File
 */

public class FileUtilities
{
	private static int bufferd = 1024;
	/**
	 * Shared instance handed out by getInstance; every method of this class is static, so the
	 * instance itself carries no data.
	 */
	static private FileUtilities mFileUtilities ;

	public static FileUtilities getInstance()
	{
		// The instance is built on the first call, and the same object is returned on every later
		// call.
		if(mFileUtilities==null)
		{
			mFileUtilities=new FileUtilities();
		}
		return mFileUtilities;
	}

	/**
	 * Splits a full path into its directory, with trailing separators stripped, and its bare name,
	 * then starts the search at count 0 so the name itself is tried first. Example:
	 * "/sdcard/x/a.txt" gives directory "/sdcard/x" and name "a.txt".
	 */
	public static String Path_loopGetFromtPath(String strFilePath)
	{
	  String file_name = FileUtilities.Name_FromPath(strFilePath);
	  String subDir = TrimRight(Dir_FromPath(strFilePath),File.separator);
	  return FileUtilities.Path_loopGetFromtPath(subDir,file_name,0);
	}
	
	// 如果文件夹里面的文件有重名，支持多重重名，用loopGet得到不重名文件路径
	public static String Path_loopGetFromtPath(String subDir,String file_name,int nCount)
	{          		
		// The name is split on every dot: all parts but the last form the base, kept with a
		// trailing dot, and the last part is the extension. Example: "a.b.txt" gives base "a.b."
		// and extension ".txt", so numbered candidates read "a.b(2).txt". A leading-dot name such
		// as ".bashrc" gives an empty base, so its candidate is "(2).bashrc".
		String[] ar = file_name.split("\\.");
		int nLen = ar.length;
		String fname="";
		for(int i2=0;i2<=nLen-2;i2++)
		{
			fname +=ar[i2]+".";
		}	
		// a name without a dot takes the number at its end: "a" gives "a(2)"
		String strExt = nLen > 1 ? "." + ar[nLen-1] : "";
		if(nLen < 2) fname = file_name + ".";
		
		boolean bExist = false;
		File file_temp=null;			
		// Count 0 tests the name unchanged, and any higher count tests the base with a number in
		// brackets before the extension. Count 1 is raised to 2, so no candidate ever carries (1).
		// Example: with "a.txt" taken, the next candidate is "a(2).txt", and after that
		// "a(3).txt".
		if(nCount>0)
		{		
			int nCount2 = nCount;
			if(nCount2==1) nCount2++;
			file_temp = new File(subDir+"/"+fname.substring(0, fname.length()-1)+"("+String.valueOf(nCount2)+")"+strExt);			
			bExist = file_temp.exists();
		}else
		{
			file_temp = new File(subDir+"/"+file_name);
			bExist = file_temp.exists();
		}
		
		// A taken candidate recurses with the count raised by one, and the first free candidate
		// ends the recursion. Its path is rebuilt with the same "/" join and bracket rule used for
		// the test.
		if(bExist)
		{
			return FileUtilities.Path_loopGetFromtPath(subDir,file_name, nCount+1);	
		}else
		{
			if(nCount>0)
			{
				int nCount2 = nCount;
				if(nCount2==1) nCount2++;
				return subDir+"/"+fname.substring(0, fname.length()-1)+"("+String.valueOf(nCount2)+")"+strExt;
			}else
				return subDir+"/"+file_name;
		}
		
	}	
	/**
	 * provides boolean status indicating if the file exists
	 * @param filePath
	 * @return true if the file exists
	 */
	public static boolean isFileExist(String filePath){
		File file = new File (filePath);
		// Directories count as absent, so the result is true only for an existing entry that is
		// not a directory.
		if(file.isDirectory()) return false;
		return file.exists();
	}

	public static boolean isDirExist(String strDir){
		// A slash is appended before the check, and the result is true only when the path names an
		// existing directory.
		if(!strDir.endsWith("/"))
		{
			strDir +="/";
		}
		File file = new File (strDir);
		if(!file.isDirectory()) return false;
		return file.exists();
	}

	public static boolean isExist(String strFile){		
		// Unlike the two checks above, this one is true for files and directories alike.
		File file = new File (strFile);
		return file.exists();
	}

	public static void rename(String oldPath,String newPath)
	{
		// Null or empty paths make the call return without touching anything.
		if(FileUtilities.isNullString(oldPath))
		{
			return ;
		}
		if(FileUtilities.isNullString(newPath))
		{
			return ;
		}
		
		File f1 = new File(oldPath);
		File f2 = new File(newPath);
		// Any entry at the target is deleted first so the rename can replace it. Neither boolean
		// result is read, and the method returns nothing, so callers cannot learn whether the
		// rename took place.
		f2.delete();
		f1.renameTo(f2);
	}
	
	public static void delete(String strPathName)
	{
		if(FileUtilities.isNullString(strPathName))
		{
			return ;
		}
		File file = new File (strPathName);
		// Only regular files are deleted; directories and missing paths are left alone without
		// error.
		if(!file.isFile()) return ;
		if(file.exists()){
			file.delete();
		}
	}
			
	
	/**  
	 * 修改文件的权限 , 例如 "777"
	 * @param permission 权限  
	 * @param path 文件路径  
	 */   
	public static void chmod(String permission,String path) {
	   
		try   {
			// Runs the system chmod command as a separate process built from one space-joined
			// string. Runtime.exec does not wait for the process, so the mode may not be set yet
			// when this returns, and the exit status is never read.
			String command="chmod "+permission+" "+path;
			Runtime runtime=Runtime.getRuntime();
			runtime.exec(command);		}   
		catch (IOException  e)   {
			e.printStackTrace();      
		}   
	  
	}
		
	public static void Dir_Create(String strDir)
	{
		try{
			// Creates the directory and any missing parents. An existing path, whether file or
			// directory, is left as it is, and the result of mkdirs is not checked.
			File f=new File(strDir);                
			if(!f.exists())
			{
				f.mkdirs();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void Dir_CreateFromDirName(String strDir)
	{
		FileUtilities.Dir_Create(strDir);
	}

	public static void Dir_CreateFromPathName(String filePath)
	{
		// Creates the parent directory of a file path: Dir_FromPath keeps everything up to the
		// last slash, so "/a/b/c.txt" creates "/a/b/".
		FileUtilities.Dir_Create(FileUtilities.Dir_FromPath(filePath));
	}
	
	public static boolean File_CreateEmpty(String strPathName)
	{
		// Returns true when the path already exists, even as a directory, or when a new empty file
		// is created. A failure to create, such as a missing parent directory, returns false.
		File f = new File(strPathName);
        if (!f.exists()) 
        {
            try {
				return f.createNewFile();
			} catch (Exception e) {
				return false;
			}        
        }
        return true;
	}

	public static void FileList(ArrayList<File> mylist,String path,String ext,boolean bDirList,boolean bFileList, boolean bRecursive)
	{
		// Appends matching entries to the caller's list depth first, in the order listFiles gives.
		// A path that is not a readable directory makes listFiles return null and adds nothing.
		File pathFile = new File(path);
		File[] files = pathFile.listFiles();
		if(files==null)	return;
		for (int i=0;i<files.length;i++)
		{
			// Hidden and unreadable entries are skipped, and a skipped directory is not descended
			// into either.
			if(files[i].isHidden())
				continue;
			
			if(!files[i].canRead())
				continue;
			
			if (files[i].isDirectory())
			{
				if(bDirList)
				{
					mylist.add(files[i]);			
				}
				if(bRecursive)
				{				
					FileList(mylist,files[i].getAbsolutePath(),ext,bDirList,bFileList,bRecursive);
				}
				
			}else
			{
				if(bFileList)
				{
					boolean bFilter=true;
					// The extension is the text after the last dot, given without the dot and
					// compared without case, so "jpg" matches "a.JPG". A name with no dot is
					// compared in full, because lastIndexOf gives -1 and the substring starts at
					// 0, so "README" matches ext "readme". A null ext keeps every file.
					if(ext!=null)
					{
						String fName=files[i].getName();
						String end=fName.substring(fName.lastIndexOf(".")+1);
						bFilter=end.equalsIgnoreCase(ext);
					}
					
					if(bFilter)
						mylist.add(files[i]);
				}
			}
		} 
	}

	public static long File_GetSize(String filePath)
	{
		// Returns the length in bytes of a regular file. Null or empty paths, directories and
		// missing files all give 0, so an empty file cannot be told apart from a missing one.
		if(FileUtilities.isNullString(filePath))
		{
			return 0;
		}
		try	{
			File f=new File(filePath);
			if(f.isFile())
			{
				return f.length(); 				
			}
		}catch (Exception e){
			}
		return 0;
	}

	
	public static void FileList_Get(ArrayList<String> mylist,String path,String ext,boolean bDirList,boolean bFileList, boolean bRecursive)
	{
		// Works like FileList but stores absolute path strings and, unlike it, does not skip
		// hidden or unreadable entries.
		File pathFile = new File(path);
		File[] files = pathFile.listFiles();
		if(files==null)	return;
		for (int i=0;i<files.length;i++)
		{
			if (files[i].isDirectory())
			{
				if(bDirList)
				{
					mylist.add(files[i].getAbsolutePath());			
				}
				if(bRecursive)
				{					
					FileList_Get(mylist,files[i].getAbsolutePath(),ext,bDirList,bFileList,bRecursive);
				}
				
			}else
			{
				if(bFileList)
				{
					boolean bFilter=true;
					if(ext!=null)
					{
						String fName=files[i].getName();
						String end=fName.substring(fName.lastIndexOf(".")+1);
						bFilter=end.equalsIgnoreCase(ext);
					}
					
					if(bFilter)
						 mylist.add(files[i].getAbsolutePath());
				}
			}
		} 
	}
	 
	 public static boolean InputStream_ToFile(InputStream input,String targetPathFile){
	     
	     // Copies the stream into the target file in 1024-byte chunks. The result is true only if
	     // at least one byte was written, so an empty stream yields an empty file and false. The
	     // target is deleted and re-created first, and the input stream is not closed here, so the
	     // caller still owns it.
	     OutputStream out=null;
	     boolean bSuccess = false;
	     byte[] buf = new byte[1024];
	     int len = 0;
	     try{
	    	 try
	    	 {
	    		 File f=new File(targetPathFile);
	                if(f.exists()) f.delete();
	                f.createNewFile();
	     }catch(Exception e)
	     {
	    	 e.printStackTrace();
	     }
	         out= new FileOutputStream(targetPathFile);
	         
	         while((len=input.read(buf,0,1024))>0){             
	             out.write(buf, 0, len);
	             bSuccess=true;
	         }	                      
	     }
	     catch(IOException ex)
	     {
	    	 ex.printStackTrace();
	     }
	     finally
	     {
	         if(out!=null)
	             try {
					out.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}    
	     }
	     return bSuccess;	     
	 }
public static boolean isNullString(String s)
{
	if (s == null)		return true;
	if(s.equals("")) return true;
	return false;
}

public static boolean File_Copy(String oldPathFile, String newPathFile)
{
	// Opens the source and hands it to the stream overload, which closes it. A missing source
	// returns false before the target is touched.
	try {
		InputStream old = new FileInputStream(oldPathFile);
		return FileUtilities.File_Copy(old, newPathFile);
	} catch (Exception e) 
	{	
		return false;
	}

}
public static boolean File_Copy(InputStream old,String newPathFile){

	try{
		try
		{
			// The target is removed through delete, which handles regular files only, and then
			// again directly, which also removes an empty directory at that path. Only after that
			// is a fresh empty file created.
			FileUtilities.delete(newPathFile);
			File f=new File(newPathFile);
			if(f.exists()) f.delete();
			f.createNewFile();		
		}catch(Exception e1)
		{
			e1.printStackTrace();
		}
		
		OutputStream out= new FileOutputStream(newPathFile);

		byte[] buf = new byte[1024];
		int len = 0;
		// The loop stops on a read of 0 or -1. True is returned after every byte is copied and
		// both streams are closed, and any exception returns false.
		while((len=old.read(buf))>0){
			out.write(buf, 0, len);

		}
		
		old.close();
		out.close();
		
		return true;
	}
	catch(Exception ex){
		return false;
	}
}

public static String Dir_FromPath(String strPathName)
{
	try {
		// Keeps the path up to and including the last slash, so "/a/b/c.txt" gives "/a/b/". A name
		// with no slash gives "", and a null path throws inside and also returns "".
		int nLen = strPathName.lastIndexOf('/')+1;
		strPathName = strPathName.substring(0, nLen);
		return strPathName;
	} catch (Exception e) {
		return "";
	}
}

public static String Name_FromPath(String strPathName)
{
	try {
		// One trailing slash is dropped first, so "/a/b/" gives "b" and "/a/b/c.txt" gives
		// "c.txt"; null gives "".
		if(strPathName.endsWith("/"))
			strPathName = strPathName.substring(0,strPathName.lastIndexOf('/'));
		strPathName = strPathName.substring(strPathName.lastIndexOf("/")+1, strPathName.length());
		return strPathName;
	} catch (Exception e) {
		return "";
	}
}

public static boolean externalMemoryAvailable() {  
    // True only when the primary external storage state is MEDIA_MOUNTED, so a read-only mount
    // counts as unavailable.
    return android.os.Environment.getExternalStorageState().equals(  
            android.os.Environment.MEDIA_MOUNTED);  
}  
  
public static long getAvailableSpaceMB_internal()
{
	try {
	    // Available blocks times block size on the data partition, divided by 1024*1024. Both
	    // factors are long, so the product does not overflow int. Example: 262144 blocks of 4096
	    // bytes give 1024 MB.
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks();
	    return availableBlocks * blockSize/(1024*1024);	    
	} catch (Exception e) {
   	 return 0;
	}
}

public static long getAllSpaceMB_internal()
{
		try {
		    // Same calculation with the total block count; any failure returns 0.
		    File path = Environment.getDataDirectory();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long totalBlocks = stat.getBlockCount();
		    return (totalBlocks * blockSize) /(1024*1024);		    
		} catch (Exception e) {
	   	 return 0;
		}
    }  
  
public static long getAvailableSpaceMB_external() {  
	// Returns 0 unless external storage is mounted. Unlike the internal versions, a StatFs failure
	// here is not caught.
	if (!externalMemoryAvailable()) {  
	        return 0;  
	    }
	File path = Environment.getExternalStorageDirectory();		    
	StatFs stat = new StatFs(path.getPath());
	long blockSize = stat.getBlockSize();
	long availableBlocks = stat.getAvailableBlocks();
	return availableBlocks * blockSize/(1024*1024);	    
}  
  
public static long getAllSpaceMB_external() {  
    if (!externalMemoryAvailable()) {  
        return 0;  
    }  
    File path = Environment.getExternalStorageDirectory();		    
    StatFs stat = new StatFs(path.getPath());
	long blockSize = stat.getBlockSize();
	long totalBlocks = stat.getBlockCount();
	return (totalBlocks * blockSize) /(1024*1024);	    
}

public static long getTotalMemorySize(Context context) {
	// Reads only the first line of /proc/meminfo, which holds the MemTotal figure in kB. It strips
	// every non-digit and multiplies by the long 1024 to get bytes. Example: "MemTotal:  3875668
	// kB" gives 3875668 * 1024 = 3968684032. The context argument is not used.
	String dir = "/proc/meminfo"; 
	try { 
		FileReader fr = new FileReader(dir); 
		BufferedReader br = new BufferedReader(fr, 2048); 
		String memoryLine = br.readLine(); 
		String subMemoryLine = memoryLine.substring(memoryLine.indexOf("MemTotal:")); 
		br.close(); 
		return Integer.parseInt(subMemoryLine.replaceAll("\\D+", "")) * 1024l; 
	} catch (IOException e) { 
		e.printStackTrace(); 
	} 
	return 0; 
}

public static long getAvailableMemory(Context mContext) { 
	// Returns availMem, the system-wide available memory in bytes reported by
	// ActivityManager.MemoryInfo.
	ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE); 
	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); 
	am.getMemoryInfo(mi);
	return mi.availMem; 
}

	
// return KB
public static long getAvailableSpaceKB(String aPath)
{
	// Block size and count are read as int but cast to long before multiplying, so results above 2
	// GB do not overflow. Example: 1000000 blocks of 4096 bytes give 4000000 KB. An invalid path
	// gives 0.
	try {
	    StatFs stat = new StatFs(aPath);
	    int blockSize = stat.getBlockSize();
	    int availableBlocks = stat.getAvailableBlocks();
	    return (long) availableBlocks * blockSize /1024;	    
	} catch (Exception e) {
        return 0;
	}
}

public static long getAllSpaceKB(String aPath)
{
		try {
		    // Total capacity in KB from the same long-cast product; an invalid path gives 0.
		    StatFs stat = new StatFs(aPath);
		    int blockSize = stat.getBlockSize();
		    int totalBlocks = stat.getBlockCount();
		    return ((long) totalBlocks * blockSize)/1024;		    
		} catch (Exception e) {
	   	 return 0;
		}
}	
	
public static long getAvailableSpaceMB(String aPath)
	{
		try {
		    // Same as the KB version but divided by 1024*1024, with the remainder truncated:
		    // 1000000 blocks of 4096 bytes give 3906 MB.
		    StatFs stat = new StatFs(aPath);
		    int blockSize = stat.getBlockSize();
		    int availableBlocks = stat.getAvailableBlocks();
		    return (long) availableBlocks * blockSize /(1024*1024);	    
		} catch (Exception e) {
       	 return 0;
		}
	}
	
public static long getAllSpaceMB(String aPath)
{
		try {
		    StatFs stat = new StatFs(aPath);
		    int blockSize = stat.getBlockSize();
		    int totalBlocks = stat.getBlockCount();
		    return ((long) totalBlocks * blockSize)/(1024*1024);		    
		} catch (Exception e) {
	   	 return 0;
		}
}	
	
/* 内部存储（DeviceStorage）的总容量和剩余容量(返回值单位：kb)*/
public static long DeviceStorage_getAllSizeKB()
{
	// Passes the data directory from Environment.getDataDirectory to getAllSpaceKB.
	return getAllSpaceKB(Environment.getDataDirectory().getAbsolutePath());
}

public static long DeviceStorage_getAvalibleSizeKB()
{
    return getAvailableSpaceKB(Environment.getDataDirectory().getAbsolutePath());
}

/**
 * 向指定路径写入Bytes，目录不存在时先创建
 *
 * @param strFileName 文件路径
 * @param aArray      数据来源
 * @param offset      offset
 * @param length      byte要写入的长度
 * @return true为写入成功，false为写入失败
 */
public static boolean writeBytes(String strFileName, byte[] aArray, int offset, int length) {
    // The parent directory is created first and any existing file is replaced before writing.
    // Offset and length must lie within aArray; otherwise write throws and false is returned.
    String strDirectory=FileUtilities.Dir_FromPath(strFileName);	
	FileUtilities.Dir_CreateFromDirName(strDirectory);        
	try {
		try {
            File f = new File(strFileName);
            if (f.exists()) f.delete();
            f.createNewFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		FileOutputStream output = new FileOutputStream(strFileName);
	    output.write(aArray, offset, length);
		output.close();
		return true;
    }
    catch (Exception ex) {
        return false;
    }
    
}

/**
 * 向指定路径写入String（UTF-8）
 *
 * @param strFileName 文件路径
 * @param aArray      数据来源
 * @return true为写入成功，false为写入失败
 */
public static boolean writeString(String strFileName, String aArray) {
		try {		
				// Encodes the text as UTF-8 and writes the whole array through writeBytes. A null
				// string throws inside and returns false.
				byte[] bytes = aArray.getBytes("utf-8");
				return writeBytes(strFileName, bytes, 0, bytes.length);
		}
		catch (Exception ex) {
				return false;
		}
}

/**
 * 向data/data/包名/files目录写入Bytes
 *
 * @param filename 包名以为的文件路径
 * @param data     数据来源
 * @param offset   offset
 * @param length   byte要写入的长度
 * @param context  context
 * @return true为写入成功，flase为写入失败
 */
public static boolean writeBytes(String filename, byte[] data, int offset, int length, Context context) {
	  // The file is first deleted and re-created under getFilesDir, then written through
	  // openFileOutput with MODE_PRIVATE, which truncates and replaces the contents.
	  // openFileOutput accepts only a bare name and throws for one containing a path separator, so
	  // a filename with subdirectories fails the write and returns false.
	  try {
		  File filesDir = context.getFilesDir(); 
		  filesDir.mkdirs();
		  File f = new File(filesDir.getAbsolutePath() + File.separator + filename);     
		  if (f.exists()) f.delete();
		  f.createNewFile();
	  } catch (Exception ex) {
		  ex.printStackTrace();
	  }
	  try    
	  {
        FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE); 
        outputStream.write(data, offset, length); 
        outputStream.close();   
		return true;
    } catch (Exception ex) {    
	   	return false;
	 }
}

/**
 * 向data/data/包名/files目录写入String
 *
 * @param strFileName 包名以为的文件路径
 * @param aArray      数据来源
 * @param context     context
 * @return true为写入成功，flase为写入失败
 */
public static boolean writeString(String strFileName, String aArray, Context context) {

    // This first block builds a File from strFileName as given, not under getFilesDir, and deletes
    // it, creates its parent and makes an empty file there. The write below then goes through
    // openFileOutput, which places the name inside the app's files directory. Errors in this block
    // are printed and ignored.
    try	{
    	File f = new File(strFileName); 
		if(f.exists()) f.delete();		
		FileUtilities.Dir_CreateFromPathName(strFileName);
		f.createNewFile();
    } catch (Exception ex) 
    {
        ex.printStackTrace();
    }
    try	{
    	FileOutputStream fout;
        fout = context.openFileOutput(strFileName, Context.MODE_PRIVATE);
        byte[] bytes = aArray.getBytes("UTF-8");
        fout.write(bytes);
	    fout.close();
    } catch (Exception ex) 
    {
        return false;
    }
    return true;
}

/**
 * 向data/data/包名/files目录写入String，私有模式（MODE_PRIVATE），错误被忽略
 *
 * @param strFileName 包名以为的文件路径
 * @param aArray      数据来源
 * @param context     context
 */
public static void writeString_readable(String strFileName, String aArray, Context context) {
    try	{
    	// Writes without the delete-and-create step, because openFileOutput with MODE_PRIVATE
    	// creates or truncates the file itself.
    	FileOutputStream os = context.openFileOutput(strFileName, Context.MODE_PRIVATE);
        byte[] bytes = aArray.getBytes("UTF-8");
        os.write(bytes);
        os.close();
    } catch (Exception ex) 
    {}
    return;
}

/**
 * 由文件路径读出data/data/包名/files目录下的String数据，非外部存储目录下 
 *
 * @param strFileName strFileName
 * @param context  context
 * @return String 文件数据
 */
public static String readString(String strFileName,Context context)
{
	String sPrivateFilesPath;
	// The files-directory path is fetched first so that an absolute path inside it can be cut to
	// the relative name openFileInput needs. A failure here logs and returns null.
	try {
		sPrivateFilesPath = context.getFilesDir().getAbsolutePath();
	}
	catch(Exception ex) {
		Log2.v(Log2.tag,"readString error:path=null,error:"+ex.toString());
		return null;
	}
    try {
    	// openFileInput 只接受私有目录下的相对文件名
    	if (   strFileName.startsWith(    sPrivateFilesPath	)	) {
    		// The extra 1 drops the separator after the directory, so "<files>/a.txt" becomes
    		// "a.txt".
    		strFileName = strFileName.substring(  sPrivateFilesPath.length() + 1);
    	}    	
    	
    	// Reads the whole file into memory in 1024-byte chunks and decodes it as UTF-8. A missing
    	// file or any read error logs and returns null, while an empty file returns "".
    	FileInputStream input_stream =    context.openFileInput(strFileName);
    	ByteArrayOutputStream bas = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        
        String s = "";
        {
            int i = 0;
            while( (i = input_stream.read(buffer)) != -1)
               {
                  bas.write(buffer, 0, i);  
              }
            input_stream.close();
            byte[] aArray = bas.toByteArray();
            s = new String(aArray,"UTF-8");
        }
        return s;
        
     } catch (Exception ex) {
    	Log2.v(Log2.tag,"readString error:path="+ strFileName+",error:"+ex.toString());
         return null;   }
 }
/**
 * 由文件路径读出Bytes数据  
 *
 * @param strFileName strFileName
 * @return byte[] 文件数据
 */
public static byte[] readBytes(String strFileName)
{
	  try {    	
	    	// Reads the whole file into a new array; a missing file gives null, and an empty one
	    	// gives a zero-length array.
	    	FileInputStream input_stream = new FileInputStream(strFileName);    
	    	ByteArrayOutputStream bas = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        int n =  0;
	        while ((n = input_stream.read(buffer)) != -1) 
	        {
	           bas.write(buffer , 0 , n );
	        }
	        input_stream.close();
	        byte[] aArray = bas.toByteArray();         
	       return aArray;
	    } catch (Exception ex) {
	    Log2.v(Log2.tag,"readBytes error:path="+ strFileName+",error:"+ex.toString());
	    	return null;  
	 }
	 
}

/**
 * 由文件路径读出String数据（UTF-8）
 *
 * @param strFileName strFileName
 * @return String 文件数据
 */
public static String readString(String strFileName)
{
  try {    	
    	// Same read loop as readBytes, followed by UTF-8 decoding; failures are logged and give
    	// null.
    	FileInputStream input_stream = new FileInputStream(strFileName);   
    	
    	ByteArrayOutputStream bas = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        
        String s = "";
        {
            int i = 0;
            while( (i = input_stream.read(buffer)) != -1)
               {
                  bas.write(buffer, 0, i);  
              }
            input_stream.close();
            byte[] aArray = bas.toByteArray();
            s = new String(aArray,"UTF-8");
        }            
            
        return s;
        
     } catch (Exception ex) {
    	Log2.v(Log2.tag,"readString error:path="+ strFileName+",error:"+ex.toString());
    	return null;  
     }
 }

/**
 * 由文件路径读出data/data/包名/files目录下的byte[]数据
 *
 * @param strFileName strFileName
 * @param context     context
 * @return 返回byte[]文件数据
 */
public static byte[] readBytes(String strFileName, Context context) {
	// Mirrors the context version of readString but returns the raw bytes; absolute paths under
	// getFilesDir are cut to the name after it.
	String sPrivateFilesPath;
	try {
		sPrivateFilesPath = context.getFilesDir().getAbsolutePath();
	}
	catch(Exception ex) {
		Log2.v(Log2.tag,"readBytes error:path=null,error:"+ex.toString());
		return null;
	}
	try {    	
    	if (   strFileName.startsWith(    sPrivateFilesPath	)	) {
    		strFileName = strFileName.substring(  sPrivateFilesPath.length() + 1);
    	}
    	FileInputStream input_stream =    context.openFileInput(strFileName);
	    ByteArrayOutputStream bas = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n =  0;
        while ((n = input_stream.read(buffer)) != -1) 
        {
           bas.write(buffer , 0 , n );
        }
        input_stream.close();
        byte[] aArray = bas.toByteArray();         
        return aArray;
	} catch (Exception ex) {
		Log2.v(Log2.tag,"readBytes error:path="+ strFileName+",error:"+ex.toString());
			return null;  
	}
}

public static String getUrlLastString(String strUrl)
{
	String[] parts = strUrl.split("/");
	return parts[parts.length - 1];
}

public static JSONObject ResolveInfo2JSONObject(ResolveInfo resolveInfo,PackageManager packageManager) {
	// Builds packageName, className and appName from the activity info, with appName taken from
	// loadLabel through the package manager. Any exception, such as a ResolveInfo without
	// activityInfo, returns null.
	try {
		JSONObject ret = new JSONObject();
        String packageName = resolveInfo.activityInfo.packageName;
		String className = resolveInfo.activityInfo.name;
		String appName=resolveInfo.loadLabel(packageManager).toString();
		
		ret.put("packageName", packageName);
		ret.put("className", className);
		ret.put("appName", appName);// 用来显示应用名称
		return ret;
	} catch (Exception e) {
		return null;
	}
}

public static JSONArray ResolveInfo2JSONObject(List<ResolveInfo> pkgAppsList,PackageManager packageManager) {
     try {
	    JSONArray ret = new JSONArray();
	    // Entries whose conversion returns null are left out, so the array can be shorter than the
	    // list; a null list returns null.
	    for( ResolveInfo app: pkgAppsList)
	    {
		   JSONObject pkg=ResolveInfo2JSONObject(app,packageManager);
		   if(pkg!=null)
		     ret.put(pkg);
		}
		return ret;
	} catch (Exception e) {
		return null;
	}
}	

/**
 * 返回存储卷列表。优先用 StorageManager.getVolumeList，取不到时用 getExternalFilesDirs(null)。
 *
 * @param context
 * @return
 */
public static JSONArray Dir_StorageVolume(Context context) {
	// Each entry carries "path" and "isRemovable", the latter as the string "1" or "0". In the
	// fallback, each app-specific external directory is cut back at "/Android/data" to its volume
	// root. Example: "/storage/emulated/0/Android/data/<pkg>/files" becomes "/storage/emulated/0",
	// and the first entry is marked not removable while the rest are marked removable.
	try {
		JSONArray aPathList = new  JSONArray();
		ArrayList<Volume> vs = FileUtilities.getVolume(context);
		
		if (vs.size() > 0) {
			for (int i = 0; i < vs.size(); i++) {
				JSONObject vPath=new  JSONObject();
				vPath.put("path",vs.get(i).getPath());
				vPath.put("isRemovable",vs.get(i).isRemovable()?"1":"0");
				aPathList.put(vPath);
			}
		} else { 
			File[] fs = context.getExternalFilesDirs(null);
			for (int i = 0; i < fs.length; i++) {
				String filepath=fs[i].getAbsolutePath();
				int pathDiv1 = filepath.lastIndexOf("/Android/data");
				if (pathDiv1 >= 0) 
					filepath = filepath.substring(0, pathDiv1);
				JSONObject vPath=new JSONObject();
				vPath.put("path",filepath);
				vPath.put("isRemovable",(i>0)?"1":"0");
				aPathList.put(vPath);
			}
		}
		return aPathList;
	} catch (Exception e) {
		return null;
	}
}

// type: 0=全部, 1=不可移除, 2=可移除
public static void Dir_StorageVolume(ArrayList<String> mylist,Context context,int type) {
	
	// Type values other than 0, 1 and 2 add nothing. When reflection returns any volumes, the
	// fallback is skipped even if the chosen type matches none of them.
	ArrayList<Volume> vs = FileUtilities.getVolume(context);
	int vs_size=vs.size();
	if (vs_size > 0) {
		  for (int i = 0; i < vs.size(); i++) {
			  switch(type)
			  {
				  case 0:
				  {
				    mylist.add(vs.get(i).getPath());
			      }
				  break;
				  case 1:
					Volume prt=vs.get(i);
					if(!prt.isRemovable())
	     		    mylist.add(prt.getPath());
				  break;
				  case 2:
				  if(vs.get(i).isRemovable())
				     mylist.add(vs.get(i).getPath());
				  break;
			  }				
		  }
		  return;
	}
	// getExternalFilesDirs(null)[0] 视为内部存储，其余视为可移除存储
	File[] fs = context.getExternalFilesDirs(null);
	for (int i = 0; i < fs.length; i++) {
		String stroragePath=fs[i].getAbsolutePath();
		// The path is cut at the last "/Android/data" to get the volume root; a path without it is
		// kept whole.
		int pathDiv1 = stroragePath.lastIndexOf("/Android/data");
		if (pathDiv1 >= 0) {
			stroragePath = stroragePath.substring(0, pathDiv1);
		}
		switch(type)
		  {
			  case 0:
			{ 
				  mylist.add(stroragePath);
			}
			  break;
			  case 1:
				if(		i==0
				)
     		 mylist.add(stroragePath);
			  break;
			  case 2:
			  if(i>0)
			     mylist.add(stroragePath);
			  break;
		  }				
	}
}

public static ArrayList<Volume> getVolume(Context context) {
	// Calls StorageManager.getVolumeList by reflection and reads getPath, isRemovable and getState
	// from each returned object. A volume whose reflective call fails is skipped while the rest
	// are kept. If the outer call fails, the list stays empty, which sends Dir_StorageVolume to
	// its getExternalFilesDirs fallback.
	ArrayList<Volume> volumes = new ArrayList<Volume>();
	StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
	try {
		Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
		getVolumeList.setAccessible(true);
		Object[] storageVolumes = (Object[]) getVolumeList.invoke(sm);
		if (storageVolumes != null) {
			for (int i = 0; i < storageVolumes.length; i++) {
				try {
					Volume v1 = new Volume();

					String path = (String) storageVolumes[i].getClass().getMethod("getPath").invoke(storageVolumes[i]);
					v1.setPath(path);
					
					boolean removable = (Boolean) storageVolumes[i].getClass().getMethod("isRemovable").invoke(storageVolumes[i]);
					v1.setRemovable(removable);
					
					String state = (String) storageVolumes[i].getClass().getMethod("getState").invoke(storageVolumes[i]);
					v1.setState(state);
					volumes.add(v1);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return volumes;
}
	/**
	 * 由 getExternalFilesDirs(null) 取内外存储目录，结果未写入列表
	 *
	 * @param context
	 * @return
	 */
private static int Dir_SDCard(ArrayList<String> stroragePath,Context context) {

	File[] fs = context.getExternalFilesDirs(null);
	for (int i = 0; i < fs.length; i++) {
		StatFs statFs = new StatFs(fs[i].getPath());
	}
	
	String[] paths = new String[2];
	if (fs.length >= 2) {
		paths[1] = fs[1].getPath();
	}
	return 0;
}
/**
 * 通过反射 StorageManager.getVolumeList 取可移除或不可移除的存储路径
 *
 * @param context
 * @return 列表中的路径数量
 */
private static int Dir_SDCard(ArrayList<String> stroragePath,Context context, boolean is_removable) {

	// The StorageVolume class and its getPath and isRemovable methods are looked up once, then
	// only paths whose removable flag equals is_removable are kept. Paths are appended to the
	// caller's list, so the returned size includes any entries it already held.
	StorageManager mStorageManager = null;
	Method getVolumeList = null;
	Method getPath = null;
	Method isRemovable = null;
	mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
	try {
		Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
		getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
		getPath = storageVolumeClazz.getMethod("getPath");
		isRemovable = storageVolumeClazz.getMethod("isRemovable");
		Object result = getVolumeList.invoke(mStorageManager);

		// Array.getLength and Array.get read the returned array without casting it to Object[].
		final int length = Array.getLength(result);
		for (int i = 0; i < length; i++) {
			Object storageVolumeElement = Array.get(result, i);
			String path = (String) getPath.invoke(storageVolumeElement);
			if (is_removable == (Boolean) (isRemovable.invoke(storageVolumeElement)))
				stroragePath.add(path);
		}
	} catch (ClassNotFoundException e) {
		e.printStackTrace();
	} catch (InvocationTargetException e) {
		e.printStackTrace();
	} catch (NoSuchMethodException e) {
		e.printStackTrace();
	} catch (IllegalAccessException e) {
		e.printStackTrace();
	}
	return stroragePath.size();
}

public static File Dir_SDCard_private_root()
{
	return Environment.getExternalStorageDirectory();
}

public static File Dir_SDCard_public(String strType)
{
	return Environment.getExternalStoragePublicDirectory(strType);
}

public static File Dir_internal_Private_root(Context context)
{
	return context.getFilesDir();
}

public static File File_Cache(Context context)
{
	return context.getCacheDir();
}

public static String Dir_Download()
{
	// Path of the shared public Download directory on primary external storage.
	return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
}

public static String Dir_Cache(Context context)
{
	return context.getCacheDir().getAbsolutePath();
}

public static File path_internal_Private(Context context, String strFileName)
{
	// Joins the name under getFilesDir without creating anything on disk.
	return new File(Dir_internal_Private_root(context).getAbsolutePath() + File.separator + strFileName);
}

public static File path_SDcard_Public(String strType, String strFileName)
{
	return new File(Dir_SDCard_public(strType).getAbsolutePath() + File.separator + strFileName);
}

public static boolean File_del(File file)
{
	// Directories are refused with false, so only non-directory entries are deleted.
	if (file.isDirectory()) return false;
	return file.delete();
}

public static long Dir_GetSize(String strPath)
{
	// A directory is summed recursively and a file gives its length, with a missing path giving 0.
	// An exception anywhere in the recursion, such as from an unlistable subdirectory, leaves the
	// whole result at 0.
	long size = 0;
	try {
		File f = new File(strPath);
		size = f.isDirectory() ? Dir_GetSize(f) : f.length();
	} catch (Exception e) {
	}
	return size;
}

public static long Dir_GetSize(File dir)
{
	// The argument must be a listable directory, because listFiles returns null otherwise and the
	// loop then throws. File lengths are summed depth first.
	File[] files = dir.listFiles();
	long size = 0;
	for (int i = 0; i < files.length; i++)
	{
		size += files[i].isDirectory() ? Dir_GetSize(files[i]) : files[i].length();
	}
	return size;
}

public static boolean Dir_del(File dir)
{
	// Children are deleted depth first so that each directory is empty before its own delete.
	// Entries that fail to delete are ignored, and true is returned whenever the directory
	// existed.
	if (dir != null && dir.exists() && !dir.isFile())
	{
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			File f = files[i];
			if (f.isFile())
			{
				f.delete();
			} else if (f.isDirectory())
			{
				Dir_del(f);
			}
		}
		dir.delete();
		return true;
	}
	return false;
}

public static boolean Dir_del(String strDir)
{
	// The appended separator is dropped again by java.io.File's path normalisation, so it does not
	// change the target.
	if (!strDir.endsWith(File.separator))
	{
		strDir += File.separator;
	}
	return Dir_del(new File(strDir));
}

public static boolean Folder_Del(String strPath)
{
	// Files are deleted directly and directories through Dir_del; a missing path returns false.
	File f = new File(strPath);
	if (!f.exists()) return false;
	if (f.isFile()) return f.delete();
	return Dir_del(strPath);
}

public static boolean File_copyTo(File srcFile, File destFile) throws IOException
{
	// Both arguments must be non-directories. The source is opened before the target is touched,
	// so a missing source throws FileNotFoundException and leaves the target as it was. The target
	// is then deleted, re-created and filled in 1024-byte chunks.
	if (srcFile.isDirectory() || destFile.isDirectory()) return false;
	FileInputStream input = new FileInputStream(srcFile);
	try {
		if (destFile.exists()) destFile.delete();
		destFile.createNewFile();
	} catch (Exception e) {
		e.printStackTrace();
	}
	FileOutputStream output = new FileOutputStream(destFile);
	byte[] buf = new byte[1024];
	int len = 0;
	while ((len = input.read(buf)) != -1)
	{
		output.write(buf, 0, len);
	}
	output.flush();
	output.close();
	input.close();
	return true;
}

public static boolean Dir_copyTo(File srcDir, File destDir) throws IOException
{
	// Both directories must already exist. Files are copied with File_copyTo, and subdirectories
	// are created under destDir and filled recursively. Results of nested copies are not read, so
	// true is returned once the loop ends, while an IOException stops the copy partway.
	if (!srcDir.isDirectory() || !destDir.isDirectory()) return false;
	if (!destDir.exists()) return false;
	File[] files = srcDir.listFiles();
	for (int i = 0; i < files.length; i++)
	{
		if (files[i].isFile())
		{
			File destFile = new File(destDir.getPath() + File.separator + files[i].getName());
			File_copyTo(files[i], destFile);
		} else if (files[i].isDirectory())
		{
			String strSubDir = destDir.getPath() + File.separator + files[i].getName();
			Dir_Create(strSubDir);
			Dir_copyTo(files[i], new File(strSubDir));
		}
	}
	return true;
}

public static boolean File_moveTo(File srcFile, File destFile) throws IOException
{
	// Copy then delete, so the source is removed only after File_copyTo returns true.
	if (!File_copyTo(srcFile, destFile)) return false;
	File_del(srcFile);
	return true;
}

public static boolean Dir_moveTo(File srcDir, File destDir) throws IOException
{
	// Both directories must exist. Files are moved one by one, and each subdirectory is recreated
	// under destDir, filled recursively and then deleted from the source. srcDir itself is left in
	// place, emptied.
	if (!srcDir.isDirectory() || !destDir.isDirectory()) return false;
	File[] files = srcDir.listFiles();
	for (int i = 0; i < files.length; i++)
	{
		if (files[i].isFile())
		{
			File destFile = new File(destDir.getPath() + File.separator + files[i].getName());
			File_moveTo(files[i], destFile);
			File_del(files[i]);
		} else if (files[i].isDirectory())
		{
			String strSubDir = destDir.getPath() + File.separator + files[i].getName();
			Dir_Create(strSubDir);
			Dir_moveTo(files[i], new File(strSubDir));
			Dir_del(files[i]);
		}
	}
	return true;
}

public static boolean RandomSeek(RandomAccessFile raf, long position)
{
	try {
		raf.seek(position);
		return true;
	} catch (Exception e) {
		return false;
	}
}

/**
 * Returns the count read, -1 at end of file, or 0 on an exception, so 0 does not distinguish an
 * error from a zero-length read.
 */
public static int RandomRead(RandomAccessFile raf, byte[] buffer, int offset, int length)
{
	try {
		return raf.read(buffer, offset, length);
	} catch (Exception e) {
		return 0;
	}
}

public static RandomAccessFile RandomFile(String strPathName, String mode)
{
	try {
		// mode is passed straight to RandomAccessFile, such as "r" or "rw". An invalid mode, or a
		// missing file with "r", returns null.
		return new RandomAccessFile(strPathName, mode);
	} catch (Exception e) {
		return null;
	}
}

public static int RandomRead(RandomAccessFile raf, long position, byte[] buffer, int offset, int length)
{
	try {
		// Seeks and then reads; a failure in either step returns 0.
		raf.seek(position);
		return raf.read(buffer, offset, length);
	} catch (Exception e) {
		return 0;
	}
}

public static boolean RandomWrite(RandomAccessFile raf, byte[] buffer, int offset, int length)
{
	try {
		// RandomAccessFile.write either writes all length bytes or throws, so true means the whole
		// range was written.
		raf.write(buffer, offset, length);
		return true;
	} catch (Exception e) {
		return false;
	}
}

public static boolean RandomWrite(RandomAccessFile raf, long position, byte[] buffer, int offset, int length)
{
	try {
		raf.seek(position);
		raf.write(buffer, offset, length);
		return true;
	} catch (Exception e) {
		return false;
	}
}

// bOverwrite 为 false 且文件已存在时不复制
public static boolean ResRaw2File(Context context, int resid, String strDir, String strFileName, boolean bOverwrite)
{
	// A non-null strDir is created and, if non-empty, joined in front of the file name; with null
	// or "" the name is used as given.
	try {
		if (strDir != null)
		{
			new File(strDir).mkdirs();
		}
		if (strDir != null && strDir.length() > 0)
		{
			strFileName = strDir + File.separator + strFileName;
		}
		try {
			File f = new File(strFileName);
			if (f.exists())
			{
				// An existing file counts as success when overwrite is off. When overwrite is on
				// but the delete fails, false is returned.
				if (!bOverwrite) return true;
				if (!f.delete()) return false;
			}
			f.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// openRawResource throws Resources.NotFoundException for an unknown id, which the outer
		// catch turns into false. The copy runs in 10240-byte chunks.
		InputStream input = context.getResources().openRawResource(resid);
		if (input == null) return false;
		FileOutputStream output = new FileOutputStream(strFileName);
		byte[] buf = new byte[10240];
		int len = 0;
		while ((len = input.read(buf)) > 0)
		{
			output.write(buf, 0, len);
			output.flush();
		}
		output.close();
		input.close();
		return true;
	} catch (Exception e) {
		return false;
	}
}

public static String readTextFile(InputStream input)
{
	// Reads the stream to its end, closes it and decodes the bytes as UTF-8. A read error returns
	// null.
	ByteArrayOutputStream bas = new ByteArrayOutputStream();
	byte[] buf = new byte[1024];
	int len = 0;
	try {
		while ((len = input.read(buf)) != -1)
		{
			bas.write(buf, 0, len);
		}
		bas.close();
		input.close();
		return bas.toString("utf-8");
	} catch (IOException e) {
		return null;
	}
}

public static byte[] readByteFile(InputStream input)
{
	// Same loop as readTextFile but returns the raw bytes.
	ByteArrayOutputStream bas = new ByteArrayOutputStream();
	byte[] buf = new byte[1024];
	int len = 0;
	try {
		while ((len = input.read(buf)) != -1)
		{
			bas.write(buf, 0, len);
		}
		bas.close();
		input.close();
		return bas.toByteArray();
	} catch (IOException e) {
		return null;
	}
}

public static String ResRaw2String(Context context, int resid)
{
	try {
		// An unknown resource id returns null.
		return readTextFile(context.getResources().openRawResource(resid));
	} catch (Exception e) {
		return null;
	}
}

// 资源内容与 key 循环异或后按 utf-8 解码
public static String ResRaw2String(Context context, int resid, byte[] key)
{
	try {
		byte[] data = ResRaw2Byte(context, resid);
		if (data == null) return null;
		// Byte i is XORed with key[i % key.length], so a 3-byte key repeats every 3 bytes: bytes
		// 0, 3 and 6 all use key[0].
		for (int i = 0; i < data.length; i++)
		{
			data[i] ^= key[i % key.length];
		}
		return new String(data, "utf-8");
	} catch (Exception e) {
		return null;
	}
}

// 资源内容与 key 循环异或后写入文件
public static boolean ResRaw2File(Context context, int resid, byte[] key, String strDir, String strFileName, boolean bOverwrite)
{
	try {
		// Unlike the plain overload, the whole resource is decoded in memory before the target is
		// checked, even when the file exists and overwrite is off. It is then written in one call.
		byte[] data = ResRaw2Byte(context, resid);
		if (data == null) return false;
		for (int i = 0; i < data.length; i++)
		{
			data[i] ^= key[i % key.length];
		}
		if (strDir != null)
		{
			new File(strDir).mkdirs();
		}
		if (strDir != null && strDir.length() > 0)
		{
			strFileName = strDir + File.separator + strFileName;
		}
		try {
			File f = new File(strFileName);
			if (f.exists())
			{
				if (!bOverwrite) return true;
				if (!f.delete()) return false;
			}
			f.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		FileOutputStream output = new FileOutputStream(strFileName);
		output.write(data);
		output.close();
		return true;
	} catch (Exception e) {
		return false;
	}
}

public static byte[] ResRaw2Byte(Context context, int resid)
{
	try {
		return readByteFile(context.getResources().openRawResource(resid));
	} catch (Exception e) {
		return null;
	}
}

// 递归复制 assets 目录或文件到存储；目标目录下 debug_para.txt 含 dir_prevent_copy 时跳过
public static boolean ResAssets2Storage(Context context, String assetPath, String destPath, boolean bOverwrite)
{
	try {
		// AssetManager.list returns the children of an asset directory and an empty array for a
		// file, so a non-empty result is copied as a directory and an empty one as a single file.
		// A missing asset path also lists as empty, so it reaches open and fails there with false.
		String[] names = context.getAssets().list(assetPath);
		if (names.length > 0)
		{
			String strDebugPara = PathConcat(destPath, "debug_para.txt");
			if (isFileExist(strDebugPara) && readString(strDebugPara).indexOf("dir_prevent_copy") >= 0)
			{
				return true;
			}
			new File(destPath).mkdirs();
			for (String name : names)
			{
				String subAsset = PathConcat(assetPath, name);
				String subDest = PathConcat(destPath, name);
				// The parent of each child target is created before recursing; for a directory
				// child, the recursion then creates the directory itself.
				Dir_Create(Dir_FromPath(subDest));
				// Children are copied with the same overwrite flag. The first child that fails stops
				// the copy, and the files already written stay in place.
				if (!ResAssets2Storage(context, subAsset, subDest, bOverwrite))
				{
					return false;
				}
			}
			return true;
		}
		// an existing file is kept unless bOverwrite
		if (!bOverwrite && new File(destPath).exists()) return true;
		// The asset is opened before the target is deleted, so a missing asset leaves any old file
		// untouched and returns false.
		InputStream input = context.getAssets().open(assetPath);
		Dir_Create(Dir_FromPath(destPath));
		try {
			File f = new File(destPath);
			if (f.exists()) f.delete();
			f.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		FileOutputStream output = new FileOutputStream(new File(destPath));
		byte[] buf = new byte[10240];
		int len = 0;
		while ((len = input.read(buf)) != -1)
		{
			output.write(buf, 0, len);
		}
		input.close();
		output.flush();
		output.close();
		Log2.v(Log2.tag, "ResAssets2Storage,File=" + destPath + ",size=" + String.valueOf(File_GetSize(destPath)));
		return true;
	} catch (IOException e) {
		e.printStackTrace();
		Log2.v(Log2.tag, "ResAssets2Storage,File=" + destPath + ",error" + e.toString());
		return false;
	}
}

public static boolean ResAssets2File(Context context, String assetPath, String strDir, String strFileName, boolean bOverwrite)
{
	try {
		// Same layout rules as ResRaw2File. If the delete fails, createNewFile just returns false,
		// and FileOutputStream then truncates the existing file instead. Any error, including a
		// missing asset, returns false.
		if (strDir != null)
		{
			new File(strDir).mkdirs();
		}
		if (strDir != null && strDir.length() > 0)
		{
			strFileName = strDir + File.separator + strFileName;
		}
		try {
			File f = new File(strFileName);
			if (f.exists())
			{
				if (!bOverwrite) return true;
				f.delete();
			}
			f.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		InputStream input = context.getAssets().open(assetPath);
		if (input == null) return false;
		FileOutputStream output = new FileOutputStream(strFileName);
		byte[] buf = new byte[10240];
		int len = 0;
		while ((len = input.read(buf)) > 0)
		{
			output.write(buf, 0, len);
			output.flush();
		}
		output.close();
		input.close();
		return true;
	} catch (Exception e) {
	}
	return false;
}

public static String ResAssets2String(Context context, String assetPath)
{
	try {
		// A missing asset returns null.
		return readTextFile(context.getAssets().open(assetPath));
	} catch (Exception e) {
		return null;
	}
}

public static byte[] ResAssets2Byte(Context context, String assetPath)
{
	try {
		return readByteFile(context.getAssets().open(assetPath));
	} catch (Exception e) {
		return null;
	}
}

// 反复去掉首尾的字符 c
public static String TrimFirstAndLastChar(String s, char c)
{
	boolean bFirst;
	boolean bLast;
	do {
		// Each pass drops at most one c from each end and repeats while either end still holds c.
		// Example with '/': "//a/" gives "/a" after the first pass and "a" after the second, and
		// "/" ends as "".
		int begin = s.indexOf(c) == 0 ? 1 : 0;
		int end = s.lastIndexOf(c) + 1 == s.length() ? s.lastIndexOf(c) : s.length();
		s = end > begin ? s.substring(begin, end) : "";
		bFirst = s.indexOf(c) == 0;
		bLast = s.length() > 0 && s.lastIndexOf(c) + 1 == s.length();
	} while (bFirst || bLast);
	return s;
}

// 去掉末尾的字符 c
public static String TrimLeft(String s, char c)
{
	// lastIndexOf(c) + 1 equals the length only when the last character is c, so "ab//" with '/'
	// gives "ab".
	while (s.length() > 0 && s.lastIndexOf(c) + 1 == s.length())
	{
		s = s.substring(0, s.length() - 1);
	}
	return s;
}

// 去掉开头的字符 c
public static String TrimRight(String s, char c)
{
	// indexOf(c) is 0 only when the first character is c, so "//ab" with '/' gives "ab".
	while (s.length() > 0 && s.indexOf(c) == 0)
	{
		s = s.substring(1, s.length());
	}
	return s;
}

public static String TrimString(String s, String strTrim)
{
	// Strips whole repeats of strTrim from both ends, so ("xyaxy", "xy") gives "a" and ("--a--",
	// "-") gives "a".
	int nLen = strTrim.length();
	while (s.startsWith(strTrim))
	{
		s = s.substring(nLen);
	}
	while (s.endsWith(strTrim))
	{
		s = s.substring(0, s.length() - nLen);
	}
	return s;
}

public static String TrimLeft(String s, String strTrim)
{
	// Unlike TrimLeft(String, char), this overload strips from the start, so ("//a", "/") gives
	// "a".
	int nLen = strTrim.length();
	while (s.startsWith(strTrim))
	{
		s = s.substring(nLen);
	}
	return s;
}

public static String TrimRight(String s, String strTrim)
{
	// Strips repeats from the end, the opposite side from TrimRight(String, char), so ("a//", "/")
	// gives "a".
	int nLen = strTrim.length();
	while (s.endsWith(strTrim))
	{
		s = s.substring(0, s.length() - nLen);
	}
	return s;
}

public static String PathConcat(String strDir, String strName)
{
	// Joins with exactly one separator by stripping trailing separators from strDir, leading ones
	// from strName, and then trailing ones from the result. Example: ("/a/", "/b/") gives "/a/b".
	// An empty name leaves strDir unchanged, so ("/a/", "") gives "/a/", and a null or empty
	// strDir returns strName as it is.
	if (strDir != null && strDir.length() > 0)
	{
		if (strName != null && strName.length() > 0)
		{
			strDir = TrimRight(TrimRight(strDir, File.separator) + File.separator + TrimLeft(strName, File.separator),
					File.separator);
		}
	} else
	{
		strDir = strName;
	}
	return strDir;
}

public static List<StorageInfo> Storage_listAll(Context context)
{
	// Reads each volume's path and removable flag by reflection and asks
	// StorageManager.getVolumeState for its state. The first failing call ends the loop, so
	// volumes listed before it are kept and later ones dropped.
	ArrayList<StorageInfo> storages = new ArrayList<StorageInfo>();
	StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
	try {
		Object[] storageVolumes = (Object[]) StorageManager.class.getMethod("getVolumeList").invoke(sm);
		if (storageVolumes != null)
		{
			for (int i = 0; i < storageVolumes.length; i++)
			{
				Object vol = storageVolumes[i];
				String path = (String) vol.getClass().getMethod("getPath").invoke(vol);
				StorageInfo info = new StorageInfo(path);
				info.state = (String) StorageManager.class.getMethod("getVolumeState", String.class)
						.invoke(sm, info.path);
				info.isRemoveable = (Boolean) vol.getClass().getMethod("isRemovable").invoke(vol);
				storages.add(info);
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	storages.trimToSize();
	return storages;
}

// 只保留存在、可写且已挂载的卷，并填充容量（MB）
public static List<StorageInfo> Storage_getAvailable(List<StorageInfo> storages)
{
	List<StorageInfo> available = new ArrayList<StorageInfo>();
	for (StorageInfo info : storages)
	{
		File f = new File(info.path);
		// Only volumes that exist as writable directories and report mounted are kept. The
		// StorageInfo objects are updated in place, and the same objects appear in the result.
		if (f.exists() && f.isDirectory() && f.canWrite() && info.isMounted())
		{
			try {
				StatFs stat = new StatFs(info.path);
				long blockSize = stat.getBlockSize();
				// blockSize is long, so each product is computed in long. Example: 500000 free
				// blocks of 4096 bytes give 1953 MB. A StatFs failure keeps the volume with 0 MB.
				info.sizeAvailable_MB = stat.getAvailableBlocks() * blockSize / (1024 * 1024);
				info.sizeTotal_MB = stat.getBlockCount() * blockSize / (1024 * 1024);
			} catch (Exception e) {
				info.sizeAvailable_MB = 0;
				info.sizeTotal_MB = 0;
			}
			available.add(info);
		}
	}
	return available;
}

public static StorageInfo Storage_getLargestFreeSpaceVolume(Context context)
{
	// Picks the available volume with the most free MB. On a tie the earlier volume is kept, and
	// null is returned when no volume qualifies.
	StorageInfo largest = null;
	for (StorageInfo info : Storage_getAvailable(Storage_listAll(context)))
	{
		if (largest == null || info.sizeAvailable_MB > largest.sizeAvailable_MB)
		{
			largest = info;
		}
	}
	return largest;
}

public static String URL_PathConcat(String strBase, String strPath)
{
	if (strPath.length() > 0 && strBase.length() > 0)
	{
		char lastChar = strBase.charAt(strBase.length() - 1);
		char firstChar = strPath.charAt(0);
		String strHead = (lastChar == '/' ? strBase.substring(0, strBase.length() - 1) : strBase) + "/";
		return firstChar == '/' ? strHead + strPath.substring(1) : strHead + strPath;
	}
	return strBase + strPath;
}

public static String FileToBase64(String strPathName) throws Exception
{
	// The buffer is sized from File.length and filled by one read. The encoding uses
	// Base64.DEFAULT, which inserts a line break every 76 characters.
	File f = new File(strPathName);
	FileInputStream input = new FileInputStream(f);
	byte[] buffer = new byte[(int) f.length()];
	input.read(buffer);
	input.close();
	return Base64.encodeToString(buffer, Base64.DEFAULT);
}

public static String getPathFromUri(Context context, Uri uri)
{
	// Document URIs are matched by provider authority. External-storage ids of the form
	// "primary:<rel>" map under the primary storage root, download ids are row numbers appended to
	// a downloads content URI, and media ids such as "image:<id>" pick the Images, Video or Audio
	// table and are queried by _id. Other cases return null.
	boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	Uri contentUri = null;
	if (isKitKat && DocumentsContract.isDocumentUri(context, uri))
	{
		if (isExternalStorageDocument(uri))
		{
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			// Only the primary volume is resolved, with "primary" matched without case; ids on
			// other volumes fall through to null.
			if ("primary".equalsIgnoreCase(split[0]))
			{
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
		} else if (isDownloadsDocument(uri))
		{
			String id = DocumentsContract.getDocumentId(uri);
			// newer systems may give ids that are no row number, such as "raw:<path>"
			if (!TextUtils.isDigitsOnly(id)) return null;
			return getDataColumn(context,
					ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)),
					null, null, "_data");
		} else if (isMediaDocument(uri))
		{
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			String type = split[0];
			if ("image".equals(type))
			{
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if ("video".equals(type))
			{
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if ("audio".equals(type))
			{
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			if (contentUri == null) return null;
			return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]}, "_data");
		}
	} else
	{
		// Before KitKat, and for content URIs that are not documents, the _data column is queried
		// directly; file URIs return their path.
		if ("content".equalsIgnoreCase(uri.getScheme()))
		{
			// For the Google Photos provider, the last path segment is returned instead of a query
			// result.
			if (isGooglePhotosUri(uri))
			{
				return uri.getLastPathSegment();
			}
			return getDataColumn(context, uri, null, null, "_data");
		}
		if ("file".equalsIgnoreCase(uri.getScheme()))
		{
			return uri.getPath();
		}
	}
	return null;
}

public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs, String column)
{
	// The projection is fixed to "_data", and every call in this class also passes "_data" as
	// column. A null cursor or no row gives null, and the cursor is closed in every case.
	String[] projection = {"_data"};
	Cursor cursor = null;
	try {
		cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (cursor == null || !cursor.moveToFirst())
		{
			return null;
		}
		return cursor.getString(cursor.getColumnIndex(column));
	} finally {
		if (cursor != null)
		{
			cursor.close();
		}
	}
}

public static boolean isExternalStorageDocument(Uri uri)
{
	// These four tests compare the URI authority exactly, so a null authority gives false.
	return "com.android.externalstorage.documents".equals(uri.getAuthority());
}

public static boolean isDownloadsDocument(Uri uri)
{
	return "com.android.providers.downloads.documents".equals(uri.getAuthority());
}

public static boolean isMediaDocument(Uri uri)
{
	return "com.android.providers.media.documents".equals(uri.getAuthority());
}

public static boolean isGooglePhotosUri(Uri uri)
{
	return "com.google.android.apps.photos.content".equals(uri.getAuthority());
}

public static void RandomAccess_FileDemo()
{
}

public static void RandomAccess_mapfile()
{
}

public static void RandomAccess_multithread()
{
}

public static void Resource()
{
}

/**
 * 存储卷信息，由 StorageManager.getVolumeList 反射得到。
 * path：挂载路径；removable：是否可移除；state：挂载状态
 */
public static class Volume {
	/**
	 * Within this class, these fields are set only by getVolume from the StorageVolume getters;
	 * state holds the string getState returned.
	 */
	protected String path;
	protected boolean removable;
	protected String state;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
}
