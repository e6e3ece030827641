/*
 * Finds external storage paths. GetSDPath chooses one of the app-specific directories returned for
 * a type. The constructor runs init, which fills the static path only when primary external
 * storage is removable. Otherwise init only logs the primary path and the lines of vold.fstab,
 * leaving path null, so each later construction does the check again.
 */
package cx.ath.mart.manvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class ExternalSDCardManager {
	static  String path =null;

	public ExternalSDCardManager(){
		init();
	}

	@SuppressLint("NewApi")
	public static  String GetSDPath(String type,Context c){
	    // getExternalFilesDirs is a newer platform call, and the lint warning for it is suppressed
	    // on this method.
	    File[] listFile = c.getExternalFilesDirs(type);

	    int i = 0;
		// With one directory the first is used, with several the second; an empty array gives an
		// empty string. A volume that is not mounted has a null entry and counts as missing.
		if(listFile.length == 1 || listFile.length > 1 && listFile[1] == null){
	        i = 0;
	    }else if(listFile.length >= 1){
	        i= 1;
	    }else{
	        return "";
	    }

	    return listFile[i] == null ? "" : listFile[i].getAbsolutePath();
	}
	
	private void init(){

		synchronized (this) {
			// path is assigned only in the removable branch, so on a non-removable device this
			// block runs again every time.
			if(path == null){
				//getExternalStorageDirectoryで
				//取得できるデバイスが外部ストレージデバイスを判別
				if(Environment.isExternalStorageRemovable() == false){
		    		
		    		Log.v("yaslog",Environment.getExternalStorageDirectory() .getPath());

		    		//vold.fstabの内容をログに出力する
		    		File voldFstab = new File("/system/etc/vold.fstab");
		    		Scanner voldSc = null;
		    		FileInputStream voldFis = null;
		    		try {
		    			voldFis = new FileInputStream(voldFstab);
		    			voldSc = new Scanner(voldFis);

		    			while(voldSc.hasNextLine()){
		    				Log.v("yaslog",voldSc.nextLine());
		    			}
		    		} catch (FileNotFoundException e) {
		    			Log.e("yaslog",e.getLocalizedMessage());
		    			e.printStackTrace();
		    		} finally{
		    			// Closing the Scanner also closes the stream it wraps. When the file is
		    			// missing, both are still null and nothing is closed.
		    			if (voldSc!=null)
		    				voldSc.close();	
		    		}
		    	}
		    	else{
		    		path = Environment.getExternalStorageDirectory().getPath();
		    		Log.v("yaslog","Use getExternalStrageDirectory info");
	    		}
			}
		}
	    		
	}
}
