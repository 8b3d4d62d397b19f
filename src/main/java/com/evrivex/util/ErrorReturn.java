/*
 * Collects error messages in the order they are added, alongside an integer error code; clear
 * resets both.
 */
package com.evrivex.util;

import java.util.ArrayList;

/*
* 错误使用类
* */
public class ErrorReturn {
    private int error = 0;
    private ArrayList<String> arrayErrors = new ArrayList<String>();
    public void add(String _errStr){
        arrayErrors.add(_errStr);
    }
    public void clear(){
        arrayErrors.clear();
        error=0;
    }

    /**
     * The live list is returned, so changes a caller makes to it change this object.
     */
    public ArrayList<String> getStringArray(){
        return arrayErrors;
    }

    /**
     * Messages are joined newest first with "::", so adding "a" then "b" gives "b::a"; an empty
     * list gives an empty string.
     */
    public String toString(){
        String allErrorString="";
        for(int i=(arrayErrors.size()-1);i>=0;i--){
            if(allErrorString.length()>0)
                allErrorString=allErrorString+"::";
            allErrorString=allErrorString+arrayErrors.get(i);
        }
        return allErrorString;
    }

    public int getErrorCode(){
        return error;
    }

    public void setErrorCode(int _error){
        error=_error;
    }

    public String getLastError(){
        // Gives the newest message, or null when none has been added.
        if(arrayErrors.size()==0) return null;
        return arrayErrors.get(arrayErrors.size()-1);
    }

}
