/*
 * Keeps the app's files in a folder named after the app_name string under external storage, with
 * fonts, icons, themes and temp subfolders, and moves data in and out of them. Each copyTo method
 * makes its folder if needed, deletes files whose names start with the new name, copies with
 * copyFile and records the resulting path for the matching getLast getter. Other helpers copy a
 * bundled asset or a drawable rendered as PNG, zip the files of a folder, unzip an archive into a
 * folder and delete a folder tree. The last-path fields belong to each instance, so a getter only
 * sees copies made through the same FileManager.
 */
package com.bravelia.feathertaskbarfree.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.bravelia.feathertaskbarfree.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileManager {
	
	private Context context;
	private String lastFontFileName, lastAssetFileName;
	private String lastDrawableFileName;
	private String lastIconPackFileName;
	private String lastThemeFileName;
	private String lastTempFileName;
	/**
	 * Chunk size for zipFile's reads and its buffered input; copyFile, copyAsset and unzipFile use
	 * their own 1024-byte buffers.
	 */
	private final int BUFFER = 2048;
	
	public FileManager(Context context){
		this.context = context;
	}
	
	public void createMainAppDirectoryIfNotExists(){
		
		// mkdir creates one level only, so this parent folder must exist before the subfolder
		// create methods can succeed.
		String maindir = Environment.getExternalStorageDirectory()+"/"+context.getString(R.string.app_name);

		if (!(new File(maindir)).exists()) {
			(new File(maindir)).mkdir();
		}
	}
	
	public void createFontDirectoryIfNotExists(){
		
		// Depends on the main folder existing, since mkdir makes only the last path part and its
		// result is ignored.
		if (!(new File(getFontDirectory())).exists()) {
			(new File(getFontDirectory())).mkdir();
		}
	}
	
	public void createIconPackDirectoryIfNotExists(){
		
		if (!(new File(getIconPackDirectory())).exists()) {
			(new File(getIconPackDirectory())).mkdir();
		}
	}
	
	public void createThemeDirectoryIfNotExists(){
		
		if (!(new File(getThemeDirectory())).exists()) {
			(new File(getThemeDirectory())).mkdir();
		}
	}
	
	public void createTempDirectoryIfNotExists(){
		
		if (!(new File(getTempDirectory())).exists()) {
			(new File(getTempDirectory())).mkdir();
		}
	}
	
	public String getFontDirectory(){
		
		return  Environment.getExternalStorageDirectory()+"/"+context.getString(R.string.app_name)+"/fonts";
	}
	
	public String getIconPackDirectory(){
		
		return  Environment.getExternalStorageDirectory()+"/"+context.getString(R.string.app_name)+"/icons";
	}
	
	public String getThemeDirectory(){
		
		return  Environment.getExternalStorageDirectory()+"/"+context.getString(R.string.app_name)+"/themes";
	}
	
	public String getTempDirectory(){
		
		return  Environment.getExternalStorageDirectory()+"/"+context.getString(R.string.app_name)+"/temp";
	}
	
	public void copyToFontDirectory(String path, String newname){
		
		createFontDirectoryIfNotExists();

		// Prefix match: a newname of font removes font.ttf and also fontA.otf, so older variants
		// under the same base name are gone before the copy.
		deleteFromFontDirectory(newname);
		
		// Recorded only when the copy worked; a failed copy leaves null.
		lastFontFileName = copyFile(path, getFontDirectory()+"/"+newname) ? getFontDirectory()+"/"+newname : null;
	}
	
	public String getLastFontFilePath(){
		return lastFontFileName;
	}
	
	public void deleteFromFontDirectory(String name){
		
		// File.list returns null when the folder is missing, so the folder has to exist first, as
		// the copyTo methods ensure by creating it.
		for (String file: new File(getFontDirectory()).list()) {
			  if (file.startsWith(name)){
					new File(getFontDirectory()+"/"+file).delete();
			  }
			}
	}
	
	public void copyToIconPackDirectory(String path, String newname){
		
		createIconPackDirectoryIfNotExists();

		deleteFromIconPackDirectory(newname);
		
		lastIconPackFileName = copyFile(path, getIconPackDirectory()+"/"+newname) ? getIconPackDirectory()+"/"+newname : null;
	}
	
	public String getLastIconPackFilePath(){
		return lastIconPackFileName;
	}
	
	public void deleteFromIconPackDirectory(String name){
		
		for (String file: new File(getIconPackDirectory()).list()) {
			  if (file.startsWith(name)){
					new File(getIconPackDirectory()+"/"+file).delete();
			  }
			}
	}
	
	public void copyToThemeDirectory(String path, String newname){
		
		createThemeDirectoryIfNotExists();

		deleteFromThemeDirectory(newname);
		
		lastThemeFileName = copyFile(path, getThemeDirectory()+"/"+newname) ? getThemeDirectory()+"/"+newname : null;
	}
	
	public String getLastThemeFilePath(){
		return lastThemeFileName;
	}
	
	public void deleteFromThemeDirectory(String name){
		
		try{
			// The try here means a missing themes folder is ignored instead of thrown.
			for (String file: new File(getThemeDirectory()).list()) {
				  if (file.startsWith(name)){
						new File(getThemeDirectory()+"/"+file).delete();
				  }
				}
		}catch(Exception e){
			
		}
	}
	
	public void copyToTempDirectory(String path, String newname){
		
		createTempDirectoryIfNotExists();

		deleteFromTempDirectory(newname);
		
		lastTempFileName = copyFile(path, getTempDirectory()+"/"+newname) ? getTempDirectory()+"/"+newname : null;
	}
	
	public String getLastTempFilePath(){
		return lastTempFileName;
	}
	
	public void deleteFromTempDirectory(String name){
		
		for (String file: new File(getTempDirectory()).list()) {
			  if (file.startsWith(name)){
					new File(getTempDirectory()+"/"+file).delete();
			  }
			}
	}
	
	public void clearTempDirectory(){
		
		// File.delete removes files and empty folders only, so a subfolder with contents stays.
		for (String file: new File(getTempDirectory()).list()) {
					new File(getTempDirectory()+"/"+file).delete();
			}
	}
	
	public String getLastAssetFilePath(){
		return lastAssetFileName;
	}
	
	public void copyAsset(String name, String dst){
		
		 InputStream in = null;
		 OutputStream out = null;
		 try {
			 
			 in = context.getAssets().open(name);
			 // Set once the asset opens; a failed copy clears it again.
			 lastAssetFileName = dst;
		     // If creating dst fails, the catch clears the name set just above.
		     out = new FileOutputStream(dst);
			 
			 byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
		    out.flush();
			in.close();
			in = null;

		    out.close();
		    out = null;

		}  catch (Exception ex) {
			lastAssetFileName = null;
			Log.e("Copy asset", ex.toString());
			ex.printStackTrace();
		} finally {
			try { if (in != null) in.close(); } catch (IOException ignored) {}
			try { if (out != null) out.close(); } catch (IOException ignored) {}
		}
	}
	
	public boolean copyFile(String src, String dst){
		
		 InputStream in = null;
		 OutputStream out = null;
		 try {
			 
			 in = new FileInputStream(src);
		     out = new FileOutputStream(dst);
			 
			 byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
		    out.flush();
			// Streams are closed and set to null on success, so the finally block closes only what
			// an exception left open.
			in.close();
			in = null;

		    out.close();
		    out = null;
		    return true;

		}  catch (Exception ex) {
			Log.e("Copy file", ex.toString());
			ex.printStackTrace();
			return false;
		} finally {
			try { if (in != null) in.close(); } catch (IOException ignored) {}
			try { if (out != null) out.close(); } catch (IOException ignored) {}
		}
	}
	
	public boolean zipFile(String path, String dst){
		
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try {
	            FileOutputStream dest = new FileOutputStream(dst);
	            out = new ZipOutputStream(new BufferedOutputStream(
	                    dest));
	            byte data[] = new byte[BUFFER];
	          

	            // Only the direct children of path are added, each under its bare name with no
	            // folder prefix; a subfolder cannot be opened as a FileInputStream, so it makes
	            // the method return false.
	            for(String file: new File(path).list()) {
	                Log.v("Compress", "Adding: " + file);
	                FileInputStream fi = new FileInputStream(path+"/"+file);
	                origin = new BufferedInputStream(fi, BUFFER);

	                ZipEntry entry = new ZipEntry(file);
	                out.putNextEntry(entry);
	                int count;

	                while ((count = origin.read(data, 0, BUFFER)) != -1) {
	                    out.write(data, 0, count);
	                }
	                origin.close();
	            }

	           // Closing the zip stream writes the archive's central directory, which a reader
	           // needs to list the entries.
	           out.close();        
	           return true;
	        } catch(Exception ex){
	        	Log.e("Zip file", ex.toString());
				ex.printStackTrace();
				try { if (origin != null) origin.close(); if (out != null) out.close(); } catch (IOException ignored) {}
				return false;
	        }
		
	}
	
	public boolean unzipFile(String path, String dst){
		
		InputStream is = null;
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try{
			
				String filename;
				is = new FileInputStream(path);
				zis = new ZipInputStream(
				                new BufferedInputStream(is));
				ZipEntry ze;
				byte[] buffer = new byte[1024];
				int count;
				// dst is joined to entry names by plain concatenation, so it must end with a
				// separator, for example /sdcard/App/temp/.
				String dstCanonical = new File(dst).getCanonicalPath();

				while ((ze = zis.getNextEntry()) != null) {
					filename = ze.getName();

					// Skip entries that would end up outside the destination
					if (!new File(dst+filename).getCanonicalPath().startsWith(dstCanonical + File.separator)) {
						zis.closeEntry();
						continue;
					}

					// Need to create directories if not exists, or
					// it will generate an Exception...
					if (ze.isDirectory()) {
						File fmd = new File(dst+filename);
						fmd.mkdirs();
						continue;
					}

					// An archive need not hold an entry for each folder, so the parent is made here.
					new File(dst+filename).getParentFile().mkdirs();
					fout = new FileOutputStream(dst+filename);

					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}

					// Each output file is closed before the next entry, so fout only ever refers
					// to the current one when the catch block runs.
					fout.close();
					zis.closeEntry();
				}

				zis.close();
				return true;
			

		}catch(IOException ex){
			Log.e("Unzip file", ex.toString());
			ex.printStackTrace();	
			try { if (fout != null) fout.close(); if (zis != null) zis.close(); else if (is != null) is.close(); } catch (IOException ignored) {}
		}
		// Reached only after an IOException; success returns from inside the try.
		return false;
	}
	
	public boolean deleteDirectory(String path){
		
		try {
		      // listFiles returns null when path is not a directory; the loop then throws and the
		      // catch returns false.
		      File[] flist = new File(path).listFiles();
		      for (File f : flist) {
		        if (f.isDirectory()) {
		          FileManager.this.deleteDirectory(f.getAbsolutePath());
		        } else {
		          // Results of delete are ignored, so true means the walk finished, not that every
		          // file was removed.
		          f.delete();
		        }
		      }
		      new File(path).delete();  
		      return true;
		    } catch (Exception ex) {
		      return false;
		    }
	}
	
	public String getLastDrawableFileName() {
		return lastDrawableFileName;
	}

	public void copyDrawable(String name, String path) {

		 Bitmap bm=null;
		 // The drawable is found by its resource name and decoded into a bitmap before anything is
		 // written.
		 int rid = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		 bm = BitmapFactory.decodeResource(context.getResources(), rid);

		 // The name is set before writing, so it holds the target path even when the write fails.
		 lastDrawableFileName = path+"/"+name+".png";
		 
		 File  file = new File(lastDrawableFileName);
		    try {
		        FileOutputStream outStream = new FileOutputStream(file);
		        // PNG is lossless, so the quality argument of 100 does not change the output.
		        bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
		        outStream.flush();
		        outStream.close();

		        } catch (IOException ex) {
					Log.e("Copy Drawable", ex.toString());
					ex.printStackTrace();
				}
	}
}
