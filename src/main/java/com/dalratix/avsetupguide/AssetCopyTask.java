/*
 * Copies the bundled "www" asset tree into the app's private files directory on a background
 * thread, then gives the callback a file URL for index.html, or reports failure. prepare first
 * checks the existing copy: measureAssets compares every file's length, and assetMatchesFile
 * compares the build-number script line by line. The copy is reused only when both checks pass;
 * otherwise copyAssets rewrites the whole tree. The url field is written by prepare on the worker
 * thread and read by dispatchResult, which runs from onPostExecute on the main thread, so
 * dispatchResult must follow prepare.
 */
package com.dalratix.avsetupguide;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class AssetCopyTask extends  AsyncTask<String, Void, Long> {

    /**
     * prepare returns these very objects and dispatchResult tests them by identity, so any other
     * returned value reaches neither callback.
     */
    final Long resultOk = 1L;
    final Long resultFailed = 100L;
    final String assetDir = "www";
    /**
     * Used both as an asset path and as a path relative to the files directory.
     */
    final String buildNumberPath = assetDir + "/js/AppBuildNumber.js";
    final String fileUrlPrefix = "file:///";
    /**
     * Appended straight after the files-directory path, so the URL is the prefix, then the files
     * dir, then "/www/index.html".
     */
    final String indexPath = "/" + assetDir + "/index.html";

    
    private Callback callback;
    private Context context;
    
    private String url;
    
    public AssetCopyTask(Context context, Callback callback)
    {
    	super();
    	this.context = context;
    	this.callback = callback;
    }
    
    /**
     * Recursive copy that returns the files directory on success and null on any failure. A list
     * failure or an empty listing also returns null. Because a parent gives up when a child
     * returns null, one empty asset subdirectory fails the whole copy.
     */
    private File copyAssets(Context context, String assetDir)
    {
    	File root = null;
    	AssetManager assetManager = context.getAssets();
    	String[] children;
    	try {
    		children = context.getAssets().list(assetDir);
    	} catch (java.io.IOException e) {
    		return root;
    	}
    	
    	if (children == null || children.length == 0) {
    		return root;
    	}

 	    // mkdir creates one level only; the parent already exists because each recursive call runs
 	    // after its parent's directory was made.
 	    root = context.getFilesDir();
    	File dest = new File(root + "/" + assetDir);
    	dest.mkdir();
    	
   		for (String child: children) {
    		InputStream in;
    		
    		String filePath = assetDir + "/" + child;
    		try {
    			in = assetManager.open(filePath);
    		} catch (java.io.IOException e) {
    			// Opening a directory entry as a file throws, so such an entry is treated as a
    			// subdirectory and copied recursively.
    			File result = copyAssets(context, filePath);
    			if (result == null) {
    				root = null;
    				break;
    			}
    			continue;
    		}

    		String destPath = root + "/" + filePath;
    		FileOutputStream out = null;
    		try {
    			out = new FileOutputStream(destPath);
    			byte[] buf = new byte[100 * 1024];
    			int len = 0;
    			// read returns -1 only at end of stream, so a zero-length read keeps looping.
    			while ((len = in.read(buf)) > -1) {
    				out.write(buf, 0, len);
    			}
    			out.close();
    			in.close();
    		} catch (java.io.IOException e) {
    			try {
    				in.close();
    				if (out != null) {
    					out.close();
    				}
    			} catch (java.io.IOException e2) {

    			}
    			root = null;
    			break;
    		}
    	}
    	
    	return root;
    }
    
    /**
     * Walks the asset tree. expectedSize adds up the asset lengths and actualSize adds up the
     * lengths of the copies already in the files directory. valid ends true only if every file's
     * copy has the same length. The walk stops at the first missing or mismatched copy, and an
     * empty directory leaves valid at its default of false. Example: www holding a 10-byte a.js
     * with a 10-byte copy gives expected 10, actual 10, valid true. If the copy were 8 bytes,
     * valid would be false.
     */
    private AssetStats measureAssets(Context context, String assetDir)
    {
    	AssetStats result = new AssetStats();
    	AssetManager assetManager = context.getAssets();
    	String[] children;
    	try {
    		children = context.getAssets().list(assetDir);
    	} catch (java.io.IOException e) {
    		return result;
    	}
    	
    	if (children == null || children.length == 0) {
    		return result;
    	}
    	
    	File root = context.getFilesDir();
   		for (String child: children) {
   			long assetSize = 0;
   			boolean assetChecked = false;

   			String filePath = assetDir + "/" + child;
   			String destPath = root + "/" + filePath;
    		try {
    			InputStream in = assetManager.open(filePath);
    			// The available() value of a freshly opened asset stream is taken as the asset's
    			// full length.
    			assetSize = in.available();
    			
    			result.expectedSize += assetSize;
    			
    			in.close();
    		} catch (java.io.IOException e) {
    			// The open failed, so the entry is treated as a directory; the child's valid flag
    			// replaces this level's, and a false result stops the loop below.
    			AssetStats assetResult = measureAssets(context, filePath);
    			
    			result.expectedSize += assetResult.expectedSize;
    			result.actualSize += assetResult.actualSize;
    			result.valid = assetResult.valid;

    			assetChecked = true;
    		}

    		if (!assetChecked) {
    			// File.length() is 0 for a missing file, so a missing copy fails here, and so does
    			// any zero-length asset, even when its copy is correct.
    			long fileSize = new File(destPath).length();
    			if (fileSize <= 0) {
    				result.valid = false;
    				break;
    			}
    			
    			result.actualSize += fileSize;

    			if (assetSize != fileSize) {
    				result.valid = false;
    				break;
    			}
    			
    			result.valid = true;
    		} else if (result.valid) {
    			/* no op */
    		} else {
    			/* if failed at children, is failed at chain parent */
    			break;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Returns true only when the asset has at least one line and each asset line equals the file
     * line at the same position. Lines past the end of the asset are not checked. Example: asset
     * "v=12;" against file "v=12;\nx" gives true. An empty asset, or a missing asset or file,
     * gives false.
     */
    private boolean assetMatchesFile(Context context, String assetPath)
    {
    	boolean result = false;

    	InputStream assetIs = null;
    	BufferedReader assetReader = null;
    	try {
    		assetIs = context.getAssets().open(assetPath);
    		assetReader = new BufferedReader(new InputStreamReader(assetIs));
    	} catch (java.io.IOException e) {
        	assetReader = null;
    	}

    	FileInputStream fileIs = null;
    	BufferedReader fileReader = null;

    	String filePath = context.getFilesDir() + "/" + assetPath;
    	try {
        	fileIs = new FileInputStream(new File(filePath));
        	fileReader = new BufferedReader(new InputStreamReader(fileIs));
    	} catch (FileNotFoundException e) {
        	fileReader = null;
    	}
    	
    	if (assetReader == null || fileReader == null) {
        	if (assetReader != null) {
        		try {
        			assetReader.close();
        			assetIs.close();
        		} catch (IOException e) {

        		}
        	}
        	if (fileReader != null) {
        		try {
        			fileReader.close();
        			fileIs.close();
        		} catch (IOException e) {

        		}
        	}
    		return result;
    	}
    	
    	for (;;) {
    		String assetLine = null;
    		try {
    			// If the read throws, assetLine stays null and the comparison ends as if the asset
    			// had ended.
    			assetLine = assetReader.readLine();
    		} catch (IOException e) {
    			
    		}

    		if (assetLine == null) {
    			break;
    		}
    		
    		// If the file is shorter than the asset, readLine returns null and the equals below
    		// fails; if the read throws, the default "" matches only an empty asset line.
    		String fileLine = "";
    		try {
    			fileLine = fileReader.readLine();
    		} catch (IOException e) {
    			
    		}
        	
        	if (!assetLine.equals(fileLine)) {
        		result = false;
        		break;
        	}
        	
        	result = true;
    	}
    		
    	try {
    		assetReader.close();
			assetIs.close();
    	} catch (java.io.IOException e) {

    	}
		
		try {
			fileReader.close();
			fileIs.close();
		} catch (IOException e) {

		}
		
		return result;
    }
    
    /**
     * params is not used; all input comes from the context and the constant paths.
     */
    protected Long prepare(String... params) {
    	Long result = 0L;
    	
    	AssetStats assetResult = measureAssets(context, assetDir);
    	boolean matchesVersion = assetMatchesFile(context, buildNumberPath);
    	
    	if (assetResult.valid && matchesVersion) {
    		url = fileUrlPrefix + context.getFilesDir() + indexPath;
	    	result = resultOk;
    	} else {
	    	// copyAssets returns getFilesDir() on success, so this URL has the same form as the
	    	// reuse branch above.
	    	File root = copyAssets(context, assetDir);
	    	if (root != null) {
	    		url = fileUrlPrefix + root + indexPath;
		    	result = resultOk;
	    	} else {
	    		result = resultFailed;
	    	}
    	}
    	
    	return result;
    }
    
    /**
     * Runs on the main thread via onPostExecute, so callbacks may touch the UI.
     */
    protected void dispatchResult(Long result) {
    	if (result == resultOk) {
    		callback.onSuccess(url);
    	} else if (result == resultFailed) {
    		callback.onFailure();
    	}
    }
    
    /**
     * Exactly one method is called per task run, after prepare has finished.
     */
    public interface Callback
    {
        public void onSuccess(String url);
        public void onFailure();
    }
    
    //*****************************************************************
    // AsyncTask
    //*****************************************************************
    @Override
    protected Long doInBackground(String... params) {
        return prepare(params);
    }
    

    @Override
    protected void onPostExecute(Long result) {
        dispatchResult(result);
    }
}
