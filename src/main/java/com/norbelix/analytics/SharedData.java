/*
 * Stores small string values as files named <key>.ysk in a Ysk folder at the external storage
 * root, which keeps them outside the app's private storage. GetFile builds the path, Set
 * overwrites a file with the value's bytes, and Get reads it back whole. Errors are logged rather
 * than thrown. Set reports failure through its result, and Get returns whatever it read, possibly
 * an empty string.
 */
package com.norbelix.analytics;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SharedData {

    private final String LogTag = "Ysk Shared Data";
    private final String Folder = "Ysk";

    /**
     * GetFile is called with create false, yet it still makes the folder if it is missing.
     */
    public boolean Exist(String filename, Context context){
        return GetFile(filename,false,context).exists();
    }

    /**
     * Builds <external root>/Ysk/<filename>.ysk and creates the folder on every call. With create
     * true it also makes an empty file when none exists. A failed creation is only logged, and the
     * File is returned either way.
     */
    private File GetFile(String filename,boolean create,Context context){
        String fName = filename + ".ysk";
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+Folder);
        if (!folder.exists())
        {
            folder.mkdirs();
        }

        File file = new File(folder,fName);

        if(!create)
            return file;

        try
        {
            if (!file.exists())
            {
                if( !file.createNewFile() ) {
                    Log.d(LogTag, "Can`t create file!");
                }
            }
        } catch (Exception e) {Log.d(LogTag, "Exception to create file, error: " + e.getMessage());}
        return file;
    }

    /**
     * A missing file is logged, and then the open fails inside the try, so the result is an empty
     * string.
     */
    public String Get(String filename, Context context) {
        //check exist
        if(!Exist(filename,context)){
            Log.d(LogTag, "File not found: "+filename+".ysk");
        }
        //prepare file
        File file = GetFile(filename,false,context);
        //prepare read
        FileInputStream inputStream = null;
        BufferedReader buffreader = null;
        StringBuilder output = new StringBuilder();
        int character;

        try{
            inputStream = new FileInputStream(file);
            buffreader = new BufferedReader(new InputStreamReader(inputStream));
            // Read character by character, so line breaks come back as they were stored.
            while ((character = buffreader.read()) != -1) {
                output.append((char) character);
            }
        } catch (Exception e) {
            Log.d(LogTag, "Exception to get file: error"+e.getMessage());
        } finally {
            try{
                if(inputStream != null)
                    inputStream.close();
            } catch (IOException e) {Log.d(LogTag, "Exception to get file: error"+e.getMessage());}
            try{
                if(buffreader != null)
                    buffreader.close();
            } catch (IOException e) {Log.d(LogTag, "Exception to get file: error"+e.getMessage());}
        }
        return output.toString();
    }

    /**
     * Opens with append false, so each call replaces the previous content. The bytes use the
     * platform default charset, which matches the default decoder Get uses.
     */
    public boolean Set(String filename,String value, Context context)
    {
        boolean result = true;
        //prepare file
        File file = GetFile(filename,true,context);
        //prepare write
        FileOutputStream outputStream = null;
        try{
            outputStream = new FileOutputStream(file,false);
            outputStream.write(value.getBytes());
        } catch (Exception e) {
            // Any failure during the open or the write yields false; a close failure is logged but
            // leaves the result true.
            result = false;
            Log.d(LogTag, "Exception to set file: error"+e.getMessage());
        } finally {
            try{
                if(outputStream != null)
                    outputStream.close();
            } catch (IOException e) { Log.d(LogTag, "Exception to set file: error"+e.getMessage());}
        }
        Log.d(LogTag,"File: "+filename+" , save: "+result);
        return result;
    }
}
